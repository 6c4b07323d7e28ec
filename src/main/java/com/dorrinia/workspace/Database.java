package com.dorrinia.workspace;

import com.dorrinia.workspace.db.DbType;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.upgrade.db.DBScriptUpdater;
import com.dorrinia.workspace.upgrade.db.DBUpdateManager;
import com.dorrinia.workspace.upgrade.db.DbUpgrade;
import com.dorrinia.workspace.upgrade.db.DbUpgradeConfig;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.inject.Inject;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * The server's database: embedded Derby (schema app) in the folder "db" of the data directory.
 * init() creates it from the BETA6 baseline script when it is missing and brings it to the latest
 * version through {@link DBUpdateManager}, then opens a Hibernate SessionFactory over the
 * entities.
 */
public class Database implements Service {

    /** Schema the upgrade scripts and the entities use. */
    public static final String SCHEMA = "app";

    /** Script that creates the schema at version BETA6. */
    static final String BASELINE_SCRIPT = "baseline_derby.sql";

    private final Configuration configuration;

    private final ThreadLocal<Session> currentSession = new ThreadLocal<>();

    private final ThreadLocal<Session> freshSession = new ThreadLocal<>();

    private SessionFactory sessionFactory;

    private String url;

    @Inject
    public Database(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public synchronized void init() {
        if (sessionFactory != null) {
            return;
        }
        File dataDirectory = configuration.getDataDirectory();
        dataDirectory.mkdirs();
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file", new File(dataDirectory, "derby.log").getPath());
        }
        File dbDirectory = new File(dataDirectory, "db");
        url = "jdbc:derby:" + dbDirectory.getAbsolutePath();
        try {
            upgrade(dbDirectory.exists(), new DbUpgradeConfig(dataDirectory.getAbsolutePath(), DbUpgrade.FILES_DIRECTORY, DbType.DERBY, SCHEMA));
        } catch (Exception ex) {
            throw new IllegalStateException("Cannot open the database " + dbDirectory, ex);
        }
        org.hibernate.cfg.Configuration hibernate = new org.hibernate.cfg.Configuration()
                .setProperty("hibernate.connection.driver_class", "org.apache.derby.jdbc.EmbeddedDriver")
                .setProperty("hibernate.connection.url", url)
                .setProperty("hibernate.connection.pool_size", "20")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect")
                .setProperty("hibernate.default_schema", SCHEMA)
                .setProperty("hibernate.search.default.directory_provider", "filesystem")
                .setProperty("hibernate.search.default.indexBase", new File(dataDirectory, "index").getAbsolutePath());
        for (Class<?> entity : new Class<?>[] {UserBase.class, User.class, UserGroup.class, Item.class, ItemFile.class,
                FileData.class, ActivityStory.class, ActivityReply.class, Membership.class}) {
            hibernate.addAnnotatedClass(entity);
        }
        sessionFactory = hibernate.buildSessionFactory();
        LogService.mainLogger().info("Database {} opened", dbDirectory);
    }

    /**
     * Creates the database from the baseline if it is new, then upgrades it to the latest
     * version.
     */
    private void upgrade(boolean exists, DbUpgradeConfig config) throws Exception {
        try (Connection connection = DriverManager.getConnection(url + (exists ? "" : ";create=true"))) {
            if (!exists) {
                connection.setAutoCommit(false);
                new DBScriptUpdater(BASELINE_SCRIPT).performUpgrade(connection);
                connection.commit();
                connection.setAutoCommit(true);
            }
            new DBUpdateManager(connection, config).upgradeDatabase();
        }
    }

    @Override
    public synchronized void shutdown() {
        if (sessionFactory == null) {
            return;
        }
        sessionFactory.close();
        sessionFactory = null;
        try {
            DriverManager.getConnection(url + ";shutdown=true").close();
        } catch (SQLException ex) {
            // Derby reports a clean shutdown of one database as SQLState 08006
            if (!"08006".equals(ex.getSQLState())) {
                LogService.mainLogger().warn("Database shutdown failed", ex);
            }
        }
    }

    /**
     * The session of the current thread (opened on first use, with deleted objects and invisible
     * items filtered out, as the program's units of work have them). The caller opens and ends its
     * transaction, e.g. with {@link #commitTransaction()} or {@link #rollbackTransaction()}, which
     * also close the session.
     */
    public Session getSession() {
        Session session = currentSession.get();
        if (session == null || !session.isOpen()) {
            session = sessionFactory.openSession();
            session.enableFilter("notDeletedObjects");
            session.enableFilter("visibleItems");
            currentSession.set(session);
        }
        return session;
    }

    /**
     * A new session, apart from the thread's current one; {@link #commitTransaction()} in this
     * thread commits and closes it.
     */
    public Session getFreshSession() {
        Session session = sessionFactory.openSession();
        freshSession.set(session);
        return session;
    }

    /**
     * Commits the active transaction of the fresh session this thread opened, while that is open,
     * otherwise of the thread's current session, and closes the session.
     */
    public void commitTransaction() {
        endTransaction(true);
    }

    /**
     * Rolls back the active transaction of the session that {@link #commitTransaction()} would
     * commit, and closes that session.
     */
    public void rollbackTransaction() {
        endTransaction(false);
    }

    private void endTransaction(boolean commit) {
        Session session = takeSession();
        if (session != null) {
            try {
                Transaction transaction = session.getTransaction();
                if (transaction.isActive()) {
                    if (commit) {
                        transaction.commit();
                    } else {
                        transaction.rollback();
                    }
                }
            } finally {
                session.close();
            }
        }
    }

    private Session takeSession() {
        Session session = freshSession.get();
        freshSession.remove();
        if (session == null || !session.isOpen()) {
            session = currentSession.get();
            currentSession.remove();
        }
        return session == null || !session.isOpen() ? null : session;
    }
}
