/*
 * Carries a group's directory entry plus a display name taken from its account name.
 */
package com.dorrinia.workspace.directory;

import org.springframework.ldap.core.DirContextOperations;

/**
 * Directory entry of a group.
 */
public class DirectoryGroup extends DirectoryUserBase {

    private final String groupName;

    public DirectoryGroup(DirContextOperations ctx) {
        super(ctx);
        String name = ctx.getStringAttribute("sAMAccountName");
        // Falls back to cn when the entry has no sAMAccountName, and stays null when both are
        // missing.
        groupName = name != null ? name : ctx.getStringAttribute("cn");
    }

    public String getGroupName() {
        return groupName;
    }
}
