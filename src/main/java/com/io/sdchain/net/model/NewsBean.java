/*
 * Holds one news list entry: an id, a title, a creation time, a time-difference text and a read
 * count, all as strings. Times and counts are not parsed here, so sorting or arithmetic on them
 * needs conversion by the caller.
 */
package com.io.sdchain.net.model;

import java.io.Serializable;

public class NewsBean implements Serializable {
    private String timeDiff ;
    private String created_time ;
    private String newsId ;
    private String readNum ;
    private String title ;

    public String getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(String timeDiff) {
        this.timeDiff = timeDiff;
    }

    public String getCreated_time() {
        return created_time;
    }

    public void setCreated_time(String created_time) {
        this.created_time = created_time;
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getReadNum() {
        return readNum;
    }

    public void setReadNum(String readNum) {
        this.readNum = readNum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Every field is quoted except created_time, which is printed bare.
        return "NewsBean{" +
                "timeDiff='" + timeDiff + '\'' +
                ", created_time=" + created_time +
                ", newsId='" + newsId + '\'' +
                ", readNum='" + readNum + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
