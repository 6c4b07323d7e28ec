package com.dorrinia.workspace;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Where;

/**
 * A reply to an {@link ActivityStory}: the rows of activities_base with a story_id.
 */
@Entity
@Table(name = "activities_base")
@Where(clause = "story_id is not null")
public class ActivityReply {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "story_id")
    private ActivityStory story;

    /** The item whose stream holds the story answered. */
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
