/*
 * A Drawable that fills its bounds with two solid bands: the top half in one color and the bottom
 * half in the other. setAlpha and setColorFilter do nothing, and it always reports itself as
 * opaque.
 */
package app.sydanor.timetable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// A simple drawable: one color in the top half, another in the bottom half.
final class TwoTone extends Drawable {
    private final Paint top = new Paint();
    private final Paint bottom = new Paint();

    TwoTone(int topColor, int bottomColor) {
        top.setColor(topColor);
        bottom.setColor(bottomColor);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Integer division puts any odd pixel in the bottom band; for a height of 101, the top
        // band gets 50 rows and the bottom band 51.
        int mid = b.top + b.height() / 2;
        canvas.drawRect(b.left, b.top, b.right, mid, top);
        canvas.drawRect(b.left, mid, b.right, b.bottom, bottom);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
