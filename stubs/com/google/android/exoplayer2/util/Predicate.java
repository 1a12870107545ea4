// Stand-in for ExoPlayer r2.4, which no registry here serves: a test on a value, such as an HTTP content type.
package com.google.android.exoplayer2.util;

public interface Predicate<T> {

    boolean evaluate(T input);
}
