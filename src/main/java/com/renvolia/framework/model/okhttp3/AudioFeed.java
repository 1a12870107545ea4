package com.renvolia.framework.model.okhttp3;

import java.io.InputStream;

/**
 * Class for audio feeds.
 */
public class AudioFeed extends Feed {

    /**
     * Set the accepted content type to any audio type.
     */
    @Override
    protected void setContentType() {
        addHeader("Accept", "audio/*");
    }

    /**
     * Notify observers with the path of the cached audio file, or the URL of the audio feed if
     * it has not been cached.
     *
     * @param instream - The feed data.
     */
    @Override
    public void parseData(InputStream instream) {
        // Send the cached file name if it exists:
        String file = getPathFromCache();

        // The file does not exist in the cache:
        if (file == null) {
            // Send the URL of the audio feed:
            file = getUrl();
        }

        // Update the observer with the audio feed parameters:
        setChanged();
        // Observers receive a String, which AimAdvertManager.update() treats as the loaded audio.
        notifyObservers(file);
    }
}
