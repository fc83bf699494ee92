/*
 * Holds a signed transaction string, its hash and an orderAdId, each with a getter and setter, and
 * does no validation.
 */
package com.io.sdchain.net.model;

public class SignedData {
    private String signedTransaction;
    private String hash;
    private String orderAdId;

    public String getOrderAdId() {
        return orderAdId;
    }

    public void setOrderAdId(String orderAdId) {
        this.orderAdId = orderAdId;
    }

    public String getSignedTransaction() {
        return signedTransaction;
    }

    public void setSignedTransaction(String signedTransaction) {
        this.signedTransaction = signedTransaction;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * orderAdId is left out; only the transaction and hash are printed.
     */
    @Override
    public String toString() {
        return "SignedData{" +
                "signedTransaction='" + signedTransaction + '\'' +
                ", hash='" + hash + '\'' +
                '}';
    }
}
