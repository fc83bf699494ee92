package com.io.sdchain.net.model;

/**
 * Public mutable fields with no getters; writes through them are not checked.
 */
public class PassPoint {

    public int positon;
    public String pwd;

    public PassPoint(int positon, String pwd) {
        this.positon = positon;
        this.pwd = pwd;
    }
}
