/*
 * Base type for a command: subclasses supply its bytes and sign string, and a send option can be
 * attached.
 */
package com.lorvalix.sharecar.vo;

public abstract class BlueCommit {
    private BlueSendOption sendOption;

    public abstract byte[] getCommit();

    public abstract String getSign();

    public BlueSendOption getSendOption() {
        return sendOption;
    }

    public void setSendOption(BlueSendOption sendOption) {
        this.sendOption = sendOption;
    }
}
