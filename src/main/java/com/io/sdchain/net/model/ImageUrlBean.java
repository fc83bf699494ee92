package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * One banner page, whose picture the banner holder loads from url. The banner is given a single
 * instance with no url as a placeholder page.
 */
public class ImageUrlBean implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
