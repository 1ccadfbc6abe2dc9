package se.pelrabex.mt.datasources.update;

import java.sql.SQLException;

import org.h2.jdbc.JdbcSQLException;

/**
 * The repository is held by another process.
 */
public class DatabaseLockedException extends SQLException {

    public DatabaseLockedException(JdbcSQLException cause) {
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
