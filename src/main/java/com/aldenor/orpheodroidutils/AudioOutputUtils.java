package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes the sound to the loud speaker, the earpiece or a plugged headset.
 */
public class AudioOutputUtils {

    /**
     * Normal mode first, which leaves any communication mode set by forceUseEarpiece.
     */
    public static void forceUseSpeaker(Context context) {
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * The earpiece plays the communication stream: the mode switches to it, the speaker is off.
     */
    public static void forceUseEarpiece(Context context) {
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * With the speaker off in normal mode, the system plays through the headset when one is
     * plugged in.
     */
    public static void forceUseHeadset(Context context) {
        AudioManager audioManager = getAudioManager(context);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * AudioManager mode and speakerphone are device-wide settings, so each call affects all sound
     * on the device.
     */
    private static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}
