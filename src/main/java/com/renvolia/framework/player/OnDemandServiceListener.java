package com.renvolia.framework.player;

/**
 * OnDemandServiceListener to interface with the on demand service
 * 
 */
public interface OnDemandServiceListener extends com.renvolia.framework.chromecast.ChromecastOnDemandListener
{
    /**
     * Playback position as a whole percentage of the item duration, from 0 to 100.
     */
    public void setProgressPercent(int percentComplete);
    public void setBufferPercent(int percentBuffered);
    public void setPlaylistIdx(int playlistIdx);
}
