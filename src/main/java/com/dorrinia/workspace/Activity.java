package com.dorrinia.workspace;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The columns of activities_base that stories and their replies share.
 */
@MappedSuperclass
public abstract class Activity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /** The item whose stream holds the activity. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owning_item_id", nullable = false)
    private Item owningItem;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_ts", nullable = false)
    private Date createdTime;

    // loaded eagerly: callers tell users from groups by their class
    @ManyToOne
    @JoinColumn(name = "created_by")
    private UserBase createdBy;

    @Column(name = "text")
    private String text;

    public Date getCreatedTime() {
        return createdTime;
    }

    public UserBase getCreatedBy() {
        return createdBy;
    }

    public String getText() {
        return text;
    }
}
