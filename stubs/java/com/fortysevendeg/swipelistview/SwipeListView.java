package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the 47 Degrees android-swipelistview library's SwipeListView, which no Maven
 * repository serves; it has just the members the app's GroupsFragment calls.
 *
 * A ListView whose rows can be swiped aside: each row holds a back view with the id
 * "swipelist_backview" and, above it, a front view with the id "swipelist_frontview". The back
 * view is shown only while its row is open or being swiped. A horizontal swipe of more than a quarter of the row's
 * width moves the front view aside and shows the back view (the row is open); a shorter swipe
 * lets it slide back. The front view of an open row is moved by its width less the offset of
 * that side, so an offset of 0 or less moves it fully out of sight. A tap on a row is reported
 * to the listener as a tap on the front view (closed row) or on the back view (open row).
 */
public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_ACTION_REVEAL = 0;

    private static final long ANIMATION_TIME = 200L;

    private SwipeListViewListener swipeListViewListener;
    private float offsetLeft;
    private float offsetRight;
    private final int frontViewId;
    private final int backViewId;
    private final int touchSlop;
    private RowStateAdapter rowStateAdapter;

    /**
     * The open rows: position to true when opened to the right.
     */
    private final Map<Integer, Boolean> openedRows = new HashMap<Integer, Boolean>();

    // The touch being followed.
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View downFrontView;
    private boolean swiping;
    private float startTranslation;

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        frontViewId = getResources().getIdentifier("swipelist_frontview", "id", context.getPackageName());
        backViewId = getResources().getIdentifier("swipelist_backview", "id", context.getPackageName());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (swipeListViewListener == null) {
                    return;
                }
                if (openedRows.containsKey(position)) {
                    swipeListViewListener.onClickBackView(position);
                } else {
                    swipeListViewListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(SwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setOffsetRight(float offsetRight) {
        this.offsetRight = offsetRight;
    }

    /**
     * The rows of a new adapter all start closed. The adapter is wrapped so that every row it
     * builds gets the place of its front view; getAdapter still returns the adapter given here.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        openedRows.clear();
        rowStateAdapter = adapter == null ? null : new RowStateAdapter(adapter);
        super.setAdapter(rowStateAdapter);
    }

    @Override
    public ListAdapter getAdapter() {
        return rowStateAdapter == null ? null : rowStateAdapter.adapter;
    }

    /**
     * Dismisses the row at position. This stand-in removes no row: it closes the row at once,
     * without animation.
     */
    public void dismiss(int position) {
        closeRow(position, false);
    }

    /**
     * Opens the row at position, moving its front view to the left.
     */
    public void openAnimate(int position) {
        if (position < 0 || rowStateAdapter == null || position >= rowStateAdapter.getCount()) {
            return;
        }
        if (openedRows.containsKey(position)) {
            return;
        }
        openRow(position, false, true);
    }

    /**
     * Closes the row at position; a position that is not open is left as it is.
     */
    public void closeAnimate(int position) {
        closeRow(position, true);
    }

    /**
     * Closes every open row.
     */
    public void closeOpenedItems() {
        for (Integer position : new ArrayList<Integer>(openedRows.keySet())) {
            closeRow(position, true);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (followSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (followSwipe(ev)) {
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Follows one touch; returns true while it is a horizontal swipe of a row.
     */
    private boolean followSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                downPosition = pointToPosition((int) downX, (int) downY);
                downFrontView = frontViewAt(downPosition);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downFrontView == null) {
                    return false;
                }
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;
                if (!swiping) {
                    if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY) >= Math.abs(deltaX)) {
                        // The list scrolls; this touch moves no row.
                        downFrontView = null;
                        return false;
                    }
                    if (Math.abs(deltaX) <= touchSlop) {
                        return false;
                    }
                    if (swipeListViewListener != null
                            && swipeListViewListener.onChangeSwipeMode(downPosition) == SWIPE_MODE_NONE) {
                        downFrontView = null;
                        return false;
                    }
                    startSwipe(ev, deltaX);
                }
                float x = startTranslation + deltaX;
                downFrontView.setTranslationX(x);
                if (swipeListViewListener != null) {
                    swipeListViewListener.onMove(downPosition, x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) {
                    downFrontView = null;
                    return false;
                }
                swiping = false;
                finishSwipe(downPosition, downFrontView);
                downFrontView = null;
                return true;
            default:
                return swiping;
        }
    }

    private void startSwipe(MotionEvent ev, float deltaX) {
        swiping = true;
        downFrontView.animate().cancel();
        startTranslation = downFrontView.getTranslationX();
        showBackView(downFrontView, true);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The list's own handling of this touch (pressed row, tap) ends here.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        if (swipeListViewListener != null) {
            if (openedRows.containsKey(downPosition)) {
                swipeListViewListener.onStartClose(downPosition, openedRows.get(downPosition));
            } else {
                swipeListViewListener.onStartOpen(downPosition, SWIPE_ACTION_REVEAL, deltaX > 0);
            }
        }
    }

    /**
     * A row moved by more than a quarter of its width stays open on that side; any other row
     * closes.
     */
    private void finishSwipe(int position, View frontView) {
        float x = frontView.getTranslationX();
        boolean open = Math.abs(x) > frontView.getWidth() / 4f;
        boolean toRight = x > 0;
        Boolean openedToRight = openedRows.get(position);
        if (openedToRight != null && (!open || openedToRight != toRight)) {
            closeRow(position, true);
        }
        if (open && !openedRows.containsKey(position)) {
            openRow(position, toRight, true);
        } else {
            // Back to where it was.
            placeFrontView(position, true);
        }
    }

    private void openRow(int position, boolean toRight, boolean animate) {
        openedRows.put(position, toRight);
        placeFrontView(position, animate);
        if (swipeListViewListener != null) {
            swipeListViewListener.onOpened(position, toRight);
        }
    }

    private void closeRow(int position, boolean animate) {
        Boolean openedToRight = openedRows.remove(position);
        if (openedToRight == null) {
            return;
        }
        placeFrontView(position, animate);
        if (swipeListViewListener != null) {
            swipeListViewListener.onClosed(position, openedToRight);
        }
    }

    /**
     * Moves the front view of a shown row to the place its state gives. A row not on screen gets
     * its place when it is built.
     */
    private void placeFrontView(int position, boolean animate) {
        View frontView = frontViewAt(position);
        if (frontView == null) {
            return;
        }
        float x = frontViewPlace(position, frontView);
        showBackView(frontView, openedRows.containsKey(position));
        frontView.animate().cancel();
        if (animate) {
            frontView.animate().translationX(x).setDuration(ANIMATION_TIME);
        } else {
            frontView.setTranslationX(x);
        }
    }

    private float frontViewPlace(int position, View frontView) {
        Boolean toRight = openedRows.get(position);
        if (toRight == null) {
            return 0f;
        }
        int width = frontView.getWidth() > 0 ? frontView.getWidth() : getWidth();
        return toRight ? width - offsetRight : -(width - offsetLeft);
    }

    private void showBackView(View frontView, boolean shown) {
        View row = (View) frontView.getParent();
        View backView = row == null ? null : row.findViewById(backViewId);
        if (backView != null) {
            backView.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private View frontViewAt(int position) {
        if (position == INVALID_POSITION) {
            return null;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(frontViewId);
    }

    /**
     * Hands everything on to the app's adapter and places the front view of each row it builds.
     */
    private class RowStateAdapter implements ListAdapter {
        private final ListAdapter adapter;

        RowStateAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = adapter.getView(position, convertView, parent);
            View frontView = row.findViewById(frontViewId);
            if (frontView != null && !(swiping && frontView == downFrontView)) {
                frontView.animate().cancel();
                frontView.setTranslationX(frontViewPlace(position, frontView));
                showBackView(frontView, openedRows.containsKey(position));
            }
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
