// Stand-in for ExoPlayer r2.4, which no registry here serves: the audio renderer. The stand-in decodes and plays no audio, so it only keeps the volume sent to
// it with C.MSG_SET_VOLUME.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {

    private float volume = 1;

    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector) {
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == C.MSG_SET_VOLUME) {
            volume = (Float) message;
        }
    }
}
