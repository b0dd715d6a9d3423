/*
 * A row whose shown height is a fraction of its full height that animates: it grows from 0 when
 * the row is first measured (after an optional postponement), shrinks to 0 on removeYourself,
 * after which the row removes itself from its list, and grows back on abortRemoving.
 * shortcutAnimation jumps to the end of the running animation.
 */
package com.valtevo.me.client_modules.android.widgets;

import android.graphics.Canvas;

public abstract class AAnimatedRow extends ADynamicListRow {

    private static final long ANIMATION_TIME = 300000000L;

    private float shownFraction = 0f;
    private float targetFraction = 1f;
    private Interpolators.Interpolator fractionInterpolator;
    private long postponement = 0;
    private boolean removing = false;
    private boolean removalRequested = false;

    @Override
    public int getHeight(boolean animated) {
        if (!animated) {
            return getContentHeight();
        }
        updateAnimation();
        return (int) (shownFraction * getContentHeight());
    }

    @Override
    public boolean paint(Canvas c, int x, int y, int width, boolean flinging, boolean selected) {
        boolean animating = fractionInterpolator != null;
        return super.paint(c, x, y, width, flinging, selected) | animating;
    }

    /**
     * Delays the start of the next animation, e.g. for cascading inserts.
     */
    public void postponeAnimation(long nanos) {
        postponement = nanos;
    }

    public void shortcutAnimation() {
        fractionInterpolator = null;
        shownFraction = targetFraction;
        postponement = 0;
        checkRemoval();
    }

    public void removeYourself() {
        removing = true;
        animateTo(0f);
    }

    public void abortRemoving() {
        if (removing) {
            removing = false;
            animateTo(1f);
        }
    }

    /**
     * Starts animating the shown height towards the given fraction of the full height.
     */
    protected void animateTo(float fraction) {
        targetFraction = fraction;
        fractionInterpolator = null;
        postInvalidate();
    }

    /**
     * Shows the given fraction of the full height at once.
     */
    protected void jumpTo(float fraction) {
        targetFraction = fraction;
        shortcutAnimation();
        postInvalidate();
    }

    private void updateAnimation() {
        long now = System.nanoTime();
        if (fractionInterpolator == null && shownFraction != targetFraction) {
            long start = now + postponement;
            postponement = 0;
            fractionInterpolator = new Interpolators.PowerInterpolator(2, shownFraction,
                    targetFraction, start, start + ANIMATION_TIME);
        }
        Interpolators.Interpolator interpolator = fractionInterpolator;
        if (interpolator != null) {
            shownFraction = interpolator.getValue(now);
            if (now >= interpolator.getEndX()) {
                fractionInterpolator = null;
                checkRemoval();
            }
        }
    }

    private void checkRemoval() {
        if (removing && shownFraction == 0f && !removalRequested && containerList != null) {
            removalRequested = true;
            containerList.removeRow(this);
        }
    }
}
