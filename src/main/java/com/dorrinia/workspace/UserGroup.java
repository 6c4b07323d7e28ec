/*
 * JPA entity for a group, a joined subclass of UserBase whose user_groups row shares the id of its
 * users_base row. Membership lives in the join table group_members, and this class owns that
 * relation because UserBase.memberOf is mapped by members. Only changes made through getMembers()
 * are therefore written to the database. The group's name serves as both its display name and its
 * name.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryGroup;
import com.dorrinia.workspace.directory.DirectoryServiceException;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Group of users and groups (table user_groups, members in group_members).
 */
@Entity
@Table(name = "user_groups")
@PrimaryKeyJoinColumn(name = "id")
public class UserGroup extends UserBase {

    @Column(name = "group_name", nullable = false)
    private String groupName;

    /**
     * Because the element type is UserBase, members may be users or other groups. Adding to this
     * set does not add the group to the member's memberOf set in memory.
     */
    @ManyToMany
    @JoinTable(name = "group_members", joinColumns = @JoinColumn(name = "group_id"),
            inverseJoinColumns = @JoinColumn(name = "member_id"))
    private Set<UserBase> members = new HashSet<>();

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Set<UserBase> getMembers() {
        return members;
    }

    @Override
    public String getFullName() {
        // A group has no separate full name, so getFullName and getName both return groupName.
        return groupName;
    }

    @Override
    public String getName() {
        return groupName;
    }

    /**
     * Copies the group's attributes from its directory entry.
     */
    public void updateFromDirectory(DirectoryGroup directoryGroup) throws DirectoryServiceException {
        groupName = directoryGroup.getGroupName();
        // These values are copied as given, so a null from the directory clears the stored email
        // address or description.
        setEmailAddress(directoryGroup.getEmailAddress());
        setDescription(directoryGroup.getDescription());
    }
}
