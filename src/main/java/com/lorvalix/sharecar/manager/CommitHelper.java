/*
 * Builds the BlueCommit for each lock action from the password bytes; BlueCommitFactory chooses
 * one subclass for each unit type.
 */
package com.lorvalix.sharecar.manager;

import com.lorvalix.sharecar.vo.BlueCommit;

public abstract class CommitHelper {

    public abstract BlueCommit getFindCar(final byte[] password);

    public abstract BlueCommit getCarState(final byte[] password);

    public abstract BlueCommit getOpenDoor(final byte[] password);

    public abstract BlueCommit getCloseDoor(final byte[] password);

}
