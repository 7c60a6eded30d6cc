/*
 * Turns raw touch events into one swipe, in one of four directions, or one click per gesture and
 * reports it to a CardGestureListener. During ACTION_MOVE it compares each event with the one
 * before, so a swipe fires mid-gesture only when a single step covers 20 pixels or more. Otherwise
 * ACTION_UP measures the whole distance from ACTION_DOWN and reports a swipe, or a click when both
 * axes moved less than 20 pixels. The last vertical direction is kept in a static field.
 */
package com.obreno.ui.widget;

import android.view.MotionEvent;

public class SwipeGestureDetector {

    // For applying geometry to touch events
    private Float downX = 0f;
    private Float downY = 0f;
    private Float deltaX = 0f;
    private Float deltaY = 0f;
    private Float lastX = 0f;
    private Float lastY = 0f;
    private Boolean swiped = false;
    /**
     * Static, so all detectors share it; only vertical swipes change it, and it starts as UP.
     */
    private static SwipeDirection lastDirection = SwipeDirection.UP;
    // For board to notificate when cards swiped
    private final CardGestureListener listener;
    
    public enum SwipeDirection {
    	UP,
    	DOWN
    }

    public SwipeGestureDetector(CardGestureListener listener) {
        this.listener = listener;
    }

    public static SwipeDirection getLastDirection() {
    	return lastDirection;
    }
    
    protected boolean handleTouch(MotionEvent pEvent) {
        switch (pEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = pEvent.getX();
                downY = pEvent.getY();
                lastX = pEvent.getX();
                lastY = pEvent.getY();
                // Clearing swiped lets the new gesture report once.
                swiped = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {

                // Only one swipe per gesture
                if (!swiped) {
                    // Each value becomes previous minus current, so positive lastX means the
                    // finger moved left and positive lastY means it moved up.
                    lastX -= pEvent.getX();
                    lastY -= pEvent.getY();
                    deltaX = lastX;
                    deltaY = lastY;
                    if (deltaX < 0) deltaX *= -1;
                    if (deltaY < 0) deltaY *= -1;
                    // Make sure user hasn't barely moved.
                    if (deltaX < 20 && deltaY < 20) {
                    	// don't do anything, let ACTION_UP process input
                    } else {
                        // Horizontal wins only when strictly larger; equal distances count as
                        // vertical. A step from (100, 50) to (70, 45) gives lastX 30 and lastY 5,
                        // so onSwipeLeft fires.
                        if (deltaX > deltaY) {
                            if (lastX > 0) {
                                listener.onSwipeLeft();
                            } else {
                                listener.onSwipeRight();
                            }
                        } else {
                            if (lastY > 0) {
                                listener.onSwipeUp();
                                lastDirection = SwipeDirection.UP;
                            } else {
                                listener.onSwipeDown();
                                lastDirection = SwipeDirection.DOWN;
                            }
                        }
                        // Later moves and this gesture's ACTION_UP no longer detect anything.
                        swiped = true;
                    }
                }
                // Updated on every move, even after a swipe, so each step is measured from the
                // previous event.
                lastX = pEvent.getX();
                lastY = pEvent.getY();
                return true;
            }
            case MotionEvent.ACTION_UP: {

                // Reached only when no move step reached 20 pixels; the distance now runs from the
                // ACTION_DOWN point. A press at (100, 200) released at (105, 120) gives downX -5
                // and downY 80, so onSwipeUp fires.
                if (!swiped) {
                    downX -= pEvent.getX();
                    downY -= pEvent.getY();

                    deltaX = downX;
                    deltaY = downY;
                    if (deltaX < 0) deltaX *= -1;
                    if (deltaY < 0) deltaY *= -1;

                    // make sure user hasn't moved
                    if (deltaX < 20 && deltaY < 20) {
                        // minor display or click
                        listener.onClick();

                    } else {
                        if (deltaX > deltaY) {
                            if (downX > 0) {
                                listener.onSwipeLeft();
                            } else {
                                listener.onSwipeRight();
                            }
                        } else {
                            if (downY > 0) {
                                listener.onSwipeUp();
								lastDirection = SwipeDirection.UP;
                            } else {
                                listener.onSwipeDown();
                                lastDirection = SwipeDirection.DOWN;
                            }
                        }
                    }
                }
                return true;
            }
        }
        // Any other action, such as ACTION_CANCEL, is not consumed.
        return false;
    }
}
