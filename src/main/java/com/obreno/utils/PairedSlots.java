package com.obreno.utils;

/**
 * first follows backward moves and last follows forward moves.
 */
public class PairedSlots<T> extends CircularList<T> {

    private Node first;
    private Node last;

    @Override
    public void moveToPrevious() {
        super.moveToPrevious();
        first = getCurrentNode();
        if (last == null) last = first.next;
    }

    @Override
    public void moveToNext() {
        super.moveToNext();
        last = getCurrentNode();
        if (first == null) first = last.previous;
    }

    public boolean isPaired() {
        // True once both ends have reached the same node.
        return first != null && first == last;
    }

    /**
     * The current value, or null when the list is empty. Nothing moves.
     */
    public T peekCurrent() {
        return getCurrent();
    }

    /**
     * True once the moves in both directions together have gone all the way round.
     */
    public boolean isRoundComplete() {
        return isPaired();
    }

    public void moveForward() {
        moveToNext();
    }

    public void moveBackward() {
        moveToPrevious();
    }

    /**
     * Replaces the value of the current node, which is the one that was handed out for editing.
     */
    public void update(T value) {
        if (getCurrentNode() != null)
            getCurrentNode().value = value;
    }

    /**
     * Makes the value added last the current one.
     */
    public void rearrange() {
        moveToTail();
    }
}
