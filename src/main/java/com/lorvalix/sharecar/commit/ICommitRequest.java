package com.lorvalix.sharecar.commit;

/**
 * @Class ：ICommitRequest
 * @Descripe ：车辆控制指令接口
 */
public interface ICommitRequest {

    /**
     * 寻车
     * @param password
     *          车辆密码
     * @param listener
     *          监听
     */
    void findCar(String unitType, String vin, byte[] password, CRListener listener);

    /**
     * 开锁
     * @param password
     *          车辆密码
     * @param listener
     *          监听
     */
    void openLock(String unitType, String vin, byte[] password, CRListener listener);

    /**
     * 关锁
     * @param password
     *          车辆密码
     * @param listener
     *          监听
     */
    void closeLock(String unitType, String vin, byte[] password, CRListener listener);

    /**
     * 获取车辆状态
     * @param unitType
     *          车辆授权箱型
     * @param vin
     *          车辆标识
     * @param password
     *          车辆密码
     * @param listener
     *          监听
     */
    void getCarState(String unitType, String vin, byte[] password, CRListener listener);
}
