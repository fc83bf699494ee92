/*
 * Pairs an int position with a pwd string in public, mutable fields set by the constructor.
 */
package com.io.sdchain.net.model;

public class PassPoint {

    public int position;
    public String pwd;

    public PassPoint(int position, String pwd) {
        this.position = position;
        this.pwd = pwd;
    }
}
