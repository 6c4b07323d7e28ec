/*
 * Checks how ServerStatus keeps track of web sessions. Sessions added and removed by id come back
 * from getWebSessions ordered by start time, in a list the caller may change without affecting the
 * status. A session's comparators sort by user name, remote address or start time, in either
 * direction. A column outside those is refused with IllegalArgumentException.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ServerStatusTest {

    /**
     * Joins the user names in list order with single spaces, so a whole ordering can be compared
     * as one string.
     */
    private static String names(List<ServerStatus.WebSession> sessions) {
        StringBuilder sb = new StringBuilder();
        for (ServerStatus.WebSession s : sessions) {
            sb.append(s.getUserName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void sessionsAreListedOldestFirstAndSortByColumn() throws Exception {
        ServerStatus status = new ServerStatus();
        status.addWebSession(new ServerStatus.WebSession("1", "bob", "127.0.0.2", new Date(3000)));
        status.addWebSession(new ServerStatus.WebSession("2", "Álvaro", "127.0.0.3", new Date(1000)));
        status.addWebSession(new ServerStatus.WebSession("3", "carol", "127.0.0.1", new Date(2000)));
        status.addWebSession(new ServerStatus.WebSession("4", "dave", "127.0.0.4", new Date(4000)));
        // Session 4 is removed by id before listing, so only three sessions remain.
        status.removeWebSession("4");

        List<ServerStatus.WebSession> list = status.getWebSessions();
        // Start times 1000, 2000 and 3000 put Álvaro, carol and bob first to last, whatever order
        // they were added in.
        assertEquals("Álvaro carol bob", names(list));
        // Clearing the returned list must leave all three sessions in the status.
        list.clear();
        assertEquals(3, status.getWebSessions().size());

        list = status.getWebSessions();
        ServerStatus.WebSession any = list.get(0);
        // Direction 1 ascends, and with the en locale the accented Álvaro sorts before bob.
        Collections.sort(list, any.getComparator("userName", 1, "en"));
        assertEquals("Álvaro bob carol", names(list));
        // The addresses end in .1, .2 and .3, which gives carol, bob, Álvaro.
        Collections.sort(list, any.getComparator("remoteAddress", 1, "en"));
        assertEquals("carol bob Álvaro", names(list));
        // Direction -1 descends through 3000, 2000, 1000; the locale is null for this non-text
        // column.
        Collections.sort(list, any.getComparator("startTime", -1, null));
        assertEquals("bob carol Álvaro", names(list));
        // toJSON gives startTime as epoch milliseconds.
        assertEquals(3000L, list.get(0).toJSON().getLong("startTime"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownColumnIsRefused() {
        new ServerStatus.WebSession("1", "bob", "127.0.0.1").getComparator("password", 1, "en");
    }
}
