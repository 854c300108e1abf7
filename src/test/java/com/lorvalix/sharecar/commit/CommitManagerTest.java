/*
 * Checks that CommitManager.build maps each command mode to its shared request object, and that a
 * mode it does not know gets the BLE_NET manager.
 */
package com.lorvalix.sharecar.commit;

import static org.junit.Assert.assertSame;

import com.lorvalix.sharecar.ble.BleCommitRequest;
import com.lorvalix.sharecar.net.NetCommitRequest;

import org.junit.Test;

public class CommitManagerTest {

    @Test
    public void buildPicksTheRequestOfEachModeAndBleNetForAnUnknownOne() {
        assertSame(BleCommitRequest.getInstance(), CommitManager.build(CommitManager.COMMAND_MODE_BLE));
        assertSame(NetCommitRequest.getInstance(), CommitManager.build(CommitManager.COMMAND_MODE_NET));
        assertSame(CommitBleNetManager.getInstance(), CommitManager.build(CommitManager.COMMAND_MODE_BLE_NET));
        assertSame(CommitNetBleManager.getInstance(), CommitManager.build(CommitManager.COMMAND_MODE_NET_BLE));
        // Any value outside the four modes, here 0x7F, falls back to the BLE_NET manager.
        assertSame(CommitBleNetManager.getInstance(), CommitManager.build(0x7F));
    }
}
