/*
 * Plain holder that BaseApplication keeps through setBalances; no field is checked or computed.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Balances of one wallet plus reserveBase, the SDA amount the chain keeps frozen.
 */
public class BalancesBean implements Serializable {

    /**
     * Null until set; returned as is.
     */
    private ArrayList<BalanceBean> balances;
    /**
     * Kept as text; no arithmetic here.
     */
    private String reserveBase;

    public ArrayList<BalanceBean> getBalances() {
        return balances;
    }

    public void setBalances(ArrayList<BalanceBean> balances) {
        this.balances = balances;
    }

    public String getReserveBase() {
        return reserveBase;
    }

    public void setReserveBase(String reserveBase) {
        this.reserveBase = reserveBase;
    }

    @Override
    public String toString() {
        return "BalancesBean{" +
                "balances=" + balances +
                ", reserveBase='" + reserveBase + '\'' +
                '}';
    }
}
