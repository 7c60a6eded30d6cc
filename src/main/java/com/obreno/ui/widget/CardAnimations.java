/*
 * Builds a two-stage card flip for a ViewAnimator: the shown child rotates out around its centre,
 * then the next child rotates in. AnimationDirection supplies the start and end angles of each
 * stage, createSwapAnimations turns them into an out/in pair of FlipAnimation sets, and
 * animateSwap installs the pair on the animator and advances it to the next child, wrapping to the
 * first after the last.
 */
package com.obreno.ui.widget;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.widget.ViewAnimator;

public class CardAnimations {

    /**
     * Each constant turns the out stage from 0 to plus or minus 90 degrees and the in stage from
     * the opposite 90 back to 0; LEFT_RIGHT, for example, goes out 0 to 90 and in -90 to 0.
     */
    public enum AnimationDirection {
        LEFT_RIGHT {
            public float getInFromDegrees() {
                return -90f;
            }

            public float getInToDegrees() {
                return 0f;
            }

            public float getOutFromDegrees() {
                return 0f;
            }

            public float getOutToDegrees() {
                return 90f;
            }

            // Direction is kept when the animator wraps around
            public AnimationDirection reversed() {
                return this;
            }
        },
        RIGHT_LEFT {
            public float getInFromDegrees() {
                return 90f;
            }

            public float getInToDegrees() {
                return 0f;
            }

            public float getOutFromDegrees() {
                return 0f;
            }

            public float getOutToDegrees() {
                return -90f;
            }

            // Direction is kept when the animator wraps around
            public AnimationDirection reversed() {
                return this;
            }
        };

        public abstract float getInFromDegrees();

        public abstract float getInToDegrees();

        public abstract float getOutFromDegrees();

        public abstract float getOutToDegrees();

        public abstract AnimationDirection reversed();
    }

    /**
     * Needs at least one child, since the next index is taken modulo the child count. With three
     * children and child 2 shown, nextIndex is (2+1)%3 = 0, the wrap-around case where reversed()
     * is consulted. Both animations are set before showNext so the animator uses them for this
     * change.
     */
    public static void animateSwap(final ViewAnimator viewAnimator, final AnimationDirection direction, final long duration, final float zDepth) {

        final View visibleView = viewAnimator.getCurrentView();
        final int displayedChild = viewAnimator.getDisplayedChild();

        final int nextIndex = (displayedChild + 1) % viewAnimator.getChildCount();
        final View otherView = viewAnimator.getChildAt(nextIndex);

        final Animation[] outInAnimationsSet = createSwapAnimations(visibleView, otherView, nextIndex < displayedChild ? direction.reversed() : direction, duration, null, zDepth);
        viewAnimator.setOutAnimation(outInAnimationsSet[0]);
        viewAnimator.setInAnimation(outInAnimationsSet[1]);

        viewAnimator.showNext();
    }

    /**
     * Returns the out animation at index 0 and the in animation at index 1, both pivoting at the
     * centre of fromView, so a 300 by 200 view turns around (150, 100). Because the in stage
     * starts after a delay equal to duration, a full swap lasts twice duration, and fillAfter
     * keeps each view at its final angle.
     */
    public static Animation[] createSwapAnimations(final View fromView, final View toView, final AnimationDirection direction, final long duration, final Interpolator interpolatorOrNull, final float zDepth) {
        final Animation[] animations = new Animation[2];

        final float centerX = fromView.getWidth() / 2.0f;
        final float centerY = fromView.getHeight() / 2.0f;

        // Animation one
        final FlipAnimation flipAnimation1 = new FlipAnimation(direction.getOutFromDegrees(), direction.getOutToDegrees(), centerX, centerY, zDepth, FlipAnimation.Mode.SCALE_DOWN);
        flipAnimation1.setDuration(duration);
        flipAnimation1.setFillAfter(true);
        // A null interpolator gives each stage its own AccelerateInterpolator.
        flipAnimation1.setInterpolator(interpolatorOrNull == null ? new AccelerateInterpolator() : interpolatorOrNull);

        final AnimationSet animationSet1 = new AnimationSet(true);
        animationSet1.addAnimation(flipAnimation1);
        animations[0] = animationSet1;

        // Animation two
        final FlipAnimation flipAnimation2 = new FlipAnimation(direction.getInFromDegrees(), direction.getInToDegrees(), centerX, centerY, zDepth, FlipAnimation.Mode.SCALE_UP);
        flipAnimation2.setDuration(duration);
        flipAnimation2.setFillAfter(true);
        flipAnimation2.setInterpolator(interpolatorOrNull == null ? new AccelerateInterpolator() : interpolatorOrNull);
        // The in stage begins exactly when the out stage ends.
        flipAnimation2.setStartOffset(duration);

        final AnimationSet animationSet2 = new AnimationSet(true);
        animationSet2.addAnimation(flipAnimation2);
        animations[1] = animationSet2;

        return animations;
    }

}
