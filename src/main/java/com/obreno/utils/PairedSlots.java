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
}
