/*
 * Holds one frame's text, a file path when filled by GifPresenter, behind a getter and setter;
 * setIndex stores nothing.
 */
package com.melvozo.editor.totd.gif;

public class FrameItem {
    private String text;

    public FrameItem() {

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIndex(int i) {
    }
}
