package com.dorrinia.workspace.directory;

import org.springframework.ldap.core.DirContextOperations;

/**
 * Directory entry of a user.
 */
public class DirectoryUser extends DirectoryUserBase {

    private final String userName;

    public DirectoryUser(DirContextOperations ctx) {
        super(ctx);
        userName = ctx.getStringAttribute("sAMAccountName");
    }

    /** @return the logon name (sAMAccountName) */
    public String getUserName() {
        return userName;
    }
}
