/*
 * Callback that GifPresenter uses to report list changes and GIF results.
 */
package com.melvozo.editor.totd.gif;

public interface GifCallback {
    void onFramesUpdated();

    void onGifFinished(boolean success);
}
