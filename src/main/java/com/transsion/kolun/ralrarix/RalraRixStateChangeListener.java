package com.transsion.kolun.ralrarix;

/**
 * Told when the bus service changes state: 1 connecting, 2 connected, -1 lost.
 */
public interface RalraRixStateChangeListener {
    void onRalraRixServerStateChange(int state);
}
