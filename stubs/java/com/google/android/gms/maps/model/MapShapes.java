package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the maps stand-in, not a Maps SDK class: the markers and polylines of one map, drawn
 * plainly onto a canvas. Polylines are stroked in their colour and width (dashed after their
 * pattern); markers are drawn with their icon at their anchor, or as a plain red pin.
 */
public final class MapShapes {

    /** Turns a position into the view's pixel coordinates. */
    public interface Projector {
        PointF toScreen(LatLng point);
    }

    final Runnable onChange;
    final List<Marker> markers = new ArrayList<Marker>();
    final List<Polyline> polylines = new ArrayList<Polyline>();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapShapes(Runnable onChange) {
        this.onChange = onChange;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        changed();
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        changed();
    }

    void remove(Marker marker) {
        if (markers.remove(marker)) {
            changed();
        }
    }

    void changed() {
        onChange.run();
    }

    /**
     * Only lines and marker images are drawn here, with no map tiles, labels or info windows, all
     * of which the Maps SDK shows.
     */
    public void draw(Canvas canvas, Projector projector, float density) {
        for (Polyline line : polylines) {
            drawPolyline(canvas, projector, line);
        }
        // Markers always cover polylines, and later shapes cover earlier ones; there is no zIndex
        // to reorder them as in the Maps SDK.
        for (Marker marker : markers) {
            drawMarker(canvas, projector, density, marker);
        }
    }

    /** The topmost marker whose image covers the pixel (x, y), or null. */
    public Marker markerAt(float x, float y, Projector projector, float density) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            float[] box = markerBox(projector, density, marker);
            if (box[0] <= x && x <= box[2] && box[1] <= y && y <= box[3]) {
                return marker;
            }
        }
        return null;
    }

    final void drawPolyline(Canvas canvas, Projector projector, Polyline line) {
        if (line.points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < line.points.size(); i++) {
            PointF p = projector.toScreen(line.points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(line.color);
        paint.setStrokeWidth(line.width);
        paint.setStrokeJoin(line.jointType == JointType.ROUND ? Paint.Join.ROUND
                : line.jointType == JointType.BEVEL ? Paint.Join.BEVEL : Paint.Join.MITER);
        float[] intervals = dashIntervals(line.pattern);
        if (intervals != null) {
            // dots are zero-length dashes with round caps
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setPathEffect(new DashPathEffect(intervals, 0f));
        }
        canvas.drawPath(path, paint);
    }

    /** Drawn and skipped lengths in turn, neighbours of one kind merged; null for a solid line. */
    static float[] dashIntervals(List<PatternItem> pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        List<Float> lengths = new ArrayList<Float>();
        boolean drawing = true;
        float run = 0f;
        for (PatternItem item : pattern) {
            if (item.drawn != drawing) {
                lengths.add(Math.max(run, 0.01f));
                run = 0f;
                drawing = item.drawn;
            }
            run += item.length;
        }
        lengths.add(Math.max(run, 0.01f));
        if (lengths.size() % 2 == 1) {
            lengths.add(0.01f);
        }
        float[] intervals = new float[lengths.size()];
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = lengths.get(i);
        }
        return intervals;
    }

    final void drawMarker(Canvas canvas, Projector projector, float density, Marker marker) {
        float[] box = markerBox(projector, density, marker);
        paint.reset();
        paint.setAntiAlias(true);
        if (marker.icon != null && marker.icon.bitmap != null) {
            canvas.drawBitmap(marker.icon.bitmap, box[0], box[1], paint);
            return;
        }
        // plain pin: a red head with a point down to the position
        float width = box[2] - box[0];
        float radius = width / 2f;
        float cx = box[0] + radius;
        float cy = box[1] + radius;
        Path pin = new Path();
        // The pin is built from paths in a 20 by 32 dp box rather than from the Maps SDK's default
        // marker image, so its shape and size can differ.
        pin.moveTo(cx - radius * 0.6f, cy + radius * 0.6f);
        pin.lineTo(cx, box[3]);
        pin.lineTo(cx + radius * 0.6f, cy + radius * 0.6f);
        pin.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffe53935);
        canvas.drawPath(pin, paint);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(0xff8b0000);
        canvas.drawCircle(cx, cy, radius / 3f, paint);
    }

    /** left, top, right, bottom of the marker's image on screen. */
    final float[] markerBox(Projector projector, float density, Marker marker) {
        PointF p = projector.toScreen(marker.position);
        float width;
        float height;
        Bitmap bitmap = marker.icon == null ? null : marker.icon.bitmap;
        if (bitmap != null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = 20f * density;
            height = 32f * density;
        }
        float left = p.x - marker.anchorU * width;
        float top = p.y - marker.anchorV * height;
        return new float[]{left, top, left + width, top + height};
    }
}
