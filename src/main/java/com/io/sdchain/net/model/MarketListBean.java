/*
 * Describes one trading pair. It holds a pair label and a decimal text, then for each side a
 * currency code, a decimal count and an issuer, with the base-prefixed fields belonging to one
 * side. Decimal counts are strings, so callers must parse them before using them for rounding. No
 * field is validated or derived, and unlike most models here the class is not Serializable.
 */
package com.io.sdchain.net.model;

public class MarketListBean{

    /**
     * pairStr and decimalStr are stored independently of the per-side fields, and nothing in this
     * class keeps them in step.
     */
    private String pairStr;
    private String decimalStr;
    private String baseCurrency;
    private String baseDecimals;
    private String baseIssuer;
    private String currency;
    private String decimals;
    private String issuer;

    public String getDecimalStr() {
        return decimalStr;
    }

    public void setDecimalStr(String decimalStr) {
        this.decimalStr = decimalStr;
    }

    public String getPairStr() {
        return pairStr;
    }

    public void setPairStr(String pairStr) {
        this.pairStr = pairStr;
    }

    public String getBaseCurrency() {
        return baseCurrency;
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public String getBaseDecimals() {
        return baseDecimals;
    }

    public void setBaseDecimals(String baseDecimals) {
        this.baseDecimals = baseDecimals;
    }

    public String getBaseIssuer() {
        return baseIssuer;
    }

    public void setBaseIssuer(String baseIssuer) {
        this.baseIssuer = baseIssuer;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDecimals() {
        return decimals;
    }

    public void setDecimals(String decimals) {
        this.decimals = decimals;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }
}
