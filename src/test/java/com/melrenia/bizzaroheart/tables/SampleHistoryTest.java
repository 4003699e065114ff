/*
 * Tests SampleHistory through its fields: how samples fill the ring buffers, and what reset()
 * restores and what it keeps.
 */
package com.melrenia.bizzaroheart.tables;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SampleHistoryTest {
    @Test
    public void addStoresDoubledSamplesAndTheirDifferencesWrappingAtSize() {
        SampleHistory history = new SampleHistory();
        // Trace: add(3) stores 6 at slot 0, and its diff is 6 minus the still-zero last slot,
        // giving 6; add(5) then stores 10 with diff 10 - 6 = 4.
        history.add(3);
        history.add(5);
        assertEquals(6, history.scaled[0], 0);
        assertEquals(6, history.diffs[0], 0);
        assertEquals(10, history.scaled[1], 0);
        assertEquals(4, history.diffs[1], 0);

        // Setting the last slot to 7 and writeIndex to size forces a wrap: add(1) writes 2 to slot
        // 0 with diff 2 - 7 = -5, taken against the last slot.
        history.scaled[history.size - 1] = 7;
        history.writeIndex = history.size;
        history.add(1);
        assertEquals(2, history.scaled[0], 0);
        assertEquals(-5, history.diffs[0], 0);
    }

    @Test
    public void resetRestoresLevelsAndIndicesAndKeepsTheBuffers() {
        SampleHistory history = new SampleHistory();
        history.add(4);
        // minLevel and maxLevel are static, so these values reach every SampleHistory until
        // reset() runs.
        SampleHistory.minLevel = -1;
        SampleHistory.maxLevel = 1;
        history.smoothedA = history.smoothedB = history.ratio = history.threshold = history.factor = 9;
        history.minIndex = history.maxIndex = history.lowIndex = history.highIndex = 5;

        history.reset();

        assertEquals(Double.MIN_VALUE, SampleHistory.minLevel, 0);
        assertEquals(Double.MAX_VALUE, SampleHistory.maxLevel, 0);
        assertEquals(0, history.smoothedA, 0);
        assertEquals(0, history.smoothedB, 0);
        assertEquals(0.5, history.ratio, 0);
        assertEquals(107, history.threshold, 0);
        assertEquals(2, history.factor, 0);
        assertEquals(-1, history.minIndex);
        assertEquals(-1, history.maxIndex);
        assertEquals(-1, history.lowIndex);
        assertEquals(-1, history.highIndex);
        // The 8 from add(4) and writeIndex 1 survive reset().
        assertEquals(8, history.scaled[0], 0);
        assertEquals(1, history.writeIndex);
    }
}
