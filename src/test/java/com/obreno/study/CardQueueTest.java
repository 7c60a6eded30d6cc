/*
 * Tests PairedSlots as a ring of cards with a current position, without an Android runtime. queue
 * builds a ring in add order, and walk records the cards met in one direction and then moves back
 * the same number of steps, leaving the current card unchanged. assertRing walks forward and
 * backward from the current card and requires both walks to visit the ring in the same order. The
 * tests cover removing cards down to an empty queue, inserting before the current card, adding
 * after a removed tail, and isPaired marking a completed round.
 */
package com.obreno.study;

import com.obreno.utils.PairedSlots;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card queue that CardActivity walks (PairedSlots on CircularList); no Android needed. */
public class CardQueueTest {

    private static PairedSlots<String> queue(String... cards) {
        PairedSlots<String> queue = new PairedSlots<String>();
        for (String card : cards) {
            queue.add(card);
        }
        return queue;
    }

    /** The cards met by n moves one way, the current one first; then the same moves back. */
    private static List<String> walk(PairedSlots<String> queue, int n, boolean forward) {
        // The current card is listed first, so n moves give n+1 cards; on the ring a,b,c,d,
        // walking 4 forward from a gives a,b,c,d,a.
        List<String> cards = new ArrayList<String>(Arrays.asList(queue.getCurrent()));
        for (int i = 0; i < n; i++) {
            if (forward) queue.moveToNext(); else queue.moveToPrevious();
            cards.add(queue.getCurrent());
        }
        // Undoing the moves restores the current card, so the second walk in assertRing starts
        // from the same place as the first.
        for (int i = 0; i < n; i++) {
            if (forward) queue.moveToPrevious(); else queue.moveToNext();
        }
        return cards;
    }

    private static void assertRing(PairedSlots<String> queue, String... forward) {
        assertEquals(Arrays.asList(forward), walk(queue, forward.length - 1, true));
        // On a,b,c,d the backward walk from a gives a,d,c,b,a, and reversing it gives a,b,c,d,a,
        // which matches the forward walk.
        List<String> backward = walk(queue, forward.length - 1, false);
        Collections.reverse(backward);
        assertEquals(Arrays.asList(forward), backward);
    }

    @Test
    public void bothWaysMeetEveryCardOnceAndRemovalKeepsTheRingWhole() {
        PairedSlots<String> queue = queue("a", "b", "c", "d");
        assertRing(queue, "a", "b", "c", "d", "a");
        queue.removeCurrent();
        queue.add("e");
        // After a is removed, d is current and e is added right after it, before b.
        assertRing(queue, "d", "e", "b", "c", "d");
        for (int i = 0; i < 4; i++) {
            queue.removeCurrent();
        }
        assertTrue(queue.isEmpty());
        assertNull(queue.getCurrent());
    }

    @Test
    public void aCardInsertedBeforeTheCurrentOneOrAddedAfterARemovedLastOneKeepsItsPlace() {
        PairedSlots<String> queue = queue("a", "b", "c");
        queue.insertBeforeCurrent("x");
        queue.add("d");
        assertRing(queue, "x", "a", "b", "c", "d", "x");
        queue.moveToTail();
        queue.removeCurrent();
        queue.add("e");
        // The tail c becomes current after the removal, and e is added right after it, ahead of x.
        assertRing(queue, "c", "e", "x", "a", "b", "c");
        queue.insertBeforeCurrent("y");
        assertRing(queue, "y", "c", "e", "x", "a", "b", "y");
    }

    @Test
    public void aRoundIsCompleteWhenTheMovesComeBackToTheFirstCard() {
        for (boolean backFirst : new boolean[]{false, true}) {
            PairedSlots<String> queue = queue("a", "b", "c");
            if (backFirst) queue.moveToPrevious();
            queue.moveToNext();
            queue.moveToNext();
            // On three cards isPaired is false after two forward moves and true after the third,
            // including when one backward move came first.
            assertFalse(queue.isPaired());
            queue.moveToNext();
            assertTrue(queue.isPaired());
        }
    }
}
