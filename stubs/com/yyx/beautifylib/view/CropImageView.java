// Replacement for beautifylib's CropImageView (com.yyx.beautifylib, not served): an ImageView holding
// a bitmap with a crop frame of the chosen ratio, centred and as large as fits (the whole picture for
// RATIO_FREE); getCroppedBitmap() returns the part inside the frame.
package com.yyx.beautifylib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropMode {
        RATIO_FREE(0, 0), RATIO_1_1(1, 1), RATIO_4_3(4, 3), RATIO_16_9(16, 9), RATIO_9_16(9, 16);

        final int width;
        final int height;

        CropMode(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private CropMode cropMode = CropMode.RATIO_FREE;
    private final Rect frame = new Rect();

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        updateFrame();
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
        updateFrame();
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    /**
     * The frame is set only here, from the bitmap and the crop mode. This view has no touch
     * handling, whereas the library's view lets the user drag and resize the frame.
     */
    private void updateFrame() {
        if (bitmap == null) {
            frame.setEmpty();
        } else {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (cropMode.width > 0) {
                if ((long) w * cropMode.height > (long) h * cropMode.width) {
                    w = Math.max(1, h * cropMode.width / cropMode.height);
                } else {
                    h = Math.max(1, w * cropMode.height / cropMode.width);
                }
            }
            int left = (bitmap.getWidth() - w) / 2;
            int top = (bitmap.getHeight() - h) / 2;
            frame.set(left, top, left + w, top + h);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null && !frame.isEmpty()) {
            RectF shown = new RectF(frame);
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(shown, framePaint);
        }
    }
}
