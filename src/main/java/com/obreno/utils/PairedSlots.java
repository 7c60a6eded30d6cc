package com.obreno.utils;

/**
 * first follows backward moves and last follows forward moves.
 */
public class PairedSlots<T> extends CircularList<T> {

    private Node first;
    private Node last;
    /**
     * Set when the card a pass started on is removed: the card left current has not been shown,
     * so the pass starts again on the card that the next move reaches.
     */
    private boolean restart;

    @Override
    public void moveToPrevious() {
        super.moveToPrevious();
        first = getCurrentNode();
        if (last == null) last = first.next;
        if (restart) startPass();
    }

    @Override
    public void moveToNext() {
        super.moveToNext();
        last = getCurrentNode();
        if (first == null) first = last.previous;
        if (restart) startPass();
    }

    @Override
    public void removeCurrent() {
        Node removed = getCurrentNode();
        super.removeCurrent();
        if (first == null || first == removed) restart = true;
    }

    private void startPass() {
        first = null;
        last = null;
        restart = false;
    }

    public boolean isPaired() {
        // True once both ends have reached the same node.
        return first != null && first == last;
    }

    /**
     * Replaces the value of the current node, which is the one that was handed out for editing.
     */
    public void update(T value) {
        if (getCurrentNode() != null)
            getCurrentNode().value = value;
    }
}
