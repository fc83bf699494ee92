package com.io.sdchain.net.model;

import com.google.gson.JsonObject;

/**
 * An unsigned transaction from the server. tx_json is kept as a Gson JsonObject so that its
 * toString() is the JSON text the signing script expects. pass (the encrypted trade password)
 * and mWhere (which trust step follows) are set by the app, never sent by the server.
 */
public class PayBean {

    private JsonObject tx_json;
    private String pass;
    private String mWhere;

    public JsonObject getTx_json() {
        return tx_json;
    }

    public void setTx_json(JsonObject tx_json) {
        this.tx_json = tx_json;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getmWhere() {
        return mWhere;
    }

    public void setmWhere(String mWhere) {
        this.mWhere = mWhere;
    }

    @Override
    public String toString() {
        // pass is left out.
        return "PayBean{" +
                "tx_json=" + tx_json +
                ", mWhere='" + mWhere + '\'' +
                '}';
    }
}
