/*
 * A ViewGroup with one payload view that rolls open and shut by animating its own height, or its
 * width when expandVertically is false, between the current size and either 0 or the payload's
 * measured size. appear, hide and hideImmediately may be called from any thread; off the UI thread
 * they post runnables and do the work there. Starting an animation stores a PowerInterpolator that
 * runs from the current size to the target, between now and now plus the duration in
 * System.nanoTime units. onMeasure samples it for the measured size and calls triggerAnimation,
 * which posts animationTrigger. That runnable requests a new layout, so measuring and posting
 * repeat each frame until the interpolator's end time has passed. appear waits for the first
 * layout before it starts.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * A layout which handles appearing/hiding with an animation.
 * The content view is set via {@link #setContentView(View)}.
 */
public class HideRow extends ViewGroup {

    /**
     * How long to spend on a single animation by default, in nanoseconds.
     */
    private static final long DEFAULT_APPEAR_DURATION = 600 * 1000 * 1000;

    /**
     * I am hidden.
     */
    private static final byte STATE_HIDDEN = 0x01;

    /**
     * I am normal.
     */
    private static final byte STATE_NORMAL = 0x02;

    /**
     * My current state.
     */
    private byte state = STATE_HIDDEN;

    /**
     * The interpolator handling my current height.
     */
    private Interpolators.Interpolator heightInterpolator;

    /**
     * The height which needs to be displayed at this moment.
     */
    private int currentHeight = 0;

    /**
     * The width.
     */
    private int currentWidth = 0;

    /**
     * Defines if this row will expand vertically.
     */
    private boolean expandVertically;

    /**
     * How long the appear animation takes, in nanoseconds.
     */
    private long appearDuration = DEFAULT_APPEAR_DURATION;

    /**
     * How much time shall be spent hiding.
     */
    private long hideDuration = DEFAULT_APPEAR_DURATION;

    /**
     * The listener which is notified on each frame while animating.
     */
    private IAnimationStepListener animationStepListener;

    /**
     * The view which is displayed.
     */
    private View payLoadView;

    /**
     * The handler used for animation.
     */
    private Handler handler;

    /**
     * Set by every onLayout; until then doAppear keeps postponing itself, because the row's width
     * and height are not yet known.
     */
    private boolean wasLayouted = false;

    /**
     * Creates a new HideRow and initializes the content view.
     *
     * @param context The context.
     */
    public HideRow(Context context) {
        // By default the row animates its height and fills the width.
        this(context, true);
    }

    /**
     * @param context The context.
     * @param vertically If you set this parameter to false,
     *                     the row starts with a width of {@code 0px} and expands horizontally.
     *                     You may use this as a dummy for a number of elements, not as a hideable
     *                     row for exactly one element.
     */
    public HideRow(Context context, boolean vertically) {
        super(context);
        this.expandVertically = vertically;
        setPadding(0, 0, 0, 0);
        // ViewGroups skip drawing by default; clearing that flag lets the invalidate calls lead to
        // draws.
        setWillNotDraw(false);
        // Created on the constructing thread's looper; every animation frame is posted to it.
        handler = new Handler();
    }

