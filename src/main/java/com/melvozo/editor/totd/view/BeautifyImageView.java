/*
 * Stacks an ImageView that shows the picture fit-centred and a hidden CropImageView in one
 * FrameLayout, and draws a view-sized overlay bitmap over both. In paint mode touches draw line
 * segments into the overlay, or clear it in eraser mode, and surePaint maps the overlay back into
 * picture coordinates and bakes it into a copy. While cropping, the overlay is hidden and touches
 * pass through; crop swaps in the cropped bitmap, which save then writes.
 */
package com.melvozo.editor.totd.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvozo.editor.totd.util.BitmapUtils;
import com.yyx.beautifylib.view.CropImageView;

/**
 * Picture editor view: shows the picture fit-centered, takes paint or eraser strokes on a
 * transparent overlay until surePaint merges them, and crops through a CropImageView.
 */
public class BeautifyImageView extends FrameLayout {
    private final ImageView imageView;
    private final CropImageView cropView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path stroke = new Path();
    private Bitmap bitmap;
    private Bitmap overlay;
    private Canvas overlayCanvas;
    private boolean paintMode;
    private boolean eraser;
    private float lastX, lastY;

    public BeautifyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        cropView = new CropImageView(context);
        cropView.setVisibility(GONE);
        addView(cropView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(10);
    }

    public void setImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // A visible crop view is refreshed as well, so cropping works on the latest picture.
        if (cropView.getVisibility() == VISIBLE) cropView.setImageBitmap(bitmap);
    }

    public Bitmap getCurrentBitmap() {
        return bitmap;
    }

    public void isPaint(boolean on) {
        paintMode = on;
    }

    public void setEraser(boolean on) {
        eraser = on;
    }

    public void updatePaintView(int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    /** Draws the overlay strokes into the picture's own pixels, then clears the overlay. */
    public void surePaint() {
        if (bitmap == null || overlay == null) return;
        // This fit-centre matrix follows the ImageView's FIT_CENTER scaling from picture to view,
        // and its inverse maps the strokes back. Example: a 2000x1000 picture in a 1000x1000 view
        // is scaled by 0.5 and placed at y 250, so overlay point (500,500) lands on (1000,500) in
        // the picture.
        Matrix toView = new Matrix();
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        // The copy is mutable and ARGB_8888 so it can be drawn on; the previous bitmap object is
        // left as it was.
        Bitmap merged = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(merged);
        canvas.concat(toBitmap);
        canvas.drawBitmap(overlay, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Clearing after the merge keeps the strokes from showing twice.
        overlay.eraseColor(Color.TRANSPARENT);
        setImage(merged);
        invalidate();
    }

    public void isCrop(boolean on) {
        if (on && bitmap != null) cropView.setImageBitmap(bitmap);
        cropView.setVisibility(on ? VISIBLE : GONE);
        invalidate();
    }

    public void setCropMode(CropImageView.CropMode mode) {
        cropView.setCropMode(mode);
    }

    /** Replaces the picture with the part inside the crop frame. */
    public void crop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        if (cropped != null) setImage(cropped);
    }

    /** Writes the current picture into the Pictures folder and returns the file's path. */
    public String save() {
        return BitmapUtils.saveJpgToDefaultDir(getContext(), bitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // The overlay matches the view's size, so a resize starts a new empty overlay and any
            // unmerged strokes are lost.
            overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            overlayCanvas = new Canvas(overlay);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the strokes sit above the picture; it is hidden while
        // cropping.
        if (overlay != null && cropView.getVisibility() != VISIBLE) canvas.drawBitmap(overlay, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside paint mode, before the first layout, or while cropping, touches get
        // FrameLayout's normal handling.
        if (!paintMode || overlayCanvas == null || cropView.getVisibility() == VISIBLE) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                // falls through: a tap leaves a dot
            case MotionEvent.ACTION_MOVE:
                // CLEAR makes the eraser remove overlay pixels along the segment instead of
                // painting them, so it erases only unmerged strokes, never the picture.
                paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
                // Each event draws only the segment from the last point, so the Path is reset
                // rather than grown.
                stroke.reset();
                stroke.moveTo(lastX, lastY);
                stroke.lineTo(x, y);
                overlayCanvas.drawPath(stroke, paint);
                lastX = x;
                lastY = y;
                invalidate();
                break;
        }
        // Returning true claims the whole gesture, so MOVE events keep arriving after DOWN.
        return true;
    }
}
