/*
 * Holds one exchange quote: a base amount and currency, a counter amount and currency, and a
 * price. Every value is kept as a String, so no rounding happens here and callers parse amounts
 * and price themselves. The snake_case field names and accessors keep the names identical to
 * underscore-style keys for any mapper that binds by field name.
 */
package com.io.sdchain.net.model;

public class ExchangesBean {

    private String base_amount;
    private String base_currency;
    private String counter_amount;
    private String counter_currency;
    private String price;

    public String getBase_amount() {
        return base_amount;
    }

    public void setBase_amount(String base_amount) {
        this.base_amount = base_amount;
    }

    public String getBase_currency() {
        return base_currency;
    }

    public void setBase_currency(String base_currency) {
        this.base_currency = base_currency;
    }

    public String getCounter_amount() {
        return counter_amount;
    }

    public void setCounter_amount(String counter_amount) {
        this.counter_amount = counter_amount;
    }

    public String getCounter_currency() {
        return counter_currency;
    }

    public void setCounter_currency(String counter_currency) {
        this.counter_currency = counter_currency;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
