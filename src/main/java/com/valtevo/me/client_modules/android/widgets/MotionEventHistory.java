/*
 * Ring buffer of the latest touch samples (event time in ms and position), copied out of the
 * MotionEvents because those are recycled. get(0) is the newest sample, get(size() - 1) the
 * oldest kept one.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.view.MotionEvent;

public class MotionEventHistory {

    static class HistoryMotionEvent {
        long time;
        float x;
        float y;
    }

    private final HistoryMotionEvent[] entries;
    private int newest = -1;
    private int size = 0;

    public MotionEventHistory(int capacity) {
        entries = new HistoryMotionEvent[capacity];
        for (int i = 0; i < capacity; i++) {
            entries[i] = new HistoryMotionEvent();
        }
    }

    public void add(MotionEvent event) {
        newest = (newest + 1) % entries.length;
        HistoryMotionEvent entry = entries[newest];
        entry.time = event.getEventTime();
        entry.x = event.getX();
        entry.y = event.getY();
        size = Math.min(size + 1, entries.length);
    }

    public int size() {
        return size;
    }

    HistoryMotionEvent get(int i) {
        return entries[(newest - i + entries.length) % entries.length];
    }

    public void clear() {
        size = 0;
    }
}
