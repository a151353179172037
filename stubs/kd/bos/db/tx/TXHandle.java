/*
 * Stand-in for the platform: a transaction scope on the stand-in database. The outermost scope is
 * a JDBC transaction, committed on close unless marked for rollback; a scope opened inside joins it
 * (required: a rollback mark rolls back the whole) or runs to a savepoint (requiresNew).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final TXHandle outer;
    private final boolean requiresNew;
    private Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle outer, boolean requiresNew) {
        this.outer = outer;
        this.requiresNew = requiresNew;
        try {
            Connection c = DB.connection();
            if (outer == null) {
                c.setAutoCommit(false);
            } else if (requiresNew) {
                savepoint = c.setSavepoint();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollback = true;
        if (outer != null && !requiresNew) {
            outer.markRollback();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
        try {
            Connection c = DB.connection();
            if (outer == null) {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
                c.setAutoCommit(true);
            } else if (savepoint != null) {
                if (rollback) {
                    c.rollback(savepoint);
                } else {
                    c.releaseSavepoint(savepoint);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
