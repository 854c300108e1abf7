/*
 * Maps a command mode constant to the ICommitRequest that carries out car commands, so callers
 * choose a transport order without touching the implementing classes.
 */
package com.lorvalix.sharecar.commit;

import com.lorvalix.sharecar.ble.BleCommitRequest;
import com.lorvalix.sharecar.net.NetCommitRequest;

/**
 * @Class ：CommitManager
 * @Descripe ：指令构造器类
 * 只负责生成 车辆控制指令实例 的逻辑
 * 具体的实例实现相关细节由,实现了ICommitRequest的相关类 负责
 * 外界得到的是 指令接口的实例
 */
public class CommitManager {

    /** 蓝牙方式 */
    public static final int COMMAND_MODE_BLE = 0x10;
    /** 网路方式 */
    public static final int COMMAND_MODE_NET = 0x11;
    /** 蓝牙,网络方式 ,默认*/
    public static final int COMMAND_MODE_BLE_NET = 0x12;
    /** 网络,蓝牙方式 */
    public static final int COMMAND_MODE_NET_BLE = 0x13;

    /**
     * 生成接口实例
     * @param commitModel
     *          网络/蓝牙请求
     * @return
     */
    public static ICommitRequest build(int commitModel){
        ICommitRequest request = null;
        // Every branch assigns request, so build never returns null; an unknown mode such as 0x99
        // falls to default and gets CommitBleNetManager, the same as COMMAND_MODE_BLE_NET (0x12).
        switch (commitModel){
            case COMMAND_MODE_BLE:
                request = BleCommitRequest.getInstance();
                break;
            case COMMAND_MODE_NET:
                request = NetCommitRequest.getInstance();
                break;
            case COMMAND_MODE_BLE_NET:
                request = CommitBleNetManager.getInstance();
                break;
            case COMMAND_MODE_NET_BLE:
                request = CommitNetBleManager.getInstance();
                break;
            default:
                request = CommitBleNetManager.getInstance();
                break;
        }
        return request;
    }
}
