/*
 * Draws a pin shape in two colours by tinting two shape drawables: the border layer in
 * borderColor, then the mask layer in fillColor on top. The setBounds overrides pass the same
 * rectangle to both layers, and draw reads positions and sizes only from the mask's bounds.
 * Colours are set through the setters before drawing. Each draw allocates two bitmaps the size of
 * those bounds.
 */
package com.selnerix.lyke.ui_elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.selnerix.lyke.R;

public class PinDrawable extends Drawable {

    private final Drawable mask;
    private final Drawable border;

    /**
     * Both colours start at 0, fully transparent as ARGB, so a pin with no colours set draws
     * nothing visible.
     */
    private int fillColor;
    private int borderColor;

    public PinDrawable(Context context) {
        mask = context.getResources().getDrawable(R.drawable.pin_mask);
        border = context.getResources().getDrawable(R.drawable.pin_mask_border);
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap.createBitmap throws on a zero width or height, so setBounds must give a non-empty
        // rectangle before the first draw.
        Bitmap buffer = Bitmap.createBitmap(mask.getBounds().width(),
                mask.getBounds().height(), Bitmap.Config.ARGB_8888);
        Canvas bufferCanvas = new Canvas(buffer);
        // The layers draw at their bounds, so the buffer is shifted to the bounds' corner.
        bufferCanvas.translate(-mask.getBounds().left, -mask.getBounds().top);
        border.draw(bufferCanvas);
        // SRC_IN keeps only the alpha of what the border drew and replaces its colour, which turns
        // the shape into a solid borderColor silhouette.
        bufferCanvas.drawColor(borderColor, PorterDuff.Mode.SRC_IN);
        // Drawn back at the bounds' corner to undo the buffer's shift.
        canvas.drawBitmap(buffer, mask.getBounds().left, mask.getBounds().top, null);

        // A second buffer is used so the fill tint cannot recolour the border; the fill lands over
        // it, and the border shows only where the mask is transparent.
        buffer = Bitmap.createBitmap(mask.getBounds().width(),
                mask.getBounds().height(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        bufferCanvas.translate(-mask.getBounds().left, -mask.getBounds().top);
        mask.draw(bufferCanvas);
        bufferCanvas.drawColor(fillColor, PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(buffer, mask.getBounds().left, mask.getBounds().top, null);
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getOpacity() {
        // The pin shapes have transparent areas, so the result is reported as translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // The superclass is not called, so this drawable's own bounds stay unset, and draw works
        // from the layers' bounds alone.
        mask.setBounds(left, top, right, bottom);
        border.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        mask.setBounds(bounds);
        border.setBounds(bounds);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return mask.getPadding(padding);
    }
}
