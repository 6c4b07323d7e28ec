package com.dorrinia.workspace.directory;

import org.springframework.ldap.core.DirContextOperations;

/**
 * Directory entry of a user.
 */
public class DirectoryUser extends DirectoryUserBase {

    private final String userName;
    private final String principalName;

    public DirectoryUser(DirContextOperations ctx) {
        super(ctx);
        userName = ctx.getStringAttribute("sAMAccountName");
        principalName = ctx.getStringAttribute("userPrincipalName");
    }

    /** @return the logon name (sAMAccountName) */
    public String getUserName() {
        return userName;
    }

    /** @return the user principal name, e.g. alice@example.com */
    public String getPrincipalName() {
        return principalName;
    }
}
