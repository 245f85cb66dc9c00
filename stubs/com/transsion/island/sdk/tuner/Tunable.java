// Replaces the island SDK's settings listener type (not in the project): told of each changed island switch.
package com.transsion.island.sdk.tuner;

public interface Tunable {
    void onTuningChanged(String key, String newValue);
}
