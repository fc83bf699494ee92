/*
 * Holds one news article as the JSON answer fills it; each field has a plain getter and setter
 * with no checks, so a key missing from the answer leaves its field null.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * News detail: content is HTML; created_time uses the same key as NewsBean.
 */
public class InfoBean implements Serializable {

    private String title;
    private String content;
    private String created_time;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }
}
