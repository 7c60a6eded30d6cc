package com.fortysevendeg.swipelistview;

/**
 * Stand-in for the listener of the 47 Degrees android-swipelistview library, which no Maven
 * repository serves. It declares the callbacks that the app's GroupsFragment implements. The stand-in SwipeListView reports row taps, swipes, openings and closings; it has
 * no dismiss, choice mode or list-end events, so the methods marked "not reported" are never
 * called by it.
 */
public interface SwipeListViewListener {

    /**
     * The list's rows changed (not reported).
     */
    void onListChanged();

    /**
     * A closed row was tapped (its front view).
     */
    void onClickFrontView(int position);

    /**
     * A row is being dragged; x is how far its front view is moved.
     */
    void onMove(int position, float x);

    /**
     * Rows were dismissed (not reported).
     */
    void onDismiss(int[] reverseSortedPositions);

    /**
     * A row has been opened: its front view moved aside, to the right when toRight.
     */
    void onOpened(int position, boolean toRight);

    /**
     * Asked when a swipe starts on a row: SwipeListView.SWIPE_MODE_NONE keeps the row from being
     * swiped, any other answer lets it move.
     */
    int onChangeSwipeMode(int position);

    /**
     * An open row was tapped (its back view).
     */
    void onClickBackView(int position);

    /**
     * A choice mode started (not reported).
     */
    void onChoiceStarted();

    /**
     * A choice mode ended (not reported).
     */
    void onChoiceEnded();

    /**
     * An open row starts to be dragged back; right tells the side it was opened to.
     */
    void onStartClose(int position, boolean right);

    /**
     * A closed row starts to be dragged open; right tells the side it moves to.
     */
    void onStartOpen(int position, int action, boolean right);

    /**
     * A row has been closed; fromRight tells the side it had been opened to.
     */
    void onClosed(int position, boolean fromRight);

    /**
     * A row's choice changed (not reported).
     */
    void onChoiceChanged(int position, boolean selected);

    /**
     * The list reached its first row (not reported).
     */
    void onFirstListItem();

    /**
     * The list reached its last row (not reported).
     */
    void onLastListItem();
}
