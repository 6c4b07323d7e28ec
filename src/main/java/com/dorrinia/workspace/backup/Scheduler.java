package com.dorrinia.workspace.backup;

import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * A cron4j scheduler that remembers the ids of its scheduled tasks, so they can all be removed at once.
 */
public class Scheduler extends it.sauronsoftware.cron4j.Scheduler {

    private final List<String> ids = new ArrayList<>();

    @Override
    public synchronized String schedule(SchedulingPattern schedulingPattern, Task task) {
        String id = super.schedule(schedulingPattern, task);
        ids.add(id);
        return id;
    }

    /**
     * Removes every task scheduled through this scheduler. Running tasks are not stopped.
     */
    public synchronized void descheduleAll() {
        for (String id : ids) {
            deschedule(id);
        }
        ids.clear();
    }
}
