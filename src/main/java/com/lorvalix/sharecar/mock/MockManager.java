/*
 * Holds the process-wide mock settings: MockHelper reads the mode flag, the result code and the
 * door and lock states from this singleton to answer commands without a car.
 */
package com.lorvalix.sharecar.mock;

public class MockManager {
    /**
     * Mock mode is off until setModel(true); code starts at 0 and both closed flags start false.
     */
    private boolean model = false;
    /**
     * MockHelper treats any value other than the code of BleResultCode.SUCCESS as a failure.
     */
    private int code;
    private boolean doorClose;
    private boolean lockClose;
    private MockManager() {}
    private static MockManager instance;
    public static MockManager getInstance() {
        if (instance == null) {
            synchronized (MockManager.class) {
                if (instance == null) {
                    instance = new MockManager();
                }
            }
        }
        return instance;
    }
    
    public void setModel(boolean b) {
        model = b;
    }
    
    public boolean getModel() {
        return model;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setDoorClose(boolean doorClose) {
        this.doorClose = doorClose;
    }

    public void setLockClose(boolean lockClose) {
        this.lockClose = lockClose;
    }
    public boolean getLockClose() {
        return lockClose;
    }

    public boolean getDoorClose() {
        return doorClose;
    }
}
