package com.io.sdchain.net.model;

import java.io.Serializable;

/**
 * Image captcha: imagestr is the base64 picture, machineId goes back with the typed answer.
 */
public class ImageCodeBean implements Serializable {

    private String imagestr;
    private String machineId;

    public String getImagestr() {
        return imagestr;
    }

    public void setImagestr(String imagestr) {
        this.imagestr = imagestr;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }
}
