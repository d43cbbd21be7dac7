/*
 * A pin-shaped drawable built from two resource drawables, a border shape and an inner mask shape,
 * each recoloured with its own solid colour. Bounds given to the pin are passed to both children.
 * Draw paints the border tinted with the border colour, then the mask tinted with the fill colour
 * over it.
 */
package com.selnerix.lyke.ui;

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
     * Both colours start at 0, fully transparent in ARGB, until their setters run; draw reads them
     * afresh on every call.
     */
    private int fillColor;
    private int borderColor;

    public PinDrawable(Context context) {
        mask = context.getResources().getDrawable(R.drawable.pin_mask);
        border = context.getResources().getDrawable(R.drawable.pin_mask_border);
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setBorderColor(int color) {
        borderColor = color;
    }

    /**
     * Bounds must have a non-zero size before drawing, because createBitmap rejects zero
     * dimensions. Both bitmaps are sized from the mask and drawn at its bounds.
     */
    @Override
    public void draw(Canvas canvas) {
        // draw border of like icon
        Bitmap b = Bitmap.createBitmap(mask.getBounds().width(), mask.getBounds().height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Shifts the canvas so a child drawn at its bounds lands at the bitmap's origin, since the
        // bitmap is only as large as those bounds.
        c.translate(-mask.getBounds().left, -mask.getBounds().top);
        border.draw(c);
        // SRC_IN keeps each pixel's alpha from the drawn shape and replaces its colour, turning
        // the border into a flat silhouette in borderColor.
        c.drawColor(borderColor, PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(b, mask.getBounds().left, mask.getBounds().top, null);
        // draw inner mask
        b = Bitmap.createBitmap(mask.getBounds().width(), mask.getBounds().height(), Bitmap.Config.ARGB_8888);
        c = new Canvas(b);
        c.translate(-mask.getBounds().left, -mask.getBounds().top);
        mask.draw(c);
        c.drawColor(fillColor, PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(b, mask.getBounds().left, mask.getBounds().top, null);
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
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Bounds are kept only on the two children; draw and getPadding both read them from there.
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
