// Stand-in for ExoPlayer r2.4, which no registry here serves: a component that renders media; the stand-in decodes nothing, so renderers only take messages.
package com.google.android.exoplayer2;

public interface Renderer extends ExoPlayer.ExoPlayerComponent {
}
