package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of payments. marker asks for the next page and is null on the last one.
 */
public class PaymentsBean implements Serializable {

    private List<PaymentBean> payments;
    private String marker;

    public List<PaymentBean> getPayments() {
        // Callers take size() without a null check, so a missing list reads as an empty one.
        if (payments == null) {
            payments = new ArrayList<>();
        }
        return payments;
    }

    public String getMarker() {
        return marker;
    }
}
