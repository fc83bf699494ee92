/*
 * Combines a MarketDetailBean of descriptive strings and a MarketDataBean into one object. Either
 * part is null until set, and toString delegates to both, so printing one prints everything nested
 * inside.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class MarketBean implements Serializable {

    private MarketDetailBean detail;
    private MarketDataBean marketData ;

    public MarketDetailBean getDetail() {
        return detail;
    }

    public void setDetail(MarketDetailBean detail) {
        this.detail = detail;
    }

    public MarketDataBean getMarketData() {
        return marketData;
    }

    public void setMarketData(MarketDataBean marketData) {
        this.marketData = marketData;
    }

    @Override
    public String toString() {
        return "MarketBean{" +
                "detail=" + detail +
                ", marketData=" + marketData +
                '}';
    }
}
