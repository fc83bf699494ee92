package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * An uploaded picture; path is the server path sent back in the feedback "pics" parameter.
 */
public class PictureBean implements Serializable {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
