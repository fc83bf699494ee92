/*
 * Describes one payment as its detail screen receives it: fields are filled only from JSON and
 * exposed through getters without setters, and the amount comes as a nested AmountBean.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Detail of one payment. state "pending" means it is not in a ledger yet; result "tesSUCCESS"
 * means it succeeded; direction is "outgoing" or "incoming". memos is null when there is none.
 */
public class MsgNetBean implements Serializable {

    private String source_account;
    private String destination_account;
    private AmountBean amount;
    /**
     * fee, date and ledger are kept as the strings sent, so any formatting or number parsing falls
     * to the caller.
     */
    private String fee;
    private String date;
    private String ledger;
    private String direction;
    private String memos;
    /**
     * state and result are separate fields, so a caller checks state for ledger inclusion and
     * result for success.
     */
    private String state;
    private String result;

    public String getSource_account() {
        return source_account;
    }

    public String getDestination_account() {
        return destination_account;
    }

    public AmountBean getAmount() {
        return amount;
    }

    public String getFee() {
        return fee;
    }

    public String getDate() {
        return date;
    }

    public String getLedger() {
        return ledger;
    }

    public String getDirection() {
        return direction;
    }

    public String getMemos() {
        return memos;
    }

    public String getState() {
        return state;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        // Lists every field; amount appears through its own toString, and a null memos prints as
        // null.
        return "MsgNetBean{" +
                "source_account='" + source_account + '\'' +
                ", destination_account='" + destination_account + '\'' +
                ", amount=" + amount +
                ", fee='" + fee + '\'' +
                ", date='" + date + '\'' +
                ", ledger='" + ledger + '\'' +
                ", direction='" + direction + '\'' +
                ", memos='" + memos + '\'' +
                ", state='" + state + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
