/*
 * An Android View that hosts a DynamicListView: it paints the list and hands it touch, key,
 * trackball and size events.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class ViewListHost extends View implements IDynamicListHost {

    /**
     * The list is null before setList and after cleanUp; every callback checks it first.
     */
    private DynamicListView list;

    public ViewListHost(Context c) {
        super(c);
    }

    @Override
    public void setList(DynamicListView nuList) {
        list = nuList;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The field is read once into a local, so the null check and the call use the same
        // reference even if setList or cleanUp replaces the field in between.
        DynamicListView l = list;
        if (l != null) {
            // The list paints from the view's own origin, at 0, 0.
            l.onDraw(canvas, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        DynamicListView l = list;
        // With a list, its answer is returned as is and View's own touch handling is skipped.
        return l != null ? l.onTouchEvent(event) : super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DynamicListView l = list;
        // The View default handles the key only when there is no list or the list does not consume
        // it.
        return (l != null && l.onKeyDown(keyCode, event)) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DynamicListView l = list;
        return (l != null && l.onKeyUp(keyCode, event)) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        DynamicListView l = list;
        return (l != null && l.onTrackballEvent(event)) || super.onTrackballEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The View is updated before the list is told about the new size.
        super.onSizeChanged(w, h, oldw, oldh);
        DynamicListView l = list;
        if (l != null) {
            l.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    public void runInUiThread(Runnable r) {
        // post queues the runnable on the thread that handles this view's events, which is how the
        // host meets IValtevoViewHost.runInUiThread.
        post(r);
    }

    @Override
    public void reclaimFocus() {
        requestFocus();
    }

    @Override
    public void cleanUp() {
        // Only the reference is dropped; the list itself is not cleaned up here, and afterwards
        // the view paints nothing and falls back to View's input handling.
        list = null;
    }
}