    /**
     * Changes the payload content of this object.
     *
     * @param nuPayLoad The content. May not be null.
     */
    public void setContentView(View nuPayLoad) {
        // Replaces any previous payload. The new payload starts INVISIBLE, so it takes part in
        // measuring but is not shown until doAppear makes it visible.
        removeAllViews();
        payLoadView = nuPayLoad;
        payLoadView.setPadding(0, 0, 0, 0);
        payLoadView.setVisibility(View.INVISIBLE);
        if (expandVertically) {
            // When animating height the payload fills the width and wraps its height; otherwise it
            // wraps its width and fills the height.
            addView(nuPayLoad, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        } else {
            addView(nuPayLoad, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (payLoadView != null) {
            if (expandVertically) {
                // The payload takes the row's own coordinates, from 0,0. In height mode it is laid
                // out at its full measured height, even while the row itself is shorter.
                payLoadView.layout(0, 0, r - l, 0 + payLoadView.getMeasuredHeight());
            } else {
                payLoadView.layout(0, 0, payLoadView.getMeasuredWidth(), b - t);
            }
        }

        wasLayouted = true;
        // Each layout pass continues a running animation, which keeps the frame loop going.
        triggerAnimation();
    }

    /**
     * Runnable which hides the row immediately.
     */
    private Runnable immediateHider = new Runnable() {

        @Override
        public void run() {
            doHideImmediately();
        }
    };

    /**
     * Execute this method to make the object hide immediately.
     * The method is thread-safe, i.e. may be called from any thread.
     */
    public void hideImmediately() {
        // Posting through the view makes the work run on the UI thread, because the row's state
        // and views are only changed there.
        if (!inUiThread()) {
            post(immediateHider);
        } else {
            doHideImmediately();
        }
    }

    /**
     * Hides the field immediately, without animation.
     */
    private void doHideImmediately() {
        // A no-op when already hidden. Dropping the interpolator stops any appear in progress, so
        // onMeasure keeps the zero size.
        if (state != STATE_HIDDEN) {
            state = STATE_HIDDEN;
            if (payLoadView != null) {
                payLoadView.setVisibility(View.GONE);
            }
            heightInterpolator = null;
            if (expandVertically) {
                currentHeight = 0;
            } else {
                currentWidth = 0;
            }

            // One layout pass applies the zero size; no further frames follow because the
            // interpolator is null.
            handler.post(animationTrigger);
        }
    }

    /**
     * Runnable which starts the hide animation.
     */
    private Runnable hider = new Runnable() {

        @Override
        public void run() {
            doHide();
        }
    };



    /**
     * Starts the animated hide; like appear, it may be called from any thread.
     */
    public void hide() {
        if (!inUiThread()) {
            post(hider);
        } else {
            doHide();
        }
    }

    /**
     * Executes the animation phase for hiding.
     */
    private void doHide() {
        if (state != STATE_HIDDEN) {
            state = STATE_HIDDEN;
            long time = System.nanoTime();

            // The start is the size on screen now, so a hide that interrupts an appear shrinks
            // from where it is: a row at 30 px mid-appear goes from 30 to 0 over hideDuration.
            int polValue = getCurrentSize();

            heightInterpolator = new Interpolators.PowerInterpolator(2, polValue, 0, time, time + getHideDuration());

            triggerAnimation();
        }
    }

    /**
     * Returns the currently displayed size in the animated dimension, which is the start value for
     * every new interpolation.
     */
    private int getCurrentSize() {

        int polValue;
        if (expandVertically) {
            polValue = currentHeight;
        } else {
            polValue = currentWidth;
        }
        return polValue;
    }

    /**
     * This is a runnable which will appear the HideRow.
     */
    private Runnable appearer = new Runnable() {

        @Override
        public void run() {
            doAppear();
        }
    };


    /**
     * Makes the row appear. May be called from any thread.
     */
    public void appear() {
        if (!inUiThread()) {
            post(appearer);
        } else {
            doAppear();
        }
    }

    /**
     * Executes the appear animation.
     */
    protected void doAppear() {
        // A no-op when the row is already shown.
        if (state != STATE_NORMAL) {
            if (!wasLayouted) {
                // Tries again every 5 ms until the first layout has happened.
                postDelayed(appearer, 5);
            } else {
                setVisibility(View.VISIBLE);
                if (payLoadView != null) {
                    int targetWidth = getWidth();

                    int targetHeight = getHeight();
                    int widthSpec, heightSpec;

                    // The fixed dimension is capped at the row's size (AT_MOST) and the animated
                    // one is UNSPECIFIED, so the payload reports its natural size rather than the
                    // current, possibly zero, size.
                    if (expandVertically) {
                        widthSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.AT_MOST);
                        heightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.UNSPECIFIED);
                    } else {
                        widthSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.UNSPECIFIED);
                        heightSpec = MeasureSpec.makeMeasureSpec(targetHeight, MeasureSpec.AT_MOST);
                    }

                    payLoadView.measure(widthSpec, heightSpec);
                }
                state = STATE_NORMAL;
                if (payLoadView != null) {
                    payLoadView.setVisibility(View.VISIBLE);
                }

                long time = System.nanoTime();
                int polValue = getCurrentSize();
                // Without a payload the target stays 0, so the row then animates to zero size.
                int targetSize = 0;
                if (payLoadView != null) {
                    if (expandVertically) {
                        targetSize = payLoadView.getMeasuredHeight();
                    } else {
                        targetSize = payLoadView.getMeasuredWidth();
                    }
                }

                // For example, from 0 to a measured 120 px over the default 600,000,000 ns, which
                // is 0.6 s.
                heightInterpolator = new Interpolators.PowerInterpolator(2,
                        polValue, targetSize, time, time + getAppearDuration());

                triggerAnimation();
            }
        }
    }

