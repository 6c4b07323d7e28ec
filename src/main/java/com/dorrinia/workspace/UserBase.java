package com.dorrinia.workspace;

import com.dorrinia.workspace.login.AdminRole;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.Type;

/**
 * Common part of users and groups (table users_base). Objects marked deleted are hidden while the
 * filter notDeletedObjects is enabled.
 */
@Entity
@Table(name = "users_base")
@Inheritance(strategy = InheritanceType.JOINED)
@FilterDef(name = "notDeletedObjects", defaultCondition = "is_deleted = 0")
@Filter(name = "notDeletedObjects")
public abstract class UserBase {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Type(type = "numeric_boolean")
    @Column(name = "is_enabled", nullable = false)
    private boolean enabled = true;

    @Type(type = "numeric_boolean")
    @Column(name = "is_deleted", nullable = false)
    private boolean deleted;

    @Type(type = "numeric_boolean")
    @Column(name = "is_content_admin", nullable = false)
    private boolean contentAdmin;

    @Convert(converter = AdminRole.Converter.class)
    @Column(name = "admin_role", nullable = false)
    private AdminRole adminRole = AdminRole.NONE;

    @Column(name = "email_address")
    private String emailAddress;

    @Column(name = "description")
    private String description;

    /** Domain of the directory the object was imported from; null for local objects. */
    @Column(name = "domain_name")
    private String domainName;

    /** UUID of the object in its directory; null for local objects. */
    @Column(name = "directory_uuid")
    private String directoryUuid;

    @ManyToMany(mappedBy = "members")
    private Set<UserGroup> memberOf = new HashSet<>();

    public long getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isContentAdmin() {
        return contentAdmin;
    }

    public AdminRole getAdminRoleEnum() {
        return adminRole;
    }

    public void setAdminRoleEnum(AdminRole adminRole) {
        this.adminRole = adminRole;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDirectoryUuid() {
        return directoryUuid;
    }

    public void setDirectoryUuid(String directoryUuid) {
        this.directoryUuid = directoryUuid;
    }

    /** Groups this user or group belongs to (the groups' member lists own the relation). */
    public Set<UserGroup> getMemberOf() {
        return memberOf;
    }

    /** Name shown to people: a user's full name, a group's name. */
    public abstract String getFullName();

    /** Login name of a user, name of a group. */
    public abstract String getName();
}
