/*
 * Stand-in for the MapABC map SDK's MapView (com.mapabc.mapapi): a view showing a map at a centre
 * and zoom level, under a plain Web-Mercator projection (a world of 256 * 2^zoom pixels). There
 * are no map tiles (they come from the vendor's server): it paints a plain background with the
 * tile grid, then its overlays in list order (a shadow pass, then a normal pass). Touches and
 * trackball events are offered to the overlays, last added first; a drag no overlay takes pans the
 * map. Traffic and satellite are kept as flags.
 */
package com.mapabc.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 19;
    private static final int TILE_SIZE = 256;
    /** The latitude at which the Mercator world is square. */
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();
    private final Paint gridPaint = new Paint();
    private final Object stateLock = new Object();
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoom = 13;
    private boolean traffic;
    private boolean satellite;
    private View zoomControls;
    private float lastTouchX;
    private float lastTouchY;

    public MapView(Context context, String apiKey) {
        super(context);
        setBackgroundColor(0xFFF2EFE9);
        gridPaint.setColor(0xFFD6D2C8);
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && zoomControls == null) {
            LinearLayout buttons = new LinearLayout(getContext());
            buttons.addView(zoomButton("-", false));
            buttons.addView(zoomButton("+", true));
            zoomControls = buttons;
            addView(buttons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        } else if (!on && zoomControls != null) {
            removeView(zoomControls);
            zoomControls = null;
        }
    }

    private Button zoomButton(String label, final boolean in) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (in) {
                    controller.zoomIn();
                } else {
                    controller.zoomOut();
                }
            }
        });
        return button;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return projection;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public void setTraffic(boolean on) {
        traffic = on;
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    GeoPoint getMapCenter() {
        synchronized (stateLock) {
            return center;
        }
    }

    int getZoomLevel() {
        synchronized (stateLock) {
            return zoom;
        }
    }

    /**
     * Sets centre and zoom (kept within the zoom range and the Mercator latitudes) and repaints;
     * any thread may call it.
     */
    void moveTo(GeoPoint nuCenter, int nuZoom) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, nuCenter.getLatitudeE6() / 1e6));
        synchronized (stateLock) {
            center = new GeoPoint((int) Math.round(lat * 1e6), nuCenter.getLongitudeE6());
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, nuZoom));
        }
        postInvalidate();
    }

    static double worldSize(int zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    static double worldX(GeoPoint p, int zoom) {
        return (p.getLongitudeE6() / 1e6 + 180) / 360 * worldSize(zoom);
    }

    static double worldY(GeoPoint p, int zoom) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1e6));
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize(zoom);
    }

    /** The GeoPoint at world pixel (x, y), its longitude brought into [-180, 180). */
    static GeoPoint fromWorld(double x, double y, int zoom) {
        double size = worldSize(zoom);
        double lon = x / size * 360 - 180;
        lon -= 360 * Math.floor((lon + 180) / 360);
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        drawGrid(canvas);
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, true);
        }
        for (Overlay overlay : overlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    private void drawGrid(Canvas canvas) {
        GeoPoint c = getMapCenter();
        int z = getZoomLevel();
        double left = worldX(c, z) - getWidth() / 2.0;
        double top = worldY(c, z) - getHeight() / 2.0;
        double bottom = Math.min(getHeight(), worldSize(z) - top);
        for (double x = Math.ceil(left / TILE_SIZE) * TILE_SIZE - left; x < getWidth(); x += TILE_SIZE) {
            canvas.drawLine((float) x, (float) Math.max(0, -top), (float) x, (float) bottom, gridPaint);
        }
        for (double y = Math.ceil(Math.max(top, 0) / TILE_SIZE) * TILE_SIZE - top; y <= bottom; y += TILE_SIZE) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, gridPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean taken = false;
        Overlay[] all = overlays.toArray(new Overlay[0]);
        for (int i = all.length - 1; i >= 0 && !taken; i--) {
            taken = all[i].onTouchEvent(e, this);
        }
        if (!taken && e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int dx = Math.round(lastTouchX - e.getX());
            int dy = Math.round(lastTouchY - e.getY());
            controller.scrollBy(dx, dy);
            lastTouchX -= dx;
            lastTouchY -= dy;
        } else {
            lastTouchX = e.getX();
            lastTouchY = e.getY();
        }
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent e) {
        Overlay[] all = overlays.toArray(new Overlay[0]);
        for (int i = all.length - 1; i >= 0; i--) {
            if (all[i].onTrackballEvent(e, this)) {
                return true;
            }
        }
        return super.onTrackballEvent(e);
    }

    /** Pixels relative to the view's top-left corner, on the copy of the world nearest the centre. */
    private class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            GeoPoint c = getMapCenter();
            int z = getZoomLevel();
            double size = worldSize(z);
            double dx = worldX(in, z) - worldX(c, z);
            if (dx > size / 2) {
                dx -= size;
            } else if (dx < -size / 2) {
                dx += size;
            }
            double dy = worldY(in, z) - worldY(c, z);
            if (out == null) {
                out = new Point();
            }
            out.set((int) Math.round(dx + getWidth() / 2.0), (int) Math.round(dy + getHeight() / 2.0));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            GeoPoint c = getMapCenter();
            int z = getZoomLevel();
            return fromWorld(worldX(c, z) + x - getWidth() / 2.0, worldY(c, z) + y - getHeight() / 2.0, z);
        }
    }
}
