package com.veldelia.brite.lock.linka;

import com.linka.linkaapikit.module.widget.LockController;

/**
 * Empty defaults, so that subclasses override only the callbacks they need.
 */
public abstract class LinkaConnectionManager implements LockController.LinkaBLEConnectionManager {

    @Override
    public void onConnect(LockController controller) {
    }

    @Override
    public void onSettled(LockController controller) {
    }

    @Override
    public void onLostConnection(LockController controller) {}

    @Override
    public void onReadRSSI(LockController controller, int rssi) {}
}
