/*
 * Pairs a list of HisBean entries with a rowNum string. Both are only read and written through
 * plain accessors, and toString prints the list through each HisBean's own toString.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;
import java.util.List;

public class HisListBean implements Serializable {

    public String getRowNum() {
        return rowNum;
    }

    public void setRowNum(String rowNum) {
        this.rowNum = rowNum;
    }

    private String rowNum ;

    private List<HisBean> his;

    public List<HisBean> getHis() {
        return his;
    }

    public void setHis(List<HisBean> his) {
        this.his = his;
    }

    @Override
    public String toString() {
        return "HisListBean{" +
                "rowNum='" + rowNum + '\'' +
                ", his=" + his +
                '}';
    }
}
