package com.dorrinia.workspace;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * A story in an item's activity stream: the rows of activities_base that answer no other story.
 */
@Entity
@Table(name = "activities_base")
@Where(clause = "story_id is null")
public class ActivityStory extends Activity {

    /** The item the story tells about, if any. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "related_item_id")
    private Item relatedItem;

    @OneToMany(mappedBy = "story")
    @OrderBy("createdTime")
    private Set<ActivityReply> comments = new HashSet<>();

    public Item getRelatedItem() {
        return relatedItem;
    }

    /** The replies to the story, oldest first. */
    public Set<ActivityReply> getComments() {
        return comments;
    }
}
