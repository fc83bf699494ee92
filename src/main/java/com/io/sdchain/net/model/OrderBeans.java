/*
 * Groups a list of OrderBean records with a ledger string and a marker string. The list getter
 * returns the stored list itself, so changes made through it change this object. toString prints
 * each order through OrderBean.toString, which omits status.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.List;

public final class OrderBeans implements Serializable {

    private String ledger;

    public String getLedger() {
        return ledger;
    }

    public void setLedger(String ledger) {
        this.ledger = ledger;
    }



    private List<OrderBean>ordersLists ;
    private String marker;

    public List<OrderBean> getOrdersLists() {
        return ordersLists;
    }

    public void setOrdersLists(List<OrderBean> ordersLists) {
        this.ordersLists = ordersLists;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    @Override
    public String toString() {
        return "OrderBeans{" +
                "ordersLists=" + ordersLists +
                ", marker='" + marker + '\'' +
                ", ledger='" + ledger + '\'' +
                '}';
    }
}
