package com.dorrinia.workspace.backup;

import java.time.DayOfWeek;

/**
 * One scheduled backup: its type, the day of the week and the time of day, and whether it is enabled.
 */
public class BackupSchedule {

    private final BackupType type;
    private final DayOfWeek day;
    private final int time;
    private final boolean enabled;

    /**
     * @param time seconds since midnight
     */
    public BackupSchedule(BackupType type, DayOfWeek day, int time, boolean enabled) {
        this.type = type;
        this.day = day;
        this.time = time;
        this.enabled = enabled;
    }

    public BackupType getType() {
        return type;
    }

    /**
     * Monday has ordinal 0 and Sunday 6.
     */
    public DayOfWeek getDay() {
        return day;
    }

    /**
     * @return seconds since midnight
     */
    public int getTime() {
        return time;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
