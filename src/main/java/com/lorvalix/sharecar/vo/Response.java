/*
 * Base type for a reply: subclasses supply its sign, raw data and success flag, and a car state
 * can be attached.
 */
package com.lorvalix.sharecar.vo;

public abstract class Response {
    private ResponseCarState carState;

    public abstract String getSign();

    public abstract byte[] getData();

    public abstract boolean isSuccess();

    public void setCarState(ResponseCarState state) {
        this.carState = state;
    }

    public ResponseCarState getCarState() {
        return carState;
    }
}
