/*
 * JPA entity for the files table that links one item to an optional FileData row and records a
 * name, a version number and a creation timestamp. Callers fill it through its setters before it
 * is persisted, and the database assigns the id on insert.
 */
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

/**
 * One version of an item's file (table files); its content is a {@link FileData}.
 */
@Entity
@Table(name = "files")
public class ItemFile {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    /**
     * The join column is not-null, so setItem must be called before the row is flushed or the
     * insert fails. The item itself is loaded only when it is first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "item_id", nullable = false)
    private Item item;

    /**
     * file_data_id carries no not-null rule, so a row may exist without content, and getFileData
     * can then return null.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "file_data_id")
    private FileData fileData;

    @Column(name = "name")
    private String name;

    @Column(name = "version", nullable = false)
    private int version;

    /**
     * This field is stored as a full timestamp and is not-null, so setCreatedTime is required
     * before persisting, just as setVersion is for version.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_ts", nullable = false)
    private Date createdTime;

    public void setItem(Item item) {
        this.item = item;
    }

    public FileData getFileData() {
        return fileData;
    }

    public void setFileData(FileData fileData) {
        this.fileData = fileData;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }
}
