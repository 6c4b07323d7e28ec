/*
 * Drives one Status object through a counted run, checking its percentage and JSON fields after
 * each step, then after finish, failure and reset.
 */
package com.dorrinia.workspace.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest {

    @Test
    public void countedProgressAndEndStates() throws Exception {
        Status status = new Status();
        assertEquals("IDLE", status.toJSON().getString("state"));
        status.reset();
        status.addQuantity(200);
        status.increment(50);
        // 50 of the 200 added units gives 25 percent.
        assertEquals(25.0, status.getPercentage(), 0.001);
        status.increment();
        status.increment(49);
        // 50 + 1 + 49 = 100 of 200 gives 50 percent.
        assertEquals(50.0, status.getPercentage(), 0.001);
        status.finish();
        assertEquals(100.0, status.toJSON().getDouble("progress"), 0.001);
        status.failed();
        assertEquals("FAILED", status.toJSON().getString("state"));
        status.reset();
        assertEquals(0.0, status.getPercentage(), 0.001);
    }
}
