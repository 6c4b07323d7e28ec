package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.logs.LogService;

import javax.inject.Inject;

import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * A unit of work run in a transaction of its own fresh session: {@link #start()} opens the session,
 * runs {@link #process(Session)}, commits and closes it, then runs {@link #postprocess()}. When
 * anything fails the transaction is rolled back and {@link #onError(Exception)} runs instead.
 */
public class TransactionUnit {

    /** Set by the injector (static injection). */
    @Inject
    private static Database database;

    private static final ThreadLocal<Session> CURRENT_SESSION = new ThreadLocal<Session>();

    /**
     * @return the session of the unit running on this thread, else the database's session
     */
    public static Session currentSession() {
        Session session = CURRENT_SESSION.get();
        return session != null ? session : database.getSession();
    }

    /**
     * @return true when the unit was committed
     */
    public boolean start() {
        Session previous = CURRENT_SESSION.get();
        Session session = null;
        Transaction transaction = null;
        try {
            session = database.getFreshSession();
            CURRENT_SESSION.set(session);
            transaction = startTransaction(session);
            process(session);
            transaction.commit();
        } catch (Exception ex) {
            if (transaction != null && transaction.isActive()) {
                transaction.rollback();
            }
            onError(ex);
            return false;
        } finally {
            CURRENT_SESSION.set(previous);
            if (session != null) {
                session.close();
            }
        }
        postprocess();
        return true;
    }

    protected Transaction startTransaction(Session session) {
        return session.beginTransaction();
    }

    /**
     * The work done in the transaction.
     */
    protected void process(Session session) throws Exception {
    }

    protected void onError(Exception ex) {
        LogService.mainLogger().error("Transaction failed and was rolled back.", ex);
    }

    /**
     * Runs after the commit, outside the transaction.
     */
    protected void postprocess() {
    }
}
