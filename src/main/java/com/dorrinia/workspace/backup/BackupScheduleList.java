package com.dorrinia.workspace.backup;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.LogService;

import java.time.DayOfWeek;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The backup schedules kept in the configuration file, as the Backup table's "Schedules" value:
 * entries separated by ";", each "name:TYPE,DAY,TIME,ENABLED", where TYPE is a backup type
 * (FULL, DIFFERENTIAL, MIRROR), DAY a day of the week (MONDAY .. SUNDAY) and TIME the seconds
 * since midnight, e.g. "weekly:FULL,SUNDAY,7200,true;daily:DIFFERENTIAL,MONDAY,7200,true".
 */
public class BackupScheduleList {

    public static final String CNF_SCHEDULES = "Schedules";

    private final Configuration configuration;

    public BackupScheduleList(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * Reads the schedules from the configuration, keyed by name. A malformed entry is logged and left out.
     */
    public Map<String, BackupSchedule> getBackupSchedules() {
        Map<String, BackupSchedule> schedules = new LinkedHashMap<>();
        String value = configuration.getProperty(LocalBackupService.CNF_BACKUP_TABLE, CNF_SCHEDULES);
        if (value == null) {
            return schedules;
        }
        for (String entry : value.split(";")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            try {
                String[] nameAndFields = entry.split(":", 2);
                String[] fields = nameAndFields[1].split(",");
                schedules.put(nameAndFields[0].trim(), new BackupSchedule(
                        BackupType.getValue(fields[0].trim()),
                        DayOfWeek.valueOf(fields[1].trim().toUpperCase()),
                        Integer.parseInt(fields[2].trim()),
                        Boolean.parseBoolean(fields[3].trim())));
            } catch (RuntimeException e) {
                LogService.mainLogger().warn("Ignoring the malformed backup schedule \"{}\": {}", entry, e.toString());
            }
        }
        return schedules;
    }
}