    private boolean inUiThread() {
        // The UI thread is recognised as the main looper's thread by comparing thread ids.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    /**
     * Informs the handler that the effect of the current animation step has
     * to be drawn. Also calls out {@link IAnimationStepListener} if available.
     */
    private void triggerAnimation() {
        // Does nothing while idle. The frame is posted before the end check, so one more layout
        // follows the last interpolated step.
        if (heightInterpolator != null && handler != null) {
            handler.post(animationTrigger);

            if (System.nanoTime() > heightInterpolator.getEndX()) {
                heightInterpolator = null;
                // Once a hide has finished the payload becomes GONE, so it no longer takes part in
                // layout.
                if (state == STATE_HIDDEN && payLoadView != null) {
                    payLoadView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * This is a runnable which will trigger the next animation step.
     */
    private Runnable animationTrigger = new Runnable() {

        @Override
        public void run() {
            // forceLayout together with requestLayout makes onMeasure run again even if the
            // measure specs are unchanged, and the parent is asked too because the row's size
            // changes.
            forceLayout();
            requestLayout();
            invalidate();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestLayout();
            }
            // The listener is read once into a local, so a concurrent change to null between the
            // check and the call cannot break the call.
            IAnimationStepListener listener = animationStepListener;
            if (listener != null) {
                listener.onAnimationStep(HideRow.this);
            }
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (payLoadView != null) {
            if (expandVertically) {
                // The animated dimension is measured UNSPECIFIED, using the parent's size only as
                // a hint, so the payload's natural size can grow beyond the row's current size.
                int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED );
                payLoadView.measure(widthMeasureSpec, heightSpec);
            } else {
                int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
                payLoadView.measure(widthSpec, heightMeasureSpec);
            }
        }

        // If the payload's natural size changes during an appear animation, a new animation starts
        // from the current size to the new size with the full appear duration.
        if ((state == STATE_NORMAL) && (heightInterpolator != null) && (payLoadView != null) && doesTargetSizeDifferFromActualSize()) {
            long time = System.nanoTime();
            int measuredSize;
            if (expandVertically) {
                measuredSize = payLoadView.getMeasuredHeight();
            } else {
                measuredSize = payLoadView.getMeasuredWidth();
            }

            heightInterpolator = new Interpolators.PowerInterpolator(2, getCurrentSize(), measuredSize, time, time + getAppearDuration());
        }

        // Between animations the last sampled size is kept.
        if (heightInterpolator != null) {
            if (expandVertically) {
                currentHeight = (int) heightInterpolator.getValue(System.nanoTime());
            } else {
                currentWidth = (int) heightInterpolator.getValue(System.nanoTime());
            }
        }

        // The dimension that is not animated always takes the size given by the parent's spec.
        if (expandVertically) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), currentHeight);
        } else {
            setMeasuredDimension(currentWidth, MeasureSpec.getSize(heightMeasureSpec));
        }
        // Keeps the frame loop going while an interpolator exists.
        triggerAnimation();
    }

    private boolean doesTargetSizeDifferFromActualSize() {
        boolean differs;
        if (expandVertically) {
            differs = heightInterpolator.getEndY() != payLoadView.getMeasuredHeight();
        } else {
            differs = heightInterpolator.getEndY() != payLoadView.getMeasuredWidth();
        }
        return differs;
    }

    /**
     * Sets the {@link IAnimationStepListener} to receive events from animation process.
     *
     * @param animationStepListener The new listener.
     */
    public void setAnimationStepListener(IAnimationStepListener animationStepListener) {
        this.animationStepListener = animationStepListener;
    }

    /**
     * Returns the current {@link IAnimationStepListener} object.
     *
     * @return The listener, or null if the user had not specified one.
     */
    public IAnimationStepListener getAnimationStepListener() {
        return animationStepListener;
    }

    /**
     * Returns whether this row is currently hidden.
     *
     * @return <code>true</code>, if the view is hidden (where hidden means
     *         that the row is "rolled up", i.e. has a height
     *         or width of {@code 0px}), <code>false</code> if it is visible.
     */
    public boolean isHidden() {
         // Becomes true as soon as a hide starts, while the roll-up may still be running.
         return state == STATE_HIDDEN;
    }

    /**
     * Returns the duration of the "appear" animation.
     *
     * @return Length of the animation, in nanoseconds.
     */
    public long getAppearDuration() {
        return appearDuration;
    }

    /**
     * Sets the duration of the "appear" animation.
     *
     * @param appearDuration New length of the animation, in nanoseconds.
     */
    public void setAppearDuration(long appearDuration) {
        // Only affects animations started later; a running one keeps its end time.
        this.appearDuration = appearDuration;
    }

    /**
     * Returns the duration of the "hide" animation.
     *
     * @return Length of the animation, in nanoseconds.
     */
    public long getHideDuration() {
        return hideDuration;
    }

    /**
     * Sets the duration of the "hide" animation.
     *
     * @param hideDuration New length of the animation, in nanoseconds.
     */
    public void setHideDuration(long hideDuration) {
        this.hideDuration = hideDuration;
    }

    /**
     * Interface for receiving feedback while animation is in progress.
     */
    public static interface IAnimationStepListener {

        /**
         * This method is always called when a new frame of an animation
         * has been finished.
         *
         * @param origin The {@link HideRow} which called the listener.
         */
        void onAnimationStep(HideRow origin);
    }
}
