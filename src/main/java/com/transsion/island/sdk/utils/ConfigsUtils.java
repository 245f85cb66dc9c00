/*
 * Decides whether an island may be shown under the user's switches. The master island switch gates
 * everything, and then the island's source type picks which per-feature switch applies.
 */
package com.transsion.island.sdk.utils;

import static com.transsion.island.sdk.constants.IslandType.*;

import com.transsion.island.sdk.bean.Island;
import com.transsion.island.sdk.tuner.IslandEnableConfig;

public class ConfigsUtils {


    /**
     * 判断配置项是否开启
     */
    public static boolean checkConfigEnable(IslandEnableConfig islandEnableConfig, Island island){
        // When the master switch is off, the result is false whatever the source.
        if (!islandEnableConfig.isEnableIsland()){
            return false;
        }
        switch (island.getSourceType()){
            case SOURCE_TYPE_PHONE:
                return islandEnableConfig.isEnableBackgroundCall();
            case SOURCE_TYPE_FACE_UNLOCKED:
                return islandEnableConfig.isEnableFaceUnlock();
            case SOURCE_TYPE_CHARGING:
            // Charging, charging done and low power all share the single charge switch.
            case SOURCE_TYPE_CHARGING_DONE:
            case SOURCE_TYPE_LOW_POWER:
                return islandEnableConfig.isEnableCharging();
            case SOURCE_TYPE_MESSAGE:
                return islandEnableConfig.isEnableMessage();
            case SOURCE_TYPE_NFC:
                return islandEnableConfig.isEnableNfc();
            // OTHER has no switch of its own and passes whenever the master switch is on.
            case SOURCE_TYPE_OTHER:
                return true;
            case SOURCE_TYPE_SOUND_RECORDING:
                return islandEnableConfig.isEnableSoundRecording();
            case SOURCE_TYPE_MEDIA:
                return islandEnableConfig.isEnableMedia();
            case SOURCE_TYPE_TIPS:
                return islandEnableConfig.isEnableTips();
            // SOURCE_TYPE_NONE and any unlisted code are rejected.
            default:
                return false;
        }
    }
}
