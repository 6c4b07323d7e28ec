/*
 * Ordered list of schema versions: declaration order is the upgrade order, and the constant names
 * are what the version table stores and what gets read back.
 */
package com.dorrinia.workspace.db;

/**
 * List of database versions, oldest first.
 */
public enum DatabaseVersion {
    BETA6,
    BETA7,
    BETA8,
    V_2011_01_11,
    V_2011_04_30_GROUPS,
    V_CONTENT_ADMIN,
    V_DUPLICATES,
    V_USERS_FIX,
    V_1_1_FINAL,
    V_ACTIVITIES,
    NON_UNIQUE_FULLNAME,
    DC_FILE_DATES,
    FAVORITES_SET,
    V_2_0_FINAL,
    FILES_UNIQUE,
    EXTERNAL_SHARING,
    NO_NICTEXT_FOLDER,
    FILE_DATA_UNIQUE,
    EXTERNAL_GUEST_USER,
    CONTRIBUTOR_EDITOR,
    ACTIVITIES_ORDER,
    FILESTORE_JOURNAL,
    FREEMIUM_MODEL_V1,
    DEFAULT_FAVORITES;

    /**
     * Returns the last declared constant, currently DEFAULT_FAVORITES, so appending a new constant
     * makes it the latest.
     */
    public static DatabaseVersion latestVersion() {
        return values()[values().length - 1];
    }
}
