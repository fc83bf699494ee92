/*
 * Holds five text fields: website, explore, withepage, detail and detailUrl. Each has a getter and
 * setter, and toString prints all five. Nothing here checks, trims or derives any value, so every
 * field may be null or empty. Callers must handle that before showing the text or opening
 * detailUrl.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class MarketDetailBean implements Serializable {
   private String website;
   private String explore;
   private String withepage;
   private String detail;
   private String detailUrl;

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getExplore() {
        return explore;
    }

    public void setExplore(String explore) {
        this.explore = explore;
    }

    public String getWithepage() {
        return withepage;
    }

    public void setWithepage(String withepage) {
        this.withepage = withepage;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    @Override
    public String toString() {
        return "MarketDetailBean{" +
                "website='" + website + '\'' +
                ", explore='" + explore + '\'' +
                ", withepage='" + withepage + '\'' +
                ", detail='" + detail + '\'' +
                ", detailUrl='" + detailUrl + '\'' +
                '}';
    }

}
