/*
 * Reports a commit's outcome: success with a result string and data, or fail with a code and
 * message.
 */
package com.lorvalix.sharecar.commit;

public interface CommitListener {

    int RESULT_ERR = -1;
    int RESULT_ERR_DOOR_OPEN = -11;
    String MSG_ERR_DOOR_OPEN = "门未关闭";
    String MSG_ERR = "失败";
    void success(String resultStr, Object data);
    void fail(int resultCode, String msg);
}
