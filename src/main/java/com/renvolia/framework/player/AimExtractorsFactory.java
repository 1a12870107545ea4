package com.renvolia.framework.player;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

/**
 * The extractors factory the binders give their extractor media sources. The ExoPlayer stand-in
 * parses no container and asks a factory for nothing, so there is nothing to make here.
 */
public class AimExtractorsFactory implements ExtractorsFactory {
}
