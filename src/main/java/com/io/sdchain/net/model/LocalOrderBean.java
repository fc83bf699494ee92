package com.io.sdchain.net.model;

/**
 * greenDAO entity (table LOCAL_ORDER_BEAN): an order the user cancelled on this device, kept by
 * user id and offer sequence with the time it was added (epoch ms). The columns are fixed by
 * LocalOrderBeanDao.
 */
public class LocalOrderBean {

    private Long id;
    private String userId;
    private String sequence;
    private Long addTime;

    public LocalOrderBean(Long id, String userId, String sequence, Long addTime) {
        this.id = id;
        this.userId = userId;
        this.sequence = sequence;
        this.addTime = addTime;
    }

    public LocalOrderBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSequence() {
        return this.sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Long getAddTime() {
        return this.addTime;
    }

    public void setAddTime(Long addTime) {
        this.addTime = addTime;
    }
}
