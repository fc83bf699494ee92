package com.io.sdchain.net.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One page of the order history. marker asks for the next page and is null on the last one.
 */
public class Historical2Beans implements Serializable {

    private String marker;
    private List<HisListBean> hisList;

    public String getMarker() {
        return marker;
    }

    public List<HisListBean> getHisList() {
        return hisList;
    }

    /**
     * One history entry. transactionType is "OfferCreate", "OfferCancel" or "OfferClinch";
     * offerType is "buy" or "sell". clinchAmount and clinchTotal are read on every row.
     */
    public static class HisListBean implements Serializable {
        private String transactionType;
        private String offerType;
        private String hash;
        private String account;
        private String fee;
        private String date;
        private String ledger;
        private String transactionResult;
        private AmountBean askAmount;
        private AmountBean bidAmount;
        private AmountBean createAmount;
        private AmountBean cancelAmount;
        private AmountBean clinchAmount;
        private AmountBean clinchTotal;
        private List<OrderResultsBean> orderResults;

        public String getTransactionType() {
            return transactionType;
        }

        public String getOfferType() {
            return offerType;
        }

        public String getHash() {
            return hash;
        }

        public String getAccount() {
            return account;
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

        public String getTransactionResult() {
            return transactionResult;
        }

        public AmountBean getAskAmount() {
            return askAmount;
        }

        public AmountBean getBidAmount() {
            return bidAmount;
        }

        public AmountBean getCreateAmount() {
            return createAmount;
        }

        public AmountBean getCancelAmount() {
            return cancelAmount;
        }

        public AmountBean getClinchAmount() {
            return clinchAmount;
        }

        public AmountBean getClinchTotal() {
            return clinchTotal;
        }

        public List<OrderResultsBean> getOrderResults() {
            return orderResults;
        }

        /**
         * One fill of the order. The X suffix only avoids the outer field names; the JSON keys
         * may come with or without it.
         */
        public static class OrderResultsBean implements Serializable {
            @SerializedName(value = "bidAmount", alternate = {"bidAmountX"})
            private AmountBean bidAmountX;
            @SerializedName(value = "askAmount", alternate = {"askAmountX"})
            private AmountBean askAmountX;

            public AmountBean getBidAmountX() {
                return bidAmountX;
            }

            public AmountBean getAskAmountX() {
                return askAmountX;
            }
        }
    }
}
