/*
 * Reads Derby's system catalogs to find the name of the unique constraint on USERS.FULL_NAME, then
 * drops that constraint from app.users. The column's position is looked up first because the
 * constraint is found through its index descriptor, which names columns by number.
 */
package com.dorrinia.workspace.upgrade.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/*
 * Removes the unique constraint on full_name field in users table.
 */
public class DBUpdater_nonunique_fullnames extends DBUpdater {

    @Override
    public void performUpgrade(Connection connection) throws Exception {
        //get column number of USERS.FULL_NAME from SYS.SYSCOLUMNS
        int columnNumber;
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("select c.columnnumber from SYS.SYSCOLUMNS c, SYS.SYSTABLES t where c.referenceid = t.tableid and t.tablename = 'USERS' and c.columnname = 'FULL_NAME'")) {
            rs.next();
            columnNumber = rs.getInt("COLUMNNUMBER");
        }

        //get constraint name
        String constraintName;
        try (PreparedStatement ps = connection.prepareStatement("SELECT CS.CONSTRAINTNAME FROM SYS.SYSCONSTRAINTS CS, SYS.SYSCONGLOMERATES CG, SYS.SYSKEYS K, SYS.SYSTABLES TB WHERE CS.STATE != 'D' AND CS.CONSTRAINTID = K.CONSTRAINTID AND CG.CONGLOMERATEID = K.CONGLOMERATEID AND TB.TABLEID = CS.TABLEID AND TB.TABLENAME = 'USERS' AND CS.TYPE = 'U' AND CAST(CG.DESCRIPTOR as VARCHAR(100)) = ?")) {
            // With FULL_NAME as column 3, the descriptor sought is UNIQUE BTREE (3), which matches
            // a unique index on that single column only.
            ps.setString(1, "UNIQUE BTREE (" + columnNumber + ")");
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                constraintName = rs.getString("CONSTRAINTNAME");
            }
        }


        //drop constraint
        try (PreparedStatement ps = connection.prepareStatement("alter table app.users drop constraint " + constraintName)) {
            // The constraint name comes from the catalog and is concatenated into the statement,
            // because an identifier cannot be a bound parameter.
            ps.execute();
        }
    }
}
