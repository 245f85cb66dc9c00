/*
 * A single-method callback that receives a server state as an int.
 */
package com.transsion.kolun.ralrarix;

public interface RalraRixStateChangeListener {
    void onRalraRixServerStateChange(int i);
}
