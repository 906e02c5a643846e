// Replacement for beautifylib's PaintModeView (com.yyx.beautifylib, not served): previews the brush
// as a dot of the stroke colour, as wide as the stroke width.
package com.yyx.beautifylib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PaintModeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stokeColor;
    private float stokeWidth;

    public PaintModeView(Context context) {
        super(context);
    }

    public PaintModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintStrokeColor(int color) {
        stokeColor = color;
        invalidate();
    }

    public void setPaintStrokeWidth(float width) {
        stokeWidth = width;
        invalidate();
    }

    public int getStokeColor() {
        return stokeColor;
    }

    public float getStokeWidth() {
        return stokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(stokeColor);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, stokeWidth / 2f, paint);
    }
}
