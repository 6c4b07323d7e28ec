/*
 * Holds the settings one schema upgrade needs: data directory, files directory name, database type
 * and schema name, all set at construction.
 */
package com.dorrinia.workspace.upgrade.db;

import com.dorrinia.workspace.db.DbType;

public class DbUpgradeConfig {
    private String dataDirectory;
    private String filesDirectory;
    private DbType dbType;
    private String schemaName;

    public DbUpgradeConfig(String dataDirectory, String filesDirectory, DbType dbType, String schemaName) {
        this.dataDirectory = dataDirectory;
        this.filesDirectory = filesDirectory;
        this.dbType = dbType;
        this.schemaName = schemaName;
    }

    public DbType getDbType() {
        return dbType;
    }

    public String getSchemaName() {
        return schemaName;
    }
    
    /**
     * Backquotes the name only for MySQL: ws1 becomes `ws1` there and stays ws1 for other types.
     */
    public String getSchemaNameForSQL() {
    	return DbType.MYSQL == dbType ? String.format("`%s`", schemaName) : schemaName;
    }

    public String getDataDirectory() {
        return dataDirectory;
    }

    public String getFilesDirectory() {
        return filesDirectory;
    }

}
