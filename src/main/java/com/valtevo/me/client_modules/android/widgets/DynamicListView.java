/*
 * Implements a scrollable, custom-painted vertical list of rows that draws onto a canvas supplied
 * by an IDynamicListHost, which also provides size, UI-thread posting and invalidation. All
 * scrolling comes down to one value, currentYOffset, which is added to each row's list position
 * when painting. Touch moves change it directly. On release, an interpolator is created, and
 * onDraw advances it each frame to snap back into range or to decay a fling. Key and trackball
 * input move a selected index and the focused row, scrolling so the selection stays visible. When
 * an overscroll listener is set, drags past either end are handed to it, and the rows list itself
 * is the lock for every access to the row collection.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityEventWrapper;
import com.valtevo.me.client_modules.android.gui_client.accessibility.AccessibilityGateway;
import com.valtevo.me.client_modules.android.plugin.options.PluginColors;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;
import com.valtevo.me.client_modules.android.plugin.options.PluginOptions;
import com.valtevo.me.client_modules.android.tools.Utilities;

import java.util.ArrayList;

public class DynamicListView implements IOverscrollable {
    private static final int ANIMATION_INTERVAL = 25;
    /**
     * Static and read once when the class loads. When true and no listener takes the gesture,
     * dragging beyond either end moves the list at a reduced rate instead of one to one.
     */
    private static boolean OVERSCROLLING_SLOWED_DOWN = PluginOptions.SLOWED_DOWN_OVERSCROLLING;
    private IDynamicListHost host;
    protected ArrayList<IDynamicListRow> rows;
    private Rect scrollBarBackRect = null;
    private Rect scrollBarThumbRect = null;
    private Paint scrollBarBackPaint = null;
    private Paint scrollBarThumbPaint = null;
    private Drawable bottomShadow;
    private Drawable contentShadow;
    private Drawable fadeEdgeBottom;
    private Drawable fadeEdgeTop;
    /**
     * Index into rows of the row last told setFocused(true), or -1 for none. It is changed only
     * through setFocusRow, which also unfocuses the previous row.
     */
    private int currentFocusRow = -1;
    private IDynamicListRow currentlyTouchedRow = null;
    /**
     * Pixels added to each row's list position when painting. 0 shows the first row at the top,
     * negative values show content further down, and the lowest in-range value is
     * getCurrentMaximumOffset(). Positive values mean the list has been dragged past its top.
     */
    private float currentYOffset = 0;
    /**
     * While non-null, onDraw replaces currentYOffset with this interpolator's value at the current
     * nanoTime on every frame. Fling, snap-back and scrollToRow all share this field, so setting
     * it to null stops any of them.
     */
    private Interpolators.Interpolator flingSpeedInterpolator;
    private MotionEventHistory motionEventHistory = new MotionEventHistory(15);
    private boolean currentlyTouched = false;
    private PointF touchDownPoint = new PointF();
    /**
     * The offset at ACTION_DOWN. Each move is computed as this value plus the total finger
     * displacement since the down point, so rounding does not accumulate across move events.
     */
    private float downYOffset = 0;
    private Rect tmpClipBounds = new Rect();
    private Rect tempRect = new Rect();
    private Paint emptyMessagePaint = new Paint();
    private TickerTextView emptyMessageBox = new TickerTextView("");
    /**
     * True after any touch event and false once key or trackball input arrives. Only while false
     * is the row at trackBallSelectedIndex painted as selected.
     */
    private boolean inTouchMode = true;
    /**
     * Ranges from -1 to rows.size(). Stepping off either end parks it just outside the list, so
     * the next step in the opposite direction lands on the first or last row.
     */
    private int trackBallSelectedIndex = -1;
    /**
     * Accumulates trackball Y movement until it passes ±0.4; one row step is then taken and the
     * sum is reset.
     */
    private float lastTrackBallY = 0f;
    private int fadeColor = Color.WHITE;
    private IDrawable background = new ColorDrawable(Color.WHITE);
    /**
     * Calls cleanUp on every row before dropping them, so the rows are released along with the
     * list.
     */
    private Runnable clearAndCleanAgent = new Runnable() {
        @Override
        public void run() {
            synchronized (rows) {
                for (int i = rows.size() - 1; i >= 0; i--) {
                    rows.get(i).cleanUp();
                }
                rows.clear();
            }
            postInvalidate();
        }
    };
    /**
     * Drops the rows without calling cleanUp, so whoever supplied them still owns them.
     */
    private Runnable clearAgent = new Runnable() {
        @Override
        public void run() {
            synchronized (rows) {
                rows.clear();
            }
            postInvalidate();
        }
    };
    private AFrameRenderBlock pullDownContent;
    private ADrawable pullDownBackground = new ColorDrawable(PluginColors.background);
    /**
     * The fields from here to tmpMaximumYOffset are computed at the start of onDraw and read by
     * the draw helpers later in the same frame; outside a frame they hold the previous frame's
     * values.
     */
    private boolean tmpDrawScrollBar;
    private boolean tmpDrawSplitBackground;
    private int tmpMyTop;
    private int tmpPullDownTop;
    private int tmpRowWidth;
    private float tmpFlingSpeed;
    private float tmpMaximumYOffset;
    private IOverscrollListener overScrollListener;
    private int overscrollValue = 0;
    /**
     * Becomes DISPATCHING when a drag with a registered listener first crosses an end. From then
     * on every event goes to the listener until it returns false.
     */
    private OverscrollState overscrollState = OverscrollState.NONE;
    /**
     * Vertical gap kept above and below the pull-down content inside its background.
     */
    private int pullDownPadding;


    public DynamicListView(IDynamicListHost host) {
        this.host = host;
        // Registers this list with the host first, so the host can forward input and size changes
        // to it.
        this.host.setList(this);
        setFadeColor(fadeColor);
        scrollBarBackPaint = new Paint();
        scrollBarBackPaint.setColor(PluginColors.scrollbar_Background);
        scrollBarBackPaint.setStyle(Paint.Style.FILL);

        scrollBarThumbPaint = new Paint();
        scrollBarThumbPaint.setColor(PluginColors.scrollbar_Thumb);
        scrollBarThumbPaint.setStyle(Paint.Style.FILL);

        int sc = PluginColors.shadowColorDeep;
        // Each shadow is a top-to-bottom gradient from the shadow color to the same color with
        // alpha 0, fading out below the edge it is drawn at.
        int[] shadowColors = new int[]{
                sc,
                Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc))};
        bottomShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
        sc = PluginColors.shadowColorLight;
        int[] shadowColorsLight = new int[]{
                sc,
                Color.argb(0, Color.red(sc), Color.green(sc), Color.blue(sc))};
        contentShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColorsLight);
        rows = new ArrayList<IDynamicListRow>(0);
        emptyMessagePaint.setAntiAlias(true);
        pullDownPadding = PluginLayout.SHADOW_WIDTH_DEEP;
    }

    /**
     * Sets the background that is drawn behind the rows.
     *
     * Set this to null if you don't want a background.
     * That will make the list background transparent.
     */
    public void setBackground(IDrawable nuBackground) {
        this.background = nuBackground;
        postInvalidate();
    }

    /**
     * Stops the current fling immediately.
     */
    public void stopFlinging() {
        // Also cancels a snap-back or a scrollToRow animation, because all of them live in this
        // one field.
        flingSpeedInterpolator = null;
    }

    public void addRowSynch(IDynamicListRow toAdd) {
        // Runs immediately on the caller's thread; the lock on rows is taken inside the agent.
        new RowAddAgent(toAdd).run();
    }

    public void addRowSynch(IDynamicListRow toAdd, int position) {
        new RowAddAgent(toAdd, position).run();
    }

    public void removeRowSynch(IDynamicListRow row) {
        new RowRemoveAgent(row).run();
    }

    public void addRow(IDynamicListRow toAdd) {
        // Posted through the host; if cleanUp has already detached the host, the agent is silently
        // dropped.
        runInUiThread(new RowAddAgent(toAdd));
    }

    public void removeRow(IDynamicListRow row) {
        runInUiThread(new RowRemoveAgent(row));
    }

    public void clearAsynch() {
        runInUiThread(clearAndCleanAgent);
    }

    public void clearSynched(boolean cleanUp) {
        if (cleanUp) {
            // cleanUp true calls cleanUp on every row before clearing; false only empties the
            // list.
            clearSynched();
        } else {
            clearAgent.run();
        }
    }

    public void clearSynched() {
        clearAndCleanAgent.run();
    }

    public void replaceRows(IDynamicListRow[] nuRows) {
        // The top positions set here are provisional, because drawRows rewrites every row's topY
        // from accumulated heights on the next frame.
        synchronized (rows) {
            rows.clear();
            for (int i = 0; i < nuRows.length; i++) {
                IDynamicListRow nowNuRow = nuRows[i];
                if (i > 0) {
                    nowNuRow.setTopY(rows.get(rows.size() - 1).getBottomY() + i);
                }
                rows.add(nowNuRow);
                nowNuRow.setContainerList(this);
            }
        }
        postInvalidate();
    }

    public IDynamicListRow[] getRows() {
        // Returns a copy made under the lock, so the caller can iterate it while other threads add
        // or remove rows.
        synchronized (rows) {
            IDynamicListRow[] ret = new IDynamicListRow[rows.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = rows.get(i);
            }
            return ret;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Any touch returns the list to touch mode, which hides the trackball selection highlight.
        leaveTrackBallMode();
        motionEventHistory.add(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            currentlyTouched = true;
            flingSpeedInterpolator = null;
            touchDownPoint.x = event.getX();
            touchDownPoint.y = event.getY();
            downYOffset = currentYOffset;
            synchronized (rows) {
                // Converts the screen y to list coordinates. For example, offset -300 and touch y
                // 50 give listY 350, and the row spanning 350 is hit. The bounds are strict, so a
                // y exactly on a row border hits no row.
                int listY = (int) (event.getY() - currentYOffset);
                currentlyTouchedRow = null;
                for (int i = 0; i < rows.size(); i++) {
                    IDynamicListRow currentRow = rows.get(i);
                    if (listY > currentRow.getTopY() && listY < currentRow.getBottomY()) {
                        currentlyTouchedRow = currentRow;
                        setFocusRow(i);
                        break;
                    }
                }
            }
            if (currentlyTouchedRow != null) {
                currentlyTouchedRow.onTouchEvent(event);
            }
            // Passes the unchanged offset, so a gesture that starts while the list already sits
            // outside its range begins dispatching to the listener at once.
            dispatchOverscrollEvent(event, (int) downYOffset);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (currentlyTouchedRow != null) {
                currentlyTouchedRow.onTouchEvent(event);
            }

            // Example: down at y 400 with offset -100, then a move to y 460, gives a delta of 60
            // and nuYOffset -40.
            int deltaYOffset = (int) (event.getY() - touchDownPoint.y);
            int nuYOffset = (int) (downYOffset + deltaYOffset);
            boolean handledElsewhere = dispatchOverscrollEvent(event, nuYOffset);

            if (!handledElsewhere) {
                // Case: Overscrolling
                if (OVERSCROLLING_SLOWED_DOWN && isOverscrolling(nuYOffset)) {
                    //check whether we are scrolling up or down again
                    if (deltaYOffset < 2) { //scrolling down
                        currentYOffset = (nuYOffset - (nuYOffset - getCurrentMaximumOffset()) / 2);
                    } else if (deltaYOffset > 2) { //scrolling up again
                        currentYOffset = (deltaYOffset + downYOffset) / 2;
                    }
                }  // Case: (Pull) normal scrolling of list
                else {
                    currentYOffset = nuYOffset;
                }

            } else {
                // The listener took the move, so the touched row gets a copy marked ACTION_CANCEL
                // and can drop its pressed state.
                MotionEvent handDownEvent = MotionEvent.obtain(event);
                handDownEvent.setAction(MotionEvent.ACTION_CANCEL);
                if (currentlyTouchedRow != null) {
                    currentlyTouchedRow.onTouchEvent(handDownEvent);
                }
                handDownEvent.recycle();
            }
        } else {
            currentlyTouched = false;
            boolean handledByTouchedRow = false;

            // If the listener is consuming the gesture, the release goes to it, and no fling or
            // snap-back starts. Offset 0 is always in range, so a release never starts dispatching.
            if (dispatchOverscrollEvent(event, 0)) {
                postInvalidate();
                return true;
            }

            if (currentlyTouchedRow != null) {
                handledByTouchedRow = currentlyTouchedRow.onTouchEvent(event);
            }
            currentlyTouchedRow = null;

            long nanoTime = System.nanoTime();
            int maximumYOffset = getCurrentMaximumOffset();
            // Dragged past the top: animate back to 0 over 0.5 s (500,000,000 ns).
            if (currentYOffset > 0) {
                flingSpeedInterpolator =
                        new Interpolators.HyperbelInterpolator(currentYOffset, 0,
                                nanoTime,
                                nanoTime + 500000000L);
            } else if (currentYOffset < maximumYOffset) {
                flingSpeedInterpolator =
                        new Interpolators.HyperbelInterpolator(currentYOffset, maximumYOffset,
                                nanoTime,
                                nanoTime + 500000000L);
            } else {
                long historyTime = 0;
                float historyDistance = 0;
                MotionEventHistory.HistoryMotionEvent historyEvent;
                // The loop stops at the first stored event more than 200 ms older than this one.
                // historyTime and historyDistance then hold the span to that entry, or to the last
                // entry if none is that old.
                for (int i = 0; i < motionEventHistory.size(); i++) {
                    historyEvent = motionEventHistory.get(i);
                    historyTime = event.getEventTime() - historyEvent.time;
                    historyDistance = event.getY() - historyEvent.y;
                    // Only the recent part of the history is used, so that the
                    // fling speed reflects the current movement.
                    if (historyTime > 200) {
                        break;
                    }
                }

                // Speed is measured in pixels per 25 ms and serves only as a threshold. For
                // example, 120 px over 100 ms gives a factor of 0.25 and a speed of 30. A zero
                // historyTime yields a float infinity here rather than an exception, and the check
                // below discards it.
                float factor = (float) ANIMATION_INTERVAL / (float) historyTime;
                float flingStartSpeed = factor * historyDistance;

                if (motionEventHistory.size() < 2 || historyTime == 0 ||
                        Math.abs(flingStartSpeed) < 2f) {
                    flingSpeedInterpolator = null;
                } else {
                    // A row that consumed the release, for example as a click, suppresses the
                    // fling. The interpolator takes pixels per nanosecond: 120 px over 100 ms
                    // becomes 1.2e-6.
                    if (!handledByTouchedRow) {
                        flingSpeedInterpolator =
                                new Interpolators.AttenuationInterpolator(
                                        currentYOffset,
                                        nanoTime,
                                        nanoTime + 1000000000,
                                        ((double) historyDistance / (double) historyTime) / 1e6
                                );
                    }
                }

                // The history is cleared only after an in-range release; snap-back releases keep
                // it.
                motionEventHistory.clear();
            }
        }
        postInvalidate();
        return true;
    }

    /**
     * Returns true when the listener consumed the event. Once the state is DISPATCHING, every
     * event goes to the listener until it reports that overscrolling has ended, which resets the
     * state to NONE.
     */
    private boolean dispatchOverscrollEvent(MotionEvent event, int nuYOffset) {
        boolean handledElsewhere = false;
        boolean isOverscrolling;
        // Dispatch overscrolling only when an overscroll listener was registered
        if (overScrollListener != null) {
            if (overscrollState.equals(OverscrollState.DISPATCHING)) {
                isOverscrolling = overScrollListener.handleOverscrollEvent(event);
                // Case: Finger has been lifted and overscroll stopped
                if (!isOverscrolling) {
                    overscrollState = OverscrollState.NONE;
                }
                handledElsewhere = true;
            } else {
                int overScrollValue = getOverScrollValue(nuYOffset);
                // Case: Overscrolling of list started
                if (overScrollValue != 0) {
                    overscrollState = OverscrollState.DISPATCHING;
                    if (overScrollValue >= 0) {
                        currentYOffset = 0;
                    } else {
                        currentYOffset = getCurrentMaximumOffset();
                    }
                    handledElsewhere = overScrollListener.handleOverscrollEvent(event);
                }
            }
        } else {
            overscrollState = OverscrollState.NONE;
        }
        return handledElsewhere;
    }

    private int getCurrentMaximumOffset() {
        // This is the lowest valid offset, the negative of how far the content overflows the view.
        // A last row bottom of 1500 in an 800 px view gives -700. Content shorter than the view,
        // or no rows, gives 0.
        return rows.size() <= 0 ? 0 : Math.min(0, -rows.get(rows.size() - 1).getBottomY() +
                getHeight());
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The focused row sees the key first; only keys it does not consume are handled by the
        // list.
        IDynamicListRow focusRow = getCurrentlyFocusedRow();
        if (focusRow != null && focusRow.onKeyUp(keyCode, event)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            enterTrackBallMode();
            IDynamicListRow currentlySelectedRow = getCurrentlySelectedRow();
            if (currentlySelectedRow != null) {
                currentlySelectedRow.activated();
            }
            postInvalidate();

            return true;
        } else {
            return false;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        IDynamicListRow focusRow = getCurrentlyFocusedRow();
        if (focusRow != null && focusRow.onKeyDown(keyCode, event)) {
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            enterTrackBallMode();
            boolean success;
            // The assignment in the condition keeps the result to return. On failure the index is
            // parked at rows.size(), past the last row.
            if (success = setTrackBallSelectedIndex(trackBallSelectedIndex + 1)) {
                keepSelectedRowOnScreen();
            } else {
                trackBallSelectedIndex = rows.size();
            }
            postInvalidate();
            return success;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            enterTrackBallMode();
            boolean success;
            // On failure the index is parked at -1, before the first row.
            if (success = setTrackBallSelectedIndex(trackBallSelectedIndex - 1)) {
                keepSelectedRowOnScreen();
            } else {
                trackBallSelectedIndex = -1;
            }
            postInvalidate();
            return success;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            // The selected row is activated once, when the key is released (onKeyUp).
            enterTrackBallMode();
            postInvalidate();
            return true;
        } else {
            return false;
        }
    }

    public boolean onTrackballEvent(MotionEvent event) {
        enterTrackBallMode();
        // The selected row sees trackball events first and may consume them.
        IDynamicListRow currentlySelectedRow = getCurrentlySelectedRow();
        if (currentlySelectedRow != null && currentlySelectedRow.onTrackballEvent(event)) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (currentlySelectedRow != null) {
                currentlySelectedRow.activated();
                postInvalidate();
                return true;
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: three moves of 0.15 sum to 0.45, which exceeds 0.4. That triggers one step
            // down, and the sum resets to 0.
            lastTrackBallY += event.getY();
            if (lastTrackBallY > 0.4f) {
                boolean success;
                if (success = setTrackBallSelectedIndex(trackBallSelectedIndex + 1)) {
                    keepSelectedRowOnScreen();
                } else {
                    trackBallSelectedIndex = rows.size();
                }
                lastTrackBallY = 0f;
                postInvalidate();
                return success;
            } else if (lastTrackBallY < -0.4f) {
                boolean success;
                if (success = setTrackBallSelectedIndex(trackBallSelectedIndex - 1)) {
                    keepSelectedRowOnScreen();
                }
                lastTrackBallY = 0f;
                postInvalidate();
                return success;
            }
        }
        return false;
    }

    private IDynamicListRow getCurrentlySelectedRow() {
        return getRow(trackBallSelectedIndex);
    }

    private IDynamicListRow getCurrentlyFocusedRow() {
        return getRow(currentFocusRow);
    }

    /**
     * Returns null for any index outside the list, including the parked values -1 and rows.size().
     */
    private IDynamicListRow getRow(int index) {
        IDynamicListRow row;
        synchronized (rows) {
            if ((index >= 0) && (index < rows.size())) {
                row = rows.get(index);
            } else {
                row = null;
            }
        }
        return row;
    }

    /**
     * @param direction 1 to move the selection up, 3 to move it down
     * @return Whether the change in focus was successful.
     */
    public boolean reclaimFocus(AndroidViewRowWrapper wrapper, byte direction) {
        boolean success = false;
        switch (direction) {
            // Only directions 3 (index +1) and 1 (index -1) are handled. Any other value returns
            // false without touching the selection.
            case 3:
                if (success = setTrackBallSelectedIndex(trackBallSelectedIndex + 1)) {
                    if (success) {
                        host.reclaimFocus();
                    }
                }
                break;
            case 1:
                if (success = setTrackBallSelectedIndex(trackBallSelectedIndex - 1)) {
                    if (success) {
                        host.reclaimFocus();
                    }
                }
                break;
        }
        return success;
    }

    /**
     * Returns true only when nuIndex is in range and differs from the current index. In that case
     * it also moves focus and reports an accessibility focus event for the row. The ±1 callers
     * always pass a different index, but focusOnRow may pass the current one.
     */
    private boolean setTrackBallSelectedIndex(int nuIndex) {
        boolean success = false;
        if ((nuIndex >= 0) &&
                (nuIndex < rows.size())) {
            boolean changed = trackBallSelectedIndex != nuIndex;
            trackBallSelectedIndex = nuIndex;
            if (changed) {
                IDynamicListRow nowRow = getCurrentlySelectedRow();
                if (nowRow != null) {
                    success = true;
                    setFocusRow(trackBallSelectedIndex);
                    AccessibilityEventWrapper ae = new AccessibilityEventWrapper
                            (AccessibilityEventWrapper.TYPE_FOCUSED, "ADynamicListRow");
                    nowRow.populateAccessibilityEvent(ae);
                    AccessibilityGateway.reportAccessibilityEvent(ae, host.getContext());
                }
            }
        }
        return success;
    }


    /**
     * Scrolls so the selected row is inside the view with a margin of a third of its height.
     * Example: row top 200, offset -260, height 90 gives topDistance -60 and a new offset of -260
     * - (-60 - 30) = -170, placing the row 30 px below the top. Any animation is cancelled so it
     * cannot override the jump.
     */
    private void keepSelectedRowOnScreen() {
        synchronized (rows) {
            if ((trackBallSelectedIndex >= 0) &&
                    (trackBallSelectedIndex < rows.size())) {
                IDynamicListRow dynamicListRow = rows.get(trackBallSelectedIndex);
                float topDistance = dynamicListRow.getTopY() + currentYOffset;
                if (topDistance < 0) {
                    flingSpeedInterpolator = null;
                    currentYOffset -= (topDistance - (dynamicListRow.getHeight(false) / 3f));
                } else {
                    float bottomDistance = dynamicListRow.getBottomY() + currentYOffset -
                            getHeight();
                    if (bottomDistance > 0) {
                        flingSpeedInterpolator = null;
                        currentYOffset -= (bottomDistance + (dynamicListRow.getHeight(false) / 3f));
                    }
                }
            }
        }
    }

    private void enterTrackBallMode() {
        // Acts only on the switch from touch mode. If the current selection is off screen, it
        // selects the first row whose top is strictly below the view's top edge, skipping a row
        // cut off at the top. If there is no such row, the index is left as it was.
        if (inTouchMode) {
            inTouchMode = false;
            if (!rowCurrentlyShown(trackBallSelectedIndex)) {
                synchronized (rows) {
                    int l = rows.size();
                    for (int i = 0; i < l; i++) {
                        if (rows.get(i).getTopY() + currentYOffset > 0) {
                            trackBallSelectedIndex = i;
                            setFocusRow(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setFocusRow(int i) {
        // Does nothing for the same index. Indices outside the list resolve to null rows and are
        // skipped, so -1 just clears focus.
        if (currentFocusRow != i) {
            IDynamicListRow tmpRow = getCurrentlyFocusedRow();
            if (tmpRow != null) {
                tmpRow.setFocused(false);
            }
            currentFocusRow = i;
            tmpRow = getCurrentlyFocusedRow();
            if (tmpRow != null) {
                tmpRow.setFocused(true);
            }
        }
    }

    private boolean rowCurrentlyShown(int index) {
        synchronized (rows) {
            if (index >= 0 && index < rows.size()) {
                IDynamicListRow dynamicListRow = rows.get(index);
                // A row counts as shown if any part overlaps [0, height). For example, a row
                // spanning screen y -40 to 10 is shown.
                return !(dynamicListRow.getTopY() + currentYOffset >= getHeight())
                        && !(dynamicListRow.getBottomY() + currentYOffset < 0);
            }
        }
        return false;
    }

    private void leaveTrackBallMode() {
        if (!inTouchMode) {
            inTouchMode = true;
        }
    }

    /**
     * Returns true only when it changed the offset. Example: last bottom 1500, height 800 gives
     * -700, so an offset of -750 becomes -700. With no rows the limit stays 1, so only the top
     * clamp applies. When the content is shorter than the view, any negative offset resets to 0.
     */
    private boolean clampCurrentOffset() {
        int maximumYOffset = 1;
        synchronized (rows) {
            if (rows.size() > 0) {
                maximumYOffset = -rows.get(rows.size() - 1).getBottomY() + getHeight();
            }
        }
        // Pull back if the list is scrolled down too far.
        if (currentYOffset > 0) {
            currentYOffset = 0;
        } else if (maximumYOffset < 0) {
            if (currentYOffset < maximumYOffset) {
                currentYOffset = maximumYOffset;
            } else {
                return false;
            }
        }
        else if (maximumYOffset > 0 && currentYOffset < 0) {
            currentYOffset = 0;
        } else {
            return false;
        }
        return true;
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        AFrameRenderBlock pullDownContentCopy = pullDownContent;
        if (pullDownContentCopy != null && host != null) {
            // Keeps the pull-down content inset by FADE_EDGE_WIDTH on each side at the new host
            // width.
            pullDownContentCopy.setBounds(PluginLayout.FADE_EDGE_WIDTH, 0,
                    host.getWidth() - PluginLayout.FADE_EDGE_WIDTH, 1073741823);
        }
        synchronized (rows) {
            for (int i = rows.size() - 1; i >= 0; i--) {
                // Rows are re-laid out on the next drawRows at the new width.
                rows.get(i).setLayoutDirty();
            }
        }
    }

    /**
     * Each frame, this method advances any animation, paints the pull-down area and the
     * background, then the rows, shadows and scrollbar. It posts another invalidate while anything
     * is still moving.
     */
    public void onDraw(Canvas c, int offsetX, int offsetY) {
        boolean needsInvalidation = false;
        if (flingSpeedInterpolator != null) {
            needsInvalidation = true;
            long nowTime = System.nanoTime();
            float nuOffset = flingSpeedInterpolator.getValue(nowTime);
            // Records how far the offset moved this frame; drawRows treats more than 1 px as
            // flinging.
            tmpFlingSpeed = currentYOffset - nuOffset;
            currentYOffset = nuOffset;
            boolean snappingBack = flingSpeedInterpolator instanceof
                    Interpolators.HyperbelInterpolator;
            if (snappingBack) {
                // If the content shrank while the snap-back ran, the target moves to the new
                // maximum. Example: target -700 and new max -600 give a difference of 100, which
                // is added to the offset.
                int targetDifference = (int) (getCurrentMaximumOffset() - flingSpeedInterpolator
                        .getEndY());
                if (targetDifference > 0) {
                    currentYOffset += targetDifference;
                }
            }
            // A fling also ends as soon as clamping hits an end. Because of short-circuiting,
            // clampCurrentOffset runs here only for non-snap-back animations that have not yet
            // expired.
            if (nowTime > flingSpeedInterpolator.getEndX() || (!snappingBack && clampCurrentOffset
                    ())) {
                flingSpeedInterpolator = null;
            }
        } else {
            tmpFlingSpeed = 0;
        }
        tmpMyTop = (int) (offsetY + currentYOffset);
        // The boolean result is replaced below; this call fills tmpClipBounds, which
        // drawPullDownInformation reads.
        tmpDrawScrollBar = c.getClipBounds(tmpClipBounds);
        tmpMaximumYOffset = 1.0f;
        synchronized (rows) {
            // Negative when the content is taller than the view, which is the only case in which
            // the scrollbar and fading edges are drawn. An empty list gives 1.
            tmpMaximumYOffset = rows.size() < 1 ? 1.0f : -rows.get(rows.size() - 1).getBottomY()
                    + getHeight();
        }
        tmpDrawScrollBar = tmpMaximumYOffset < 0;
        // A split background is painted above the pull-down area and below the last row, leaving
        // the rows themselves to paint the region in between.
        tmpDrawSplitBackground = background != null && rows.size() > 0;
        if (background != null) {
            background.setBounds(0, 0, host.getWidth(), host.getHeight() + offsetY);
        }
        // The pull-down block is drawn first and sets tmpPullDownTop, which limits the background
        // clip just below.
        needsInvalidation |= drawPullDownInformation(c, offsetX, offsetY);
        if (tmpDrawSplitBackground) {
            c.save(Canvas.CLIP_SAVE_FLAG);
            if (c.clipRect(offsetX, -100, getWidth() + offsetX, tmpPullDownTop)) {
                background.paint(c, offsetX, 0, false);
                if (!isOverscrolling()) {
                    bottomShadow.setBounds(0, offsetY, c.getWidth(), offsetY + PluginLayout
                            .SHADOW_WIDTH_DEEP);
                    bottomShadow.draw(c);
                }
            }
            c.restore();
        } else {
            if (background != null) {
                background.paint(c, offsetX, offsetY, false);
                if (!isOverscrolling()) {
                    bottomShadow.setBounds(0, offsetY, c.getWidth(), offsetY + PluginLayout
                            .SHADOW_WIDTH_DEEP);
                    bottomShadow.draw(c);
                }
            }
        }
        needsInvalidation |= drawRows(c, offsetX, offsetY);

        // A light shadow is drawn at the list's top edge, clipped to the part below the list's
        // top, and is skipped while the listener handles overscroll.
        if (rows.size() > 0 && !isOverscrolling()) {
            c.save(Canvas.CLIP_SAVE_FLAG);
            if (c.clipRect(offsetX, tmpMyTop, getWidth() +
                    offsetX, offsetY + PluginLayout.SHADOW_WIDTH_LIGHT)) {
                contentShadow.setBounds(0, offsetY, c.getWidth(), offsetY + PluginLayout
                        .SHADOW_WIDTH_LIGHT);
                contentShadow.draw(c);
            }
            c.restore();
        }
        if (tmpDrawSplitBackground) {
            c.save(Canvas.CLIP_SAVE_FLAG);
            int backTopY = getRowsBottomY();
            // Fills the area below the last row with background, then lets the last row draw its
            // bottom shadow there.
            c.clipRect(offsetX, tmpMyTop + backTopY, getWidth() + offsetX, 9999);
            background.paint(c, offsetX, offsetY, false);
            c.restore();
            synchronized (rows) {
                if (rows.size() > 0) {
                    rows.get(rows.size() - 1).drawShadow(c, offsetX, tmpMyTop, tmpRowWidth, bottomShadow);
                }
            }
        }
        if (tmpDrawScrollBar) {
            drawScrollBarAndFadingEdge(c, offsetX, offsetY);
        }
        // Clamping runs only while no finger is down, so a drag can go past the ends, and it keeps
        // redrawing until the offset is back in range.
        if (needsInvalidation || (!currentlyTouched && clampCurrentOffset())) {
            postInvalidate();
        }
    }

    protected int getRowsBottomY() {
        synchronized (rows) {
            return rows.size() > 0 ? rows.get(rows.size() - 1).getBottomY() : 0;
        }
    }

    private boolean isOverscrolling() {
        return overScrollListener != null && overscrollState != OverscrollState.NONE;
    }

    /**
     * Paints the optional pull-down content into the gap that opens above the first row when the
     * list is dragged down. It always returns false.
     */
    private boolean drawPullDownInformation(Canvas c, int offsetX, int offsetY) {
        int pullDownBottom = tmpMyTop - 2;
        AFrameRenderBlock pullDownContentCopy = pullDownContent;
        tmpPullDownTop = tmpMyTop;
        // Drawn only when the list top is more than 2 px below the clip's top.
        if (pullDownBottom > tmpClipBounds.top && pullDownContentCopy != null) {
            int pullTargetWidth = c.getWidth() - PluginLayout.FADE_EDGE_WIDTH * 2;
            if (pullDownContentCopy.getBounds().width() != pullTargetWidth) {
                pullDownContentCopy.setBounds(PluginLayout.FADE_EDGE_WIDTH, 0, c.getWidth()
                        - PluginLayout.FADE_EDGE_WIDTH, 1073741823);
            }
            tmpPullDownTop = pullDownBottom - pullDownContentCopy.getHeight() - pullDownPadding *2;
            // Alpha is the revealed height divided by 75% of the block height. Example: a block of
            // 100 with 60 revealed gives 60/75 = 0.8, which maps to an alpha of 204. At 75 px or
            // more the block is fully opaque.
            float visiblePercentage = (pullDownBottom - offsetY)
                    / ((float) (pullDownBottom - tmpPullDownTop) * .75f);
            visiblePercentage = Utilities.clamp(visiblePercentage * 255, 0f, 255f);
            pullDownBackground.setBounds(0, 0, c.getWidth(), 10000);
            pullDownBackground.paint(c, offsetX, tmpPullDownTop, false);
            c.saveLayerAlpha(offsetX, tmpPullDownTop + pullDownPadding,
                    100000, pullDownBottom - pullDownPadding + 2, (int) visiblePercentage,
                    Canvas.ALL_SAVE_FLAG);
            pullDownContentCopy.paint(c, offsetX, tmpPullDownTop + pullDownPadding, false);
            c.restore();
        }
        return false;
    }


    /**
     * Lays out dirty rows at the current width, reassigns every row's topY from accumulated
     * heights, and paints rows in order. It stops painting after the first row whose top lies
     * below the viewport. Rows above the view still run through the loop, but an empty clip skips
     * their painting.
     */
    private boolean drawRows(Canvas c, int offsetX, int offsetY) {
        boolean needsInvalidation = false;
        // The scrollbar takes its width from the rows only when it is drawn.
        tmpRowWidth = getWidth() - (tmpDrawScrollBar ? PluginLayout.SCROLLBAR_WIDTH : 0);
        boolean flinging = Math.abs(tmpFlingSpeed) > 1.0f;
        synchronized (rows) {
            if (rows.size() > 0) {
                IDynamicListRow currentRow = null;
                int paintTop = offsetY + (int) currentYOffset;
                int topY = 0;
                int length = rows.size();
                int maxY = offsetY + getHeight();
                int i;
                int currentHeight;
                for (i = 0; i < length; i++) {
                    currentRow = rows.get(i);
                    if (currentRow.layoutDirty()) {
                        currentRow.layout(tmpRowWidth);
                        needsInvalidation = true;
                    }
                    // Negative heights count as 0 when painting and positioning.
                    currentHeight = Math.max(0, currentRow.getHeight(true));
                    currentRow.setTopY(topY);
                    // topY is set before this check, so the first row below the view still gets
                    // its position.
                    if (paintTop > maxY) {
                        break;
                    }
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    boolean clipEmpty = !c.clipRect(offsetX, paintTop, tmpRowWidth + offsetX,
                            paintTop + currentHeight);
                    boolean currentRowOpaque = currentRow.isOpaque();
                    if (!clipEmpty) {
                        // Rows that are not opaque get the background and the previous row's
                        // bottom shadow painted behind them inside their own clip.
                        if (!currentRowOpaque) {
                            if (tmpDrawSplitBackground) {
                                background.paint(c, offsetX, offsetY, false);
                            }
                            if (i > 0) {
                                rows.get(i - 1).drawShadow(c, offsetX, offsetY + currentYOffset,
                                        tmpRowWidth, bottomShadow);
                            }
                        }
                        needsInvalidation |=
                                currentRow.paint(c, offsetX, paintTop, tmpRowWidth, flinging,
                                        !inTouchMode && (trackBallSelectedIndex == i));
                    }
                    topY += currentHeight;
                    paintTop += currentHeight;
                    c.restore();
                }
                if (currentRow != null && getCurrentMaximumOffset() < currentRow.getBottomY()) {
                    // Rows after the painted ones still receive positions, with a minimum height
                    // of 1, so that getBottomY of the last row, and with it the maximum offset and
                    // scrollbar, stays current.
                    for (; i < length; i++) {
                        IDynamicListRow laterRow = rows.get(i);
                        currentHeight = Math.max(1, laterRow.getHeight(true));
                        laterRow.setTopY(topY);
                        topY += currentHeight;
                    }
                }
                c.save(Canvas.CLIP_SAVE_FLAG);
                if (c.clipRect(offsetX, offsetY, c.getWidth(), rows.get(0).getTopY() + offsetY)) {
                    contentShadow.setBounds(0, offsetY, c.getWidth(), offsetY + PluginLayout
                            .SHADOW_WIDTH_LIGHT);
                    contentShadow.draw(c);
                }
                c.restore();
            } else {
                drawEmptyMessage(c, offsetX, offsetY);
                // An empty list shows the empty message and requests no further frames.
                needsInvalidation = false;
            }
            return needsInvalidation;
        }
    }

    private void drawEmptyMessage(Canvas c, int offsetX, int offsetY) {
        // Leaves a few pixels of margin inside the row width for the message and its visible area.
        emptyMessageBox.setMaxWidth(tmpRowWidth - 4);
        emptyMessageBox.setVisibleWidth(tmpRowWidth - 6);
        emptyMessageBox.paintVerticallyCentered(c, emptyMessagePaint, offsetX, offsetY,
                host.getHeight(), true);
    }

    private void drawScrollBarAndFadingEdge(Canvas c, int offsetX, int offsetY) {
        int hostHeight = getHeight();
        tempRect.left = offsetX;
        tempRect.right = c.getWidth();
        tempRect.top = offsetY;
        // The top fade grows with the distance scrolled down: 0 at offset 0 and full
        // FADE_EDGE_WIDTH once the offset reaches -FADING_EDGE_TRANSIENT_DISTANCE.
        tempRect.bottom = offsetY + (int) (PluginLayout.FADE_EDGE_WIDTH *
                Math.min(1, -currentYOffset / GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE));
        fadeEdgeTop.setBounds(tempRect);
        fadeEdgeTop.draw(c);

        int hostWidth = getWidth();
        int bottom = offsetY + hostHeight;
        // The bottom fade likewise grows with the remaining distance to the maximum offset,
        // shrinking to 0 at the bottom end.
        tempRect.top = bottom - (int) (PluginLayout.FADE_EDGE_WIDTH *
                Math.min(1,
                ((currentYOffset - tmpMaximumYOffset) / GuiSettings.FADING_EDGE_TRANSIENT_DISTANCE
                )));
        tempRect.bottom = bottom;
        fadeEdgeBottom.setBounds(tempRect);
        fadeEdgeBottom.draw(c);

        if (scrollBarBackRect == null) {
            scrollBarBackRect = new Rect();
        }
        scrollBarBackRect.top = offsetY;
        scrollBarBackRect.bottom = offsetY + hostHeight;
        scrollBarBackRect.left =
                offsetX + hostWidth - PluginLayout.SCROLLBAR_WIDTH;
        scrollBarBackRect.right = offsetX + hostWidth;
        c.drawRect(scrollBarBackRect, scrollBarBackPaint);

        if (scrollBarThumbRect == null) {
            scrollBarThumbRect = new Rect();
        }
        // This equals height² divided by the total content height. Example: height 800 and max
        // -700 (content 1500) give 800/1.875 ≈ 427.
        float thumbHeight = hostHeight / (-tmpMaximumYOffset / (hostHeight) + 1f);
        // offset/max runs from 0 at the top to 1 at the bottom, scaled over the free track.
        // Example: offset -350 gives 0.5 × (800 - 427) ≈ 186.
        int scrollBarY = offsetY + (int)
                ((currentYOffset / tmpMaximumYOffset) * (hostHeight - thumbHeight));
        scrollBarThumbRect.top = scrollBarY;
        scrollBarThumbRect.bottom = (int) (scrollBarThumbRect.top + thumbHeight);
        scrollBarThumbRect.right = offsetX + hostWidth - 1;
        // The thumb is inset 1 px on each side within the track.
        scrollBarThumbRect.left = offsetX + hostWidth - PluginLayout.SCROLLBAR_WIDTH + 1;
        c.drawRect(scrollBarThumbRect, scrollBarThumbPaint);
    }

    /**
     * Releases drawables, background, pull-down content and all rows, then detaches and cleans the
     * host. host is nulled before host.cleanUp, so later postInvalidate and runInUiThread calls do
     * nothing, and getWidth and getHeight fall back to fixed values.
     */
    public void cleanUp() {
        fadeEdgeBottom = null;
        fadeEdgeTop = null;
        bottomShadow = null;
        contentShadow = null;
        if (background != null) {
            background.cleanUp();
        }
        background = null;
        emptyMessageBox = null;
        if (pullDownContent != null) {
            getPullDownContent().cleanUp();
            setPullDownContent(null);
        }
        if (pullDownBackground != null) {
            pullDownBackground.cleanUp();
            pullDownBackground = null;
        }
        synchronized (rows) {
            for (IDynamicListRow row : rows) {
                row.cleanUp();
            }
            rows.clear();
        }

        scrollBarBackPaint = null;

        IDynamicListHost hostCopy = host;
        if (hostCopy != null) {
            host = null;
            hostCopy.cleanUp();
        }
    }

    public void setEmptyMessage(String emptyMessage) {
        if (emptyMessageBox != null) {
            // null is stored as empty text; after cleanUp the call does nothing.
            emptyMessageBox.setText(emptyMessage == null ? "" : emptyMessage);
        }
    }

    public void setFadeColor(int nuFadeColor) {
        this.fadeColor = nuFadeColor;
        // The gradient runs from transparent to the fade color. The top edge uses BOTTOM_TOP, so
        // each fade is opaque at the list's outer edge.
        int[] colors = new int[]{
                Color.argb(0, Color.red(nuFadeColor), Color.green(nuFadeColor), Color
                        .blue(nuFadeColor)), fadeColor};
        fadeEdgeBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        fadeEdgeTop = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
    }

    public String getEmptyMessage() {
        return emptyMessageBox == null ? null : emptyMessageBox.getText();
    }

    public Paint getEmptyMessagePaint() {
        return emptyMessagePaint;
    }

    public void runInUiThread(Runnable r) {
        // The host is copied to a local so that a concurrent cleanUp, which nulls the field,
        // cannot cause a null dereference between the check and the call.
        IDynamicListHost hostCopy = host;
        if (hostCopy != null) {
            hostCopy.runInUiThread(r);
        }
    }

    public void postInvalidate() {
        IDynamicListHost hostCopy = host;
        if (hostCopy != null) {
            hostCopy.postInvalidate();
        }
    }

    public int getHeight() {
        // Returns fixed sizes once cleanUp has detached the host, so painting code never
        // dereferences a null host.
        return host == null ? 500 : host.getHeight();
    }

    public int getWidth() {
        return host == null ? 480 : host.getWidth();
    }

    public IDynamicListHost getHost() {
        return host;
    }

    public void invalidateMe(IDynamicListRow row) {
        // The row argument is not used; the whole list is redrawn.
        postInvalidate();
    }

    public void focusOnRow(int i) {
        // Selects and focuses the row without scrolling to it.
        setTrackBallSelectedIndex(i);
    }

    public void scrollImmediatlyToTop() {
        currentYOffset = 0;
        postInvalidate();
    }

    public void scrollToRow(IDynamicListRow row) {
        if (row != null) {
            int targetRowTop = getAbsoluteRowTop(row);
            // The target shows the row at the top, limited by the maximum offset so that rows near
            // the end do not leave empty space. Example: row top 1200 with max -700 gives -700. A
            // HyperbelInterpolator is used, which onDraw handles like a snap-back.
            float nuYOffset = Math.max(getCurrentMaximumOffset(), -targetRowTop);
            if (currentYOffset != nuYOffset) {
                long nanoTime = System.nanoTime();
                flingSpeedInterpolator =
                        new Interpolators.HyperbelInterpolator(
                                currentYOffset,
                                nuYOffset,
                                nanoTime,
                                nanoTime + 500000000L
                        );
            }
            postInvalidate();
        }
    }

    /**
     * Sums getHeight(false) over the rows before the given one instead of reading its topY. A row
     * that is not in the list yields the total height of all rows.
     */
    private int getAbsoluteRowTop(IDynamicListRow row) {
        int targetRowTop = 0;
        ArrayList<IDynamicListRow> rowsCopy = rows;
        for (int i = 0; i < rowsCopy.size(); i++) {
            IDynamicListRow itRow = rowsCopy.get(i);
            if (itRow == row) {
                break;
            }
            targetRowTop += itRow.getHeight(false);
        }
        return targetRowTop;
    }

    public int getRelativeRowTop(IDynamicListRow row) {
        // Converts the list position to view coordinates using the current scroll offset.
        return (int) (getAbsoluteRowTop(row) + currentYOffset);
    }

    public void setPullDownContent(AFrameRenderBlock pullDownContent) {
        this.pullDownContent = pullDownContent;
        if (pullDownContent != null) {
            pullDownContent.setInvalidatedListener(new IInvalidationListener() {
                @Override
                public void invalidated() {
                    postInvalidate();
                }
            });
        }
    }

    public AFrameRenderBlock getPullDownContent() {
        return pullDownContent;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    /**
     * When called, the list triggers an action when being scrolled too far down (= pulled) (inside
     * the list area) or up (outside the list area)
     */
    @Override
    public void setOverscrollListener(IOverscrollListener osListener) {
        // Setting null disables overscroll dispatch; the next dispatch then resets the state to
        // NONE.
        this.overScrollListener = osListener;
    }

    /**
     * Calculate the current overscroll value
     * @return int Negative value if scrolled over bottom
     *             Positive value if scrolled over top
     */
    protected int getOverScrollValue() {
        return getOverScrollValue((int) currentYOffset);
    }

    /**
     * Get the overscroll value for a new yOffset value
     * @return int Negative value if scrolled over bottom
     *             Positive value if scrolled over top
     */
    protected int getOverScrollValue(int nuYOffset) {
        // Example at the bottom: max -700 and nuYOffset -750 give 700 - 750 = -50. When the
        // content fits the view (max 0), any negative offset counts as overscroll by its full
        // value.
        if (nuYOffset > 0) {
            return nuYOffset;
        } else if (nuYOffset < 0) {
            int bottomYOverscrollValue = -getCurrentMaximumOffset() + nuYOffset;
            if (bottomYOverscrollValue < 0) {
                return bottomYOverscrollValue;
            }
        }
        return 0;
    }

    /**
     * Returns whether the list would be overscrolled at the given yOffset
     */
    private boolean isOverscrolling(int nuYOffset) {
        return getOverScrollValue(nuYOffset) != 0;
    }

    private enum OverscrollState {
        NONE, DISPATCHING, LOCAL
    }

    /**
     * Inserts a row under the lock, either at a given position or appended, and starts its topY at
     * the previous row's bottom until drawRows repositions it.
     */
    private class RowAddAgent implements Runnable {

        private final IDynamicListRow toAdd;
        private int position = -1;

        public RowAddAgent(IDynamicListRow toAdd) {
            this.toAdd = toAdd;
        }

        public RowAddAgent(IDynamicListRow toAdd, int pos) {
            this(toAdd);
            position = pos;
        }

        public void run() {
            if (toAdd != null) {
                synchronized (rows) {
                    toAdd.setContainerList(DynamicListView.this);
                    // -1 resolves to rows.size(), which appends. The resolved value is stored
                    // back, so rerunning this agent reuses it. A position outside 0..size makes
                    // ArrayList.add throw IndexOutOfBoundsException.
                    position = position == -1 ? rows.size() : position;
                    if (rows.size() < 1 || position < 1) {
                        toAdd.setTopY(0);
                    } else {
                        toAdd.setTopY(rows.get(position - 1).getBottomY());
                    }
                    rows.add(position, toAdd);
                }
                postInvalidate();
            }
        }
    }

    private class RowRemoveAgent implements Runnable {

        private final IDynamicListRow row;

        public RowRemoveAgent(IDynamicListRow eventRow) {
            this.row = eventRow;
        }

        /**
         * Removes the first matching row, then calls cleanUp on the given row whether or not it
         * was in the list. A null row throws NullPointerException at cleanUp.
         */
        public void run() {
            synchronized (rows) {
                rows.remove(row);
                row.cleanUp();
            }
            postInvalidate();
        }
    }

}
