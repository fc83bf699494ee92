package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.List;

/**
 * One page of trust-line changes, under the inner key "data". marker is null on the last page.
 */
public class TransactionsBean implements Serializable {

    private List<TransactionBean> data;
    private String marker;

    public List<TransactionBean> getData() {
        return data;
    }

    public String getMarker() {
        return marker;
    }
}
