package com.io.sdchain.utils;

import com.io.sdchain.net.model.BalanceBean;

import java.util.List;

/**
 * Look-ups by currency in a wallet's balance list.
 */
public class BalanceUtils {

    private static BalanceBean find(String currency, List<BalanceBean> balances) {
        if (balances != null && currency != null) {
            for (BalanceBean balance : balances) {
                if (currency.equals(balance.getCurrency())) {
                    return balance;
                }
            }
        }
        return null;
    }

    /**
     * The issuer (counterparty) of the currency, or "" when the list does not hold it.
     */
    public static String getIssuer(String currency, List<BalanceBean> balances) {
        BalanceBean balance = find(currency, balances);
        return balance == null || balance.getCounterparty() == null ? "" : balance.getCounterparty();
    }

    /**
     * The balance value of the currency, or "0" when the list does not hold it.
     */
    public static String getBalance(String currency, List<BalanceBean> balances) {
        BalanceBean balance = find(currency, balances);
        return balance == null || balance.getValue() == null ? "0" : balance.getValue();
    }
}
