/*
 * Carries one SDA price snapshot: prices in two currencies, the change over three spans and a
 * chart series, all stored as received behind plain getters and setters, with no parsing or
 * validation here.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * SDA price data. The percentages are strings; times is epoch milliseconds; kLine is a
 * comma-separated list of decimals with no spaces, the last one at times.
 */
public class MarketDataBean implements Serializable {

    /**
     * Prices stay as the server's decimal text, so no rounding happens until a caller parses them.
     */
    private String price_cny;
    private String price_usd;
    private String percent_change_1h;
    private String percent_change_24h;
    private String percent_change_7d;
    /**
     * A primitive long, so a missing key leaves 0 rather than null, and callers cannot tell that
     * apart from the epoch itself.
     */
    private long times;
    /**
     * For example "1.20,1.25,1.22" splits on commas into three points, the third being the value
     * at times; the accessors spell the name KLine.
     */
    private String kLine;

    public String getPrice_cny() {
        return price_cny;
    }

    public void setPrice_cny(String price_cny) {
        this.price_cny = price_cny;
    }

    public String getPrice_usd() {
        return price_usd;
    }

    public void setPrice_usd(String price_usd) {
        this.price_usd = price_usd;
    }

    public String getPercent_change_1h() {
        return percent_change_1h;
    }

    public void setPercent_change_1h(String percent_change_1h) {
        this.percent_change_1h = percent_change_1h;
    }

    public String getPercent_change_24h() {
        return percent_change_24h;
    }

    public void setPercent_change_24h(String percent_change_24h) {
        this.percent_change_24h = percent_change_24h;
    }

    public String getPercent_change_7d() {
        return percent_change_7d;
    }

    public void setPercent_change_7d(String percent_change_7d) {
        this.percent_change_7d = percent_change_7d;
    }

    public long getTimes() {
        return times;
    }

    public void setTimes(long times) {
        this.times = times;
    }

    public String getKLine() {
        return kLine;
    }

    public void setKLine(String kLine) {
        this.kLine = kLine;
    }

    @Override
    public String toString() {
        // Prints every field, with times as a plain number.
        return "MarketDataBean{" +
                "price_cny='" + price_cny + '\'' +
                ", price_usd='" + price_usd + '\'' +
                ", percent_change_1h='" + percent_change_1h + '\'' +
                ", percent_change_24h='" + percent_change_24h + '\'' +
                ", percent_change_7d='" + percent_change_7d + '\'' +
                ", times=" + times +
                ", kLine='" + kLine + '\'' +
                '}';
    }
}
