package com.obreno.ui.widget;

/**
 * Receives the one gesture SwipeGestureDetector recognises per touch: a vertical swipe moves to
 * the next or previous card, a horizontal swipe flips the card, and a touch that moved less than
 * 20 px is a tap.
 */
public interface CardGestureListener {
    void onSwipeUp();

    void onSwipeDown();

    void onSwipeLeft();

    void onSwipeRight();

    void onClick();
}
