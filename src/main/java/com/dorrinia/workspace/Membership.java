package com.dorrinia.workspace;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Access right of a user or group to an item (table memberships).
 */
@Entity
@Table(name = "memberships")
public class Membership {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "item_id", nullable = false)
    private Item item;

    // loaded eagerly: callers tell users from groups by their class
    @ManyToOne
    @JoinColumn(name = "user_base_id", nullable = false)
    private UserBase userBase;

    /** Role name, e.g. "Owner", "Editor", "Reader". */
    @Column(name = "role", nullable = false)
    private String role;

    public void setItem(Item item) {
        this.item = item;
    }

    public UserBase getUserBase() {
        return userBase;
    }

    public void setUserBase(UserBase userBase) {
        this.userBase = userBase;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
