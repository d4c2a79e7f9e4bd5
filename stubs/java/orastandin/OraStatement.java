// Part of the Oracle stand-in in stubs/: stands in for oracle.jdbc.OracleStatement (and, for
// prepareStatement, oracle.jdbc.OraclePreparedStatement) over an H2 statement.
package orastandin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleStatement;

/**
 * Only setRowPrefetch, setLobPrefetchSize, executeQuery and execute on text, execute(),
 * getResultSet and close are answered here. A prepared statement has no parameter setters and no
 * executeQuery(), which Oracle's OraclePreparedStatement provides, and executeQuery on an
 * Oracle-only statement fails too.
 */
final class OraStatement extends Handler {
    private final OraConnection conn;
    private final Statement h2;
    /** The SQL given to prepareStatement, null for createStatement. */
    private final String prepared;
    private ResultSet current;
    private int lobPrefetchSize = -1;

    private OraStatement(OraConnection conn, Statement h2, String prepared) {
        super(h2);
        this.conn = conn;
        this.h2 = h2;
        this.prepared = prepared;
    }

    static Object open(OraConnection conn, String prepared) throws SQLException {
        if (prepared == null) {
            return new OraStatement(conn, conn.h2.createStatement(), null).proxyFor(OracleStatement.class);
        }
        // Oracle-only statements are answered at execute time, H2 cannot prepare them
        Statement h2 = OraConnection.isOracleOnly(prepared) ? conn.h2.createStatement()
                : conn.h2.prepareStatement(prepared);
        return new OraStatement(conn, h2, prepared).proxyFor(OraclePreparedStatement.class);
    }

    @Override
    Object call(String sig, Object[] a) throws Exception {
        switch (sig) {
            case "setRowPrefetch(int)":
                h2.setFetchSize((Integer) a[0]);
                return null;
            case "setLobPrefetchSize(int)":
                // H2 sends small LOBs with the row anyway; kept only
                lobPrefetchSize = (Integer) a[0];
                return null;
            case "executeQuery(String)":
                if (prepared == null && !OraConnection.isOracleOnly((String) a[0])) {
                    return wrap(h2.executeQuery((String) a[0]));
                }
                break;
            case "execute(String)":
                if (prepared == null) {
                    return execute((String) a[0]);
                }
                break;
            case "execute()":
                if (prepared != null) {
                    return execute(prepared);
                }
                break;
            case "getResultSet()":
                return current;
            case "close()":
                h2.close();
                return null;
            default:
                break;
        }
        return UNSUPPORTED;
    }

    private boolean execute(String sql) throws SQLException {
        current = null;
        if (OraConnection.isOracleOnly(sql)) {
            conn.run(sql);
            return false;
        }
        boolean rows = h2 instanceof java.sql.PreparedStatement
                ? ((java.sql.PreparedStatement) h2).execute() : h2.execute(sql);
        if (rows) {
            wrap(h2.getResultSet());
        }
        return rows;
    }

    private ResultSet wrap(ResultSet rs) throws SQLException {
        current = OraResultSet.open(rs);
        return current;
    }
}
