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
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Filter;
import org.hibernate.annotations.FilterDef;
import org.hibernate.annotations.Filters;
import org.hibernate.annotations.Type;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A workspace item (table items): a page, a file, a folder and so on, in a tree. The filter
 * visibleItems hides items that are not visible, notDeletedObjects those marked deleted.
 */
@Entity
@Table(name = "items")
@FilterDef(name = "visibleItems", defaultCondition = "is_visible = 1")
@Filters({@Filter(name = "notDeletedObjects"), @Filter(name = "visibleItems")})
public class Item {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    private Item parent;

    @OneToMany(mappedBy = "parent")
    @Filters({@Filter(name = "notDeletedObjects"), @Filter(name = "visibleItems")})
    private Set<Item> children = new HashSet<>();

    @Column(name = "type", nullable = false)
    private String type;

    @Column(name = "name")
    private String name;

    @Column(name = "layout")
    private String layout;

    /** The item's value, a JSON object as text. */
    @Lob
    @Column(name = "item_value")
    private String value;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_ts", nullable = false)
    private Date createdTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_ts", nullable = false)
    private Date updatedTime;

    // loaded eagerly: callers tell users from groups by their class
    @ManyToOne
    @JoinColumn(name = "created_by")
    private UserBase createdBy;

    // loaded eagerly: callers tell users from groups by their class
    @ManyToOne
    @JoinColumn(name = "updated_by")
    private UserBase updatedBy;

    @Type(type = "numeric_boolean")
    @Column(name = "is_visible", nullable = false)
    private boolean visible = true;

    @Type(type = "numeric_boolean")
    @Column(name = "is_deleted", nullable = false)
    private boolean deleted;

    /** The current version of the item's file, if the item holds one. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_id")
    private ItemFile currentFile;

    public long getId() {
        return id;
    }

    public void setParent(Item parent) {
        this.parent = parent;
    }

    public Set<Item> getChildren() {
        return children;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayout() {
        return layout;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The value parsed; null when the item has no value or it is not a JSON object. */
    public JSONObject getValueJSON() {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException ex) {
            return null;
        }
    }

    public Date getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }

    public UserBase getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserBase createdBy) {
        this.createdBy = createdBy;
    }

    public UserBase getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(UserBase updatedBy) {
        this.updatedBy = updatedBy;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public ItemFile getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(ItemFile currentFile) {
        this.currentFile = currentFile;
    }
}
