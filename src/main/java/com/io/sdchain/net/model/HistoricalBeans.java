/*
 * Bundles a list of HisExchangeBean records with a marker string. The getter returns the stored
 * list itself rather than a copy, and toString prints every record in full through
 * HisExchangeBean.toString.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.List;

public class HistoricalBeans implements Serializable {

    public List<HisExchangeBean> getHisList() {
        return hisList;
    }

    public void setHisList(List<HisExchangeBean> hisList) {
        this.hisList = hisList;
    }

    public String getMarker() {
        return marker;
    }

    public void setMarker(String marker) {
        this.marker = marker;
    }

    private List<HisExchangeBean>hisList ;
    private String marker;


    @Override
    public String toString() {
        return "HistoricalBeans{" +
                "hisList=" + hisList +
                ", marker='" + marker + '\'' +
                '}';
    }
}
