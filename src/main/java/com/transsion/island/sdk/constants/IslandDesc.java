/*
 * Source-retained holder of text labels for card sources. IslandType.getSourceType maps source
 * codes to these strings and returns an empty string for codes without a label.
 */
package com.transsion.island.sdk.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
@interface IslandDesc {

    String PHONE = "phone";
    String FACE_UNLOCKED = "face_unlocked";
    String CHARGING = "charging";
    String CHARGING_DONE = "charging done";
    String LOW_POWER = "low power";
    String SOUND_RECORDING = "sound recording";
    String TIPS = "tips";
    String OTHER = "other";
    String MEDIA = "media";
    String MESSAGE = "message";
    String NFC = "nfc";
}
