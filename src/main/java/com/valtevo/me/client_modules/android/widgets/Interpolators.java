/*
 * Time-based curves for the hand-painted animations. Each interpolator runs from startY at
 * startX to endY at endX, with x in System.nanoTime units; getValue clamps to startY before and to
 * endY after that span and follows the subclass's curve in between.
 */
package com.valtevo.me.client_modules.android.widgets;

public class Interpolators {

    private Interpolators() {
    }

    public abstract static class Interpolator {
        protected final float startY;
        protected final float endY;
        protected final long startX;
        protected final long endX;

        protected Interpolator(float startY, float endY, long startX, long endX) {
            this.startY = startY;
            this.endY = endY;
            this.startX = startX;
            this.endX = endX;
        }

        public float getValue(long x) {
            if (x <= startX) {
                return startY;
            }
            if (x >= endX) {
                return endY;
            }
            float t = (float) ((double) (x - startX) / (double) (endX - startX));
            return startY + (endY - startY) * curve(t);
        }

        /**
         * Maps the elapsed fraction t (0..1) to the covered fraction of the way (0 at 0, 1 at 1).
         */
        protected abstract float curve(float t);

        public long getStartX() {
            return startX;
        }

        public long getEndX() {
            return endX;
        }

        public float getEndY() {
            return endY;
        }
    }

    /**
     * Decelerating hyperbola through (0, 0) and (1, 1): fast at the start, five times slower than
     * linear at the end. Used for snapping and flipping.
     */
    public static class HyperbelInterpolator extends Interpolator {
        private static final float K = 0.2f;

        public HyperbelInterpolator(float startY, float endY, long startX, long endX) {
            super(startY, endY, startX, endX);
        }

        @Override
        protected float curve(float t) {
            return (1f + K) * t / (t + K);
        }
    }

    /**
     * Ease-out power curve: 1 - (1 - t)^power.
     */
    public static class PowerInterpolator extends Interpolator {
        private final int power;

        public PowerInterpolator(int power, float startY, float endY, long startX, long endX) {
            super(startY, endY, startX, endX);
            this.power = power;
        }

        @Override
        protected float curve(float t) {
            return 1f - (float) Math.pow(1f - t, power);
        }
    }

    /**
     * A fling: starts at startY with startSpeed (units per nanosecond), and the speed falls
     * linearly to 0 at endX, so the whole way is startSpeed * (endX - startX) / 2.
     */
    public static class AttenuationInterpolator extends Interpolator {

        public AttenuationInterpolator(float startY, long startX, long endX, double startSpeed) {
            super(startY, (float) (startY + startSpeed * (endX - startX) / 2d), startX, endX);
        }

        @Override
        protected float curve(float t) {
            return t * (2f - t);
        }
    }
}
