/*
 * Command-line entry point that upgrades one MySQL schema, or every tenant schema listed in a
 * master database. main loads the MySQL driver, reads the property file named by its only argument
 * and builds an instance. run opens one connection to the server, selects each target schema with
 * USE and hands the connection to DBUpdateManager. In cloud mode a failure in one schema is logged
 * and recorded, the remaining schemas are still upgraded, and a summary of all failures is logged
 * at the end; main logs errors rather than rethrowing them.
 */
package com.dorrinia.workspace.upgrade.db;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.dorrinia.common.db.DbUtils;
import com.dorrinia.workspace.db.DbType;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUpgrade {

	private static final Logger logger = LoggerFactory.getLogger(DbUpgrade.class);
	
	/**
	 * Passed to each DbUpgradeConfig as the name of the files directory.
	 */
	public static final String FILES_DIRECTORY = "files";

	private static final String CDIR_SIGN = "@";
	
	private static final String DB_SCHEMA = "db.name";
	private static final String DB_SERVER = "db.server";
	private static final String DB_USERNAME = "db.user";
	private static final String DB_PASSWORD = "db.password";

	/**
	 * Required property for the data directory passed to each DbUpgradeConfig.
	 */
	private static final String FS_LOCATION = "data.directory";

	// True when the schema name was prefixed with CDIR_SIGN; the tenant schemas are then read from it.
	private final boolean cloudMode;
	
	// Host of the database server
	private final String serverName;
	// Name of the schema to upgrade, or of the master database in cloud mode
	private final String schemaName;
	private final String username;
	private final String password;

	private final String storeDir;

	/**
	 * Opened in run, shared by every schema upgrade and closed in run's finally block.
	 */
	private Connection connection;
	
	
	public static void main(String[] args) {
        // Exactly one argument is accepted; otherwise only the usage line is logged.
        if (args.length != 1) {
        	logger.error("Usage: java -jar DbUpgrade.jar <property file>");
        	return;
        }
        try {
        	// Loads the MySQL JDBC driver so that DriverManager can open the jdbc:mysql URL.
        	Class.forName("com.mysql.jdbc.Driver");

            // Missing properties or an empty schema name raise runtime exceptions here, and the
            // second catch logs them.
            initialize(args[0]).run();
        } catch (IOException ex) {
        	logger.error("Unable to read property file " + args[0], ex);
        } catch (Exception ex) {
        	logger.error("Unable to perform upgrade of database.", ex);
        }
    }

    private static DbUpgrade initialize(String propertyFile) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(propertyFile)) {
            properties.load(reader);
        }

        String schemaName = getRequired(properties, DB_SCHEMA);

        // Example: "@" alone leaves an empty name, which the constructor rejects with
        // IllegalArgumentException.
        if (schemaName.startsWith(CDIR_SIGN))
        	return new DbUpgrade(properties, schemaName.substring(CDIR_SIGN.length()), true);
        else
        	return new DbUpgrade(properties, schemaName, false);
    }
    
    private DbUpgrade(Properties properties, String schemaName, boolean cloudMode) {
		Preconditions.checkArgument(properties != null, "No upgrade properties specified");
		Preconditions.checkArgument(!Strings.isNullOrEmpty(schemaName), "No database schema specified");
		this.cloudMode = cloudMode;
		this.schemaName = schemaName;
		// All four properties are required; getRequired throws NullPointerException naming the
		// first one that is missing.
		this.serverName = getRequired(properties, DB_SERVER);
		this.username = getRequired(properties, DB_USERNAME);
		this.password = getRequired(properties, DB_PASSWORD);
		this.storeDir = getRequired(properties, FS_LOCATION);
	}

	private void run() throws Exception {
		connection = getConnection();
		try {
			if (cloudMode) {
				logger.info("=== Upgrade of databases from {}@{} ===", schemaName, serverName);

				List<String> schemaList = getSchemaList();
				
				// Maps each schema id to its exception message; being a HashMap, it gives no fixed
				// order in the summary, and a null message prints as null.
				Map<String, String> errors = Maps.newHashMap();

				for (String targetName: schemaList) {
					try {
						logger.info("Upgrading database: {}", targetName);
						// prepareDb and upgradeDb use the same connection, so the USE issued here
						// stays in effect during the upgrade.
						prepareDb(targetName);
						upgradeDb(targetName);
						logger.info("Upgrade of database {} succeeded", targetName);
					} catch (Exception ex) {
						logger.error(String.format("Failed to upgrade database (schemaId=%s)", targetName), ex);
						errors.put(targetName, ex.getMessage());
					}
				}
				
				if (!errors.isEmpty()) {
				    StringBuilder summary = new StringBuilder(String.format("Failed to upgrade %d databases: ", errors.size()));
					for (Map.Entry<String, String> entry: errors.entrySet())
						summary.append("\n  schema=").append(entry.getKey()).append(", reason=").append(entry.getValue());
				    
				    logger.error(summary.toString());
				}
			} else {
				prepareDb(schemaName);
				upgradeDb(schemaName);
			}
		} finally {
			DbUtils.closeSilently(connection);
		}
	}
	
	private List<String> getSchemaList() throws SQLException {
		Preconditions.checkNotNull(connection);
		Statement stmt = null;
	    ResultSet rset = null;
        try {
            stmt = connection.createStatement();
            
            // Switches to the master schema, so companies is read without a schema prefix.
            stmt.execute(String.format("USE `%s`", schemaName));
            
            // Each schema_id is the name of a tenant schema to upgrade.
            rset = stmt.executeQuery("SELECT schema_id FROM companies");
            
            List<String> result = Lists.newArrayList();
            while(rset.next()) {
            	result.add(rset.getString(1));
            }
            
            return result;
	    } finally {
	        DbUtils.closeSilently(rset, stmt, null);
	    }
	}
	
	private void prepareDb(String targetName) throws SQLException {
        Statement stmt = null;
        try {
            stmt = connection.createStatement();
            stmt.execute(String.format("USE `%s`", targetName));
        } finally {
            DbUtils.closeSilently(stmt);
        }
	}

	private void upgradeDb(String targetName) throws Exception {
		// The type is always MySQL, matching the driver and the URL used by getConnection.
		DbUpgradeConfig config = new DbUpgradeConfig(storeDir, FILES_DIRECTORY, DbType.MYSQL, targetName);
		
		new DBUpdateManager(connection, config).upgradeDatabase();
	}
	
    private Connection getConnection() throws SQLException {
		// The URL names no database; schemas are chosen later with USE.
		String location = String.format("jdbc:mysql://%s/", serverName);
		Properties info = new Properties();
		info.setProperty("user", username);
		info.setProperty("password", password);

		return DriverManager.getConnection(location, info);		
	}
	
    private static String getRequired(Properties properties, String name) {
        String value = properties.getProperty(name);
        // An empty value passes this check; only an absent property fails.
        Preconditions.checkNotNull(value, "Missing required property %s", name);
        return value;
    }
}
