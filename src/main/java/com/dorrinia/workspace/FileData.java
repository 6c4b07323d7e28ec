package com.dorrinia.workspace;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Stored content of file versions (table file_data), one row per distinct content (SHA-1 hash);
 * the file store keeps the bytes under the id.
 */
@Entity
@Table(name = "file_data")
public class FileData {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    @Column(name = "size", nullable = false)
    private long size;

    @Column(name = "hash")
    private String hash;

    public long getId() {
        return id;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
