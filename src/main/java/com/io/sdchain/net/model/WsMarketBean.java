/*
 * Holds a market snapshot made of an order book of buy and sell entries plus a list of deals.
 * Reading either side of the book sorts the stored list in place by price, so each getter call
 * reorders that list rather than a copy. getDeal never returns null, while the book getters return
 * null when their list was never set.
 */
package com.io.sdchain.net.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WsMarketBean {

    private MarketBean market;
    private List<DealBean> deal;

    public MarketBean getMarket() {
        return market;
    }

    public void setMarket(MarketBean market) {
        this.market = market;
    }

    public List<DealBean> getDeal() {
        // A missing deal list yields a fresh empty list that is not stored, so adding to it does
        // not change this bean.
        if (deal == null) {
            return new ArrayList<>();
        }
        return deal;
    }

    public void setDeal(List<DealBean> deal) {
        this.deal = deal;
    }

    public static class MarketBean {
        private List<ExchangesBean> exchangesBuy;
        private List<ExchangesBean> exchangesSell;

        public List<ExchangesBean> getExchangesBuy() {
            if (exchangesBuy != null && exchangesBuy.size() > 0) {
                // Buy orders: highest price first
                Collections.sort(exchangesBuy, new Comparator<ExchangesBean>() {
                    @Override
                    public int compare(ExchangesBean o1, ExchangesBean o2) {
                        try {
                            BigDecimal bi1 = new BigDecimal(o1.getPrice());
                            BigDecimal bi2 = new BigDecimal(o2.getPrice());
                            // The reversed comparison gives descending order, so prices 1.5, 2 and
                            // 0.9 come back as 2, 1.5, 0.9; compareTo ignores scale, so 2.0 and 2
                            // tie.
                            return bi2.compareTo(bi1);
                        } catch (Exception ignored) {
                            // A price that is null or not a valid decimal throws here, and the
                            // pair is then treated as equal.
                            return 0;
                        }
                    }
                });
                return exchangesBuy;
            }
            return exchangesBuy;
        }

        public void setExchangesBuy(List<ExchangesBean> exchangesBuy) {
            this.exchangesBuy = exchangesBuy;
        }

        public List<ExchangesBean> getExchangesSell() {
            if (exchangesSell != null && exchangesSell.size() > 0) {
                // Sell orders: lowest price first
                Collections.sort(exchangesSell, new Comparator<ExchangesBean>() {
                    @Override
                    public int compare(ExchangesBean o1, ExchangesBean o2) {
                        try {
                            BigDecimal bi1 = new BigDecimal(o1.getPrice());
                            BigDecimal bi2 = new BigDecimal(o2.getPrice());
                            // Natural order, so prices 1.5, 2 and 0.9 come back as 0.9, 1.5, 2.
                            return bi1.compareTo(bi2);
                        } catch (Exception ignored) {
                            return 0;
                        }
                    }
                });
                return exchangesSell;
            }
            return exchangesSell;
        }

        public void setExchangesSell(List<ExchangesBean> exchangesSell) {
            this.exchangesSell = exchangesSell;
        }
    }

}
