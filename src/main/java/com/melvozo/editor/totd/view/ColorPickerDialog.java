/*
 * Slider progress is loaded from the held colour's channels only when the view is created, so
 * setColor must come before that, as must setOnColorListener; both return the dialog so calls can
 * be chained. One listener serves all three bars: any move rebuilds the colour from every bar and
 * repaints the preview, and the confirm button hands the current colour on, then dismisses.
 */
package com.melvozo.editor.totd.view;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvozo.editor.totd.R;

/**
 * Picks an opaque colour with red, green and blue sliders; the listener hears only a confirmed
 * colour.
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Red when setColor is never called. Every slider move overwrites it, so it holds the last
     * previewed colour, not only a confirmed one.
     */
    private int color = Color.RED;
    private OnColorListener listener;

    public interface OnColorListener {
        void onEnsure(int color);
    }

    public ColorPickerDialog setColor(int color) {
        this.color = color;
        return this;
    }

    public ColorPickerDialog setOnColorListener(OnColorListener listener) {
        this.listener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_color_picker, container, false);
        View preview = root.findViewById(R.id.color_picker_preview);
        SeekBar red = root.findViewById(R.id.color_picker_red);
        SeekBar green = root.findViewById(R.id.color_picker_green);
        SeekBar blue = root.findViewById(R.id.color_picker_blue);
        // The listeners are attached only after these calls, so loading the bars leaves the given
        // colour, alpha included, untouched until the user moves a bar.
        red.setProgress(Color.red(color));
        green.setProgress(Color.green(color));
        blue.setProgress(Color.blue(color));
        preview.setBackgroundColor(color);
        SeekBar.OnSeekBarChangeListener onChange = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reads all three bars, not just the one that moved, and Color.rgb forces full
                // alpha: bars at 10, 200 and 30 give 0xFF0AC81E.
                color = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
                preview.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red.setOnSeekBarChangeListener(onChange);
        green.setOnSeekBarChangeListener(onChange);
        blue.setOnSeekBarChangeListener(onChange);
        root.findViewById(R.id.color_picker_ensure).setOnClickListener(v -> {
            // With no listener set, confirming only closes the dialog.
            if (listener != null) listener.onEnsure(color);
            dismiss();
        });
        return root;
    }
}
