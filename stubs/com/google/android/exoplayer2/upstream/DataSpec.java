// Stand-in for ExoPlayer r2.4, which no registry here serves: what a DataSource is to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
