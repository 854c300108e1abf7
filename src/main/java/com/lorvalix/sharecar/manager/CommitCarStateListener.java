package com.lorvalix.sharecar.manager;

import com.lorvalix.sharecar.vo.ResponseCarState;

public interface CommitCarStateListener {

    /**
     * Called with the decoded car state on success.
     */
    void succeed(ResponseCarState carState);

    /**
     * data carries whatever bytes the sender passed back on failure; it may be null.
     */
    void fail(final int code, final byte[] data);

}
