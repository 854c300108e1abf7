package com.lorvalix.sharecar.commit;

/**
 * @Class ：CRListener
 * @Descripe ：指令监听器
 */
public interface CRListener {

    /** 指令执行成功 */
    int RESULT_SUCCESS = 0;

    /** 指令被拒绝执行 */
    int RESULT_ERR_AWAIT = -10;

    /** 门未关闭 */
    int RESULT_ERR_DOOR_OPEN = -11;
    /** 密码错误 */
    int RESULT_ERR_PASSWORD = -23;
    /** 指令服务异常 */
    int RESULT_ERR = -12;

    /** 指令成功,查询校验状态不符，需要查询蓝牙设备状态 */
    int RESULT_CHECK_STATE = -13;
    /** 连接蓝牙失败 */
    int RESULT_ERR_BLE_CONNECT = -21;
    /** 发送失败 */
    int RESULT_ERR_BLE_COMMIT_FAIL = -22;
    /** 不支持蓝牙 */
    int RESULT_ERR_BLE_PHONE_SUPPORT = -24;
    /** 蓝牙打开失败 */
    int RESULT_ERR_BLE_OPEN_BLUE = -25;
    /** 不支持 BLESDK */
    int RESULT_ERR_BLE_SDK_SUPPORT = -26;

    /** 结果描述：门未关闭 */
    String RESULT_MSG_DOOR_OPEN = "门未关闭";

    /** 结果描述：指令发送成功,但是验证状态不一致,需要查询车辆状态 */
    String RESULT_MSG_CHECK_STATE = "指令成功,查询校验状态不符";

    /**
     * 请求结果
     *
     * @param resultCode
     * @param msg
     * @param object
     */
    void result(int resultCode, String msg, Object object);
}
