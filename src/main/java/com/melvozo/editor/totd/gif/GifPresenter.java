/*
 * Keeps the frame list for GIF building and runs encoding off the main thread. getFrames creates
 * the list with a placeholder entry at index 0, so it must run before addPaths or createGif.
 * addPaths appends image paths after the placeholder, up to maxFrames. createGif passes every path
 * except the placeholder to GifEncoder on an IO thread, stores the result in gifPath and reports
 * back on the main thread through the Context's GifCallback.
 */
package com.melvozo.editor.totd.gif;

import android.content.Context;
import android.util.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GifPresenter {

    List<FrameItem> frames;
    /**
     * Limit on real frames; the placeholder at index 0 does not count.
     */
    int maxFrames = 20;

    GifCallback listener;
    private String gifPath;
    private boolean success;

    public GifPresenter(Context context) {
        // The Context must implement GifCallback, or this cast throws ClassCastException.
        listener = (GifCallback) context;
    }

    // Paths of all frames after the first list entry.
    private List<String> collectFramePaths() {
        List<String> framePaths = new ArrayList<>();
        int size = frames.size();
        // Starting at 1 skips the placeholder that getFrames puts at index 0.
        for (int i = 1; i < size; i++) {
            FrameItem frameItem = frames.get(i);
            framePaths.add(frameItem.getText());
        }
        return framePaths;
    }

    public void createGif(final int fps, final int width, final int height) {

        // Cleared first, so getGifPath returns an empty string until a new run succeeds.
        gifPath = "";
        final String timestamp = String.valueOf(System.currentTimeMillis());
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws IOException {
                // Runs on the IO thread; the path is read later on the main thread, after
                // onComplete.
                gifPath = GifEncoder.encodeGif(timestamp, collectFramePaths(), fps, width, height);
                // No onNext is ever emitted; completion alone signals success.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(String s) {
            }

            @Override
            public void onError(Throwable e) {
                // Reached when encodeGif throws, such as an IOException while saving.
                Log.i("LHD", "onError: " + e.getMessage());
                success = false;
                listener.onGifFinished(false);
            }

            @Override
            public void onComplete() {
                success = true;
                listener.onGifFinished(true);
            }
        });
    }

    public List<FrameItem> getFrames() {
        if (frames == null) {
            frames = new ArrayList<FrameItem>();
            FrameItem item = new FrameItem();
            item.setIndex(1);
            frames.add(item);
        }
        return frames;
    }

    public String getGifPath() {
        return gifPath;
    }

    public void addPaths(List<String> paths) {
        // Minus one leaves out the placeholder; the list is null here unless getFrames ran first.
        int filled = frames.size() - 1;
        int leftSpace = maxFrames - filled;

        int size = paths.size();
        // With 18 frames filled and 5 paths given, leftSpace is 2, so only the first 2 paths are
        // added; if leftSpace is zero or below, none are.
        if (leftSpace < size) {
            for (int i = 0; i < leftSpace; i++) {
                FrameItem frameItem = new FrameItem();
                frameItem.setText(paths.get(i));
                frames.add(frameItem);
            }
        } else {
            for (int i = 0; i < size; i++) {
                FrameItem frameItem = new FrameItem();
                frameItem.setText(paths.get(i));
                frames.add(frameItem);
            }
        }
        listener.onFramesUpdated();

    }
}
