package com.dorrinia.workspace.backup;

import it.sauronsoftware.cron4j.Task;

/**
 * cron4j allows a task to be stopped only when canBeStopped returns true.
 */
public abstract class StopableTask extends Task {
    /** Can be stopped in any moment */
    @Override
    public boolean canBeStopped() {
        return true;
    }
}
