/*
 * Wraps a list of WalletBean objects under the field name walletList, with plain get and set.
 */
package com.io.sdchain.net.model;

import java.util.ArrayList;

public class WalletList {

    private ArrayList<WalletBean> walletList;

    public ArrayList<WalletBean> getWalletList() {
        return walletList;
    }

    public void setWalletList(ArrayList<WalletBean> walletList) {
        this.walletList = walletList;
    }
}
