package com.dorrinia.workspace;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Where;

/**
 * A story in an item's activity stream: the rows of activities_base that answer no other story.
 */
@Entity
@Table(name = "activities_base")
@Where(clause = "story_id is null")
public class ActivityStory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /** The item whose stream holds the story. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owning_item_id", nullable = false)
    private Item owningItem;

    /** The item the story tells about, if any. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "related_item_id")
    private Item relatedItem;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_ts", nullable = false)
    private Date createdTime;

    // loaded eagerly: callers tell users from groups by their class
    @ManyToOne
    @JoinColumn(name = "created_by")
    private UserBase createdBy;

    @Column(name = "text")
    private String text;

    @OneToMany(mappedBy = "story")
    @OrderBy("createdTime")
    private Set<ActivityReply> comments = new HashSet<>();

    public Item getRelatedItem() {
        return relatedItem;
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public UserBase getCreatedBy() {
        return createdBy;
    }

    public String getText() {
        return text;
    }

    /** The replies to the story, oldest first. */
    public Set<ActivityReply> getComments() {
        return comments;
    }
}
