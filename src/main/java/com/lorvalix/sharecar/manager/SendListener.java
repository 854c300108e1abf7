package com.lorvalix.sharecar.manager;

import com.lorvalix.sharecar.vo.Response;

public interface SendListener {

    /**
     * data holds the parsed reply; getCarState reads the car state from it.
     */
    void success(final Response data);

    /**
     * data may be null; the connect and command wrappers drop it.
     */
    void fail(final int code, final byte[] data);

}
