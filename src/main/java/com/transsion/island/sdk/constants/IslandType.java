package com.transsion.island.sdk.constants;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Show types are negative, zero or positive on purpose; SOURCE_TYPE values run from 0 to 11.
 */
public class IslandType {

    /**
     * Display Type: Heads-up
     */
    public static final int SHOW_TYPE_IMMEDIATE = -1;
    /**
     * Display Type: Call display
     */
    public static final int SHOW_TYPE_CALL = -100;
    /**
     * Display Type: Face Recognition
     */
    public static final int SHOW_TYPE_SYSTEM_FACE = -200;
    /**
     * Display Type: No Action
     */
    public static final int SHOW_TYPE_NONE = -300;
    /**
     * Display Type: Constant Display
     */
    public static final int SHOW_TYPE_RESIDENT = 1;

    /**
     * Display Type: Constant Display
     * @deprecated
     */
    @Deprecated
    public static final int SHOW_TYPE_NORMAL = 0;

    /**
     * type Card Source: None
     */
    public static final int SOURCE_TYPE_NONE = 0;
    /**
     * type Card Source: Incoming Call
     */
    public static final int SOURCE_TYPE_PHONE = 1;
    /**
     * type Card Source: Face Recognition
     */
    public static final int SOURCE_TYPE_FACE_UNLOCKED = 2;
    /**
     * type Card Source: Charging (Linear charging)
     */
    public static final int SOURCE_TYPE_CHARGING = 3;
    /**
     * type Card Source: Charging (Charging Complete)
     */
    public static final int SOURCE_TYPE_CHARGING_DONE = 4;
    /**
     * type Card Source: Low Power (Charging Warning)
     */
    public static final int SOURCE_TYPE_LOW_POWER = 5;
    /**
     * type Card Source: Sound Recording
     */
    public static final int SOURCE_TYPE_SOUND_RECORDING = 6;
    /**
     * type Card Source: Tips
     */
    public static final int SOURCE_TYPE_TIPS = 7;
    /**
     * type Card Source: Others
     */
    public static final int SOURCE_TYPE_OTHER = 8;
    /**
     * type Card Source: Media
     */
    public static final int SOURCE_TYPE_MEDIA = 9;
    /**
     * type Card Source: Message
     */
    public static final int SOURCE_TYPE_MESSAGE = 10;
    /**
     * type Card Source: NFC
     */
    public static final int SOURCE_TYPE_NFC = 11;
    /**
     * Timer status, timer has started
     */
    public static final int TIME_STATE_STARTED = 0;
    /**
     * Timer status, timer has stopped
     */
    public static final int TIME_STATE_PAUSED = 1;


    /**
     * Lint-only check; at runtime any int is accepted, so callers still need to handle unknown
     * values.
     */
    @IntDef(value = {SHOW_TYPE_CALL, SHOW_TYPE_IMMEDIATE, SHOW_TYPE_NONE, SHOW_TYPE_NORMAL, SHOW_TYPE_RESIDENT, SHOW_TYPE_SYSTEM_FACE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShowType {
    }

    /**
     * Every SOURCE_TYPE constant must be listed here to be accepted by the lint check.
     */
    @IntDef(value = {SOURCE_TYPE_CHARGING, SOURCE_TYPE_CHARGING_DONE, SOURCE_TYPE_FACE_UNLOCKED, SOURCE_TYPE_LOW_POWER, SOURCE_TYPE_MESSAGE, SOURCE_TYPE_TIPS, SOURCE_TYPE_NFC
            , SOURCE_TYPE_NONE, SOURCE_TYPE_OTHER, SOURCE_TYPE_PHONE, SOURCE_TYPE_SOUND_RECORDING, SOURCE_TYPE_MEDIA})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceType {
    }

    /**
     * Timer state values; STARTED is 0, so a default int reads as started.
     */
    @IntDef(value = {TIME_STATE_STARTED, TIME_STATE_PAUSED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface TimeState {
    }

    /**
     * Maps a source type to its IslandDesc label; MESSAGE, NFC, NONE and unknown values give an
     * empty string, not null.
     */
    public static String getSourceType(int sourceType) {
        switch (sourceType) {
            case SOURCE_TYPE_PHONE:
                return IslandDesc.PHONE;
            case SOURCE_TYPE_CHARGING:
                return IslandDesc.CHARGING;
            case SOURCE_TYPE_CHARGING_DONE:
                return IslandDesc.CHARGING_DONE;
            case SOURCE_TYPE_LOW_POWER:
                return IslandDesc.LOW_POWER;
            case SOURCE_TYPE_SOUND_RECORDING:
                return IslandDesc.SOUND_RECORDING;
            case SOURCE_TYPE_TIPS:
                return IslandDesc.TIPS;
            case SOURCE_TYPE_MEDIA:
                return IslandDesc.MEDIA;
            case SOURCE_TYPE_FACE_UNLOCKED:
                return IslandDesc.FACE_UNLOCKED;
            case SOURCE_TYPE_OTHER:
                return IslandDesc.OTHER;

            // Covers SOURCE_TYPE_NONE, MESSAGE, NFC and any value out of range.
            default:
                return "";
        }
    }
}
