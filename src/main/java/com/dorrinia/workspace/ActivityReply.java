package com.dorrinia.workspace;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Where;

/**
 * A reply to an {@link ActivityStory}: the rows of activities_base with a story_id.
 */
@Entity
@Table(name = "activities_base")
@Where(clause = "story_id is not null")
public class ActivityReply extends Activity {

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "story_id")
    private ActivityStory story;
}
