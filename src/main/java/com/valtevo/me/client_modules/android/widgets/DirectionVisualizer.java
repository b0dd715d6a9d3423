/*
 * Compass arrow pointing from the latest own position to a target, turned by the device bearing.
 * While the target lies within the own position's accuracy, or no position is known, a dot is
 * shown instead of the arrow. The setters answer true only when the change is big enough to be
 * worth a redraw.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.shared.PushPluginController;
import com.valtevo.trax.shared.shape.Coord;

public class DirectionVisualizer extends ADrawable {

    private static final float MIN_DISTANCE_CHANGE = 1f;
    private static final float MIN_PRECISION_CHANGE = 1f;
    private static final float MIN_BEARING_CHANGE = 2f;

    private final Paint paint = new Paint();
    private final Path arrow = new Path();
    private Coord target;
    private float distance = -1;
    private float precision = -1;
    private float bearing = 0;

    public DirectionVisualizer() {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(PluginColors.directionVisualizer);
    }

    public void setTargetCoord(Coord nuTarget) {
        target = nuTarget;
    }

    public boolean setDistance(float nuDistance) {
        boolean changed = Math.abs(nuDistance - distance) >= MIN_DISTANCE_CHANGE;
        if (changed) {
            distance = nuDistance;
        }
        return changed;
    }

    public boolean setPositionPrecision(float nuPrecision) {
        boolean changed = Math.abs(nuPrecision - precision) >= MIN_PRECISION_CHANGE;
        if (changed) {
            precision = nuPrecision;
        }
        return changed;
    }

    /**
     * @param nuBearing the device's heading, degrees clockwise from north
     */
    public boolean setBearing(float nuBearing) {
        float diff = Math.abs(nuBearing - bearing) % 360f;
        boolean changed = Math.min(diff, 360f - diff) >= MIN_BEARING_CHANGE;
        if (changed) {
            bearing = nuBearing;
        }
        return changed;
    }

    @Override
    public boolean paint(Canvas c, int xOffset, int yOffset, boolean quickMode) {
        float cx = bounds.exactCenterX() + xOffset;
        float cy = bounds.exactCenterY() + yOffset;
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        Coord own = PushPluginController.instance().getLatestPosition();
        Coord to = target;
        if (own == null || to == null || (precision >= 0 && distance >= 0 && distance <= precision)) {
            c.drawCircle(cx, cy, radius / 4f, paint);
            return false;
        }
        arrow.reset();
        arrow.moveTo(0, -radius);
        arrow.lineTo(radius * 0.6f, radius);
        arrow.lineTo(0, radius * 0.5f);
        arrow.lineTo(-radius * 0.6f, radius);
        arrow.close();
        c.save();
        c.translate(cx, cy);
        c.rotate(bearingTo(own, to) - bearing);
        c.drawPath(arrow, paint);
        c.restore();
        return false;
    }

    /**
     * Initial great-circle course from one point to another, degrees clockwise from north.
     */
    static float bearingTo(Coord from, Coord to) {
        double lat1 = Math.toRadians(from.getLat());
        double lat2 = Math.toRadians(to.getLat());
        double dLon = Math.toRadians(to.getLon() - from.getLon());
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (float) Math.toDegrees(Math.atan2(y, x));
    }

    @Override
    public void cleanUp() {
        target = null;
        super.cleanUp();
    }
}
