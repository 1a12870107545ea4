/*
 * Names the audio output modes used for analytics; toString returns each mode's label, such as
 * "Speaker" for DEFAULT_MODE, not the constant name.
 */
package com.renvolia.framework.analytics;

/**
 * Possible audio output modes to use for analytics.
 */

public enum AudioMode {
    DEFAULT_MODE("Speaker"),
    CHROMECAST_MODE("Chromecast"),
    BLUETOOTH_MODE("BluetoothA2DPOutput"),
    HEADPHONES_MODE("Headphones"),
    ANDROID_AUTO_MODE("CarAudio");

    private final String text;

    AudioMode(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
