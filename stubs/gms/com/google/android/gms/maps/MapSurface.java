// Stand-in for Google Maps (Play services) used under Robolectric: no tiles.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The MapFragment's view: a light grey background with the map's ground overlays and circles (by
 * z-index) and marker icons drawn at their projected places. Taps go to the map.
 */
final class MapSurface extends View {
    private static final int BACKGROUND = Color.rgb(232, 232, 232);

    private final GoogleMap map;
    private final int touchSlop;
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    MapSurface(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(BACKGROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        List<Object> shapes = new ArrayList<Object>(map.groundOverlays);
        shapes.addAll(map.circles);
        Collections.sort(shapes, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Float.compare(zIndex(a), zIndex(b));
            }
        });
        for (Object shape : shapes) {
            if (shape instanceof GroundOverlay) {
                drawGroundOverlay(canvas, projection, (GroundOverlay) shape);
            } else {
                drawCircle(canvas, projection, (Circle) shape);
            }
        }
        for (Marker marker : map.markers) {
            // A marker with no icon is not drawn here, unlike Google Maps, which shows its default
            // marker image when no icon is set.
            if (marker.getIcon() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                Point p = projection.toScreenLocation(marker.getPosition());
                bitmapPaint.setAlpha(Math.round(marker.getAlpha() * 255));
                canvas.drawBitmap(icon, p.x - marker.getAnchorU() * icon.getWidth(),
                        p.y - marker.getAnchorV() * icon.getHeight(), bitmapPaint);
            }
        }
    }

    private static float zIndex(Object shape) {
        return shape instanceof GroundOverlay ? ((GroundOverlay) shape).getZIndex() : ((Circle) shape).getZIndex();
    }

    private void drawGroundOverlay(Canvas canvas, Projection projection, GroundOverlay overlay) {
        Bitmap image = overlay.getImage().getBitmap();
        Point p = projection.toScreenLocation(overlay.getPosition());
        float width = (float) (overlay.getWidth() / projection.metresPerPixel(overlay.getPosition().latitude));
        float height = width * image.getHeight() / image.getWidth();
        bitmapPaint.setAlpha(Math.round((1 - overlay.getTransparency()) * 255));
        canvas.drawBitmap(image, null, new RectF(p.x - width / 2, p.y - height / 2, p.x + width / 2, p.y + height / 2), bitmapPaint);
    }

    private void drawCircle(Canvas canvas, Projection projection, Circle circle) {
        Point p = projection.toScreenLocation(circle.getCenter());
        float radius = (float) (circle.getRadius() / projection.metresPerPixel(circle.getCenter().latitude));
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(circle.getFillColor());
        canvas.drawCircle(p.x, p.y, radius, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(circle.getStrokeWidth());
        shapePaint.setColor(circle.getStrokeColor());
        canvas.drawCircle(p.x, p.y, radius, shapePaint);
    }

    /** A touch that ends near where it began is a tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // Only a short tap reaches the map. A touch that moves the touch slop or farther
                // does nothing here, where Google Maps would pan the camera.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
                    map.onTap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }
}
