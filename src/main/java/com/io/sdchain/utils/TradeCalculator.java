/*
 * Builds a TradeBean from a ratio and an amount and stores both inputs and their exact product as
 * plain decimal strings; ratio "0.5" and amount "3" give number2 "1.5". A null or invalid input
 * throws from the BigDecimal constructor.
 */
package com.io.sdchain.utils;

import com.io.sdchain.net.model.TradeBean;

import java.math.BigDecimal;

public class TradeCalculator {
    public static TradeBean calcTrade(String ratio, String number1) {
        BigDecimal bdNumber1 = new BigDecimal(number1);
        BigDecimal bdRatio = new BigDecimal(ratio);
        BigDecimal bdResult = bdNumber1.multiply(bdRatio);
        TradeBean tradeBean = new TradeBean();
        tradeBean.setNumber1(bdNumber1.toPlainString());
        tradeBean.setNumber2(bdResult.toPlainString());
        tradeBean.setRatio(bdRatio.toPlainString());
        return tradeBean;
    }

}
