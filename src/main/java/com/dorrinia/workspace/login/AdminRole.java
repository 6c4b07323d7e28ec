package com.dorrinia.workspace.login;

import javax.persistence.AttributeConverter;

/**
 * Administration role of a user. The database column admin_role holds {@link #getDbValue()}:
 * "None", "FullAdmin" or "Auditor".
 */
public enum AdminRole {
    /** No administration privileges. */
    NONE("None"),
    /** May read and change everything. */
    FULL_ADMIN("FullAdmin"),
    /** May read but change nothing. */
    AUDITOR("Auditor");

    private final String dbValue;

    AdminRole(String dbValue) {
        this.dbValue = dbValue;
    }

    public String getDbValue() {
        return dbValue;
    }

    /**
     * @return the role the database value names; NONE for null
     * @throws IllegalArgumentException for an unknown value
     */
    public static AdminRole fromDbValue(String value) {
        if (value == null) {
            return NONE;
        }
        for (AdminRole role : values()) {
            if (role.dbValue.equals(value)) {
                return role;
            }
        }
        throw new IllegalArgumentException("Unknown admin role '" + value + "'");
    }

    /**
     * Maps the role to the admin_role column (use with {@code @Convert(converter = AdminRole.Converter.class)}).
     */
    @javax.persistence.Converter
    public static class Converter implements AttributeConverter<AdminRole, String> {

        @Override
        public String convertToDatabaseColumn(AdminRole role) {
            return (role == null ? NONE : role).getDbValue();
        }

        @Override
        public AdminRole convertToEntityAttribute(String value) {
            return fromDbValue(value);
        }
    }
}
