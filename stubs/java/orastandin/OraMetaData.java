// Part of the Oracle stand-in in stubs/: stands in for oracle.jdbc.OracleResultSetMetaData over
// H2's metadata, giving Oracle's type names.
package orastandin;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSetMetaData;

/**
 * Only the column count, label, type name and display size are answered here. Any other
 * OracleResultSetMetaData call fails through Handler, with SQLFeatureNotSupportedException where
 * the method declares SQLException, whereas Oracle's driver implements the whole interface.
 */
final class OraMetaData extends Handler {
    private final ResultSetMetaData h2;

    private OraMetaData(ResultSetMetaData h2) {
        super(h2);
        this.h2 = h2;
    }

    static OracleResultSetMetaData open(ResultSetMetaData h2) {
        return new OraMetaData(h2).proxyFor(OracleResultSetMetaData.class);
    }

    /** Oracle's name for the type of an H2 column (H2's name if it has no Oracle one). */
    static String typeName(ResultSetMetaData md, int column) throws SQLException {
        String h2 = md.getColumnTypeName(column);
        switch (h2) {
            case "NUMERIC":
            case "DECFLOAT":
            case "DECIMAL":
            case "INTEGER":
            case "BIGINT":
            case "SMALLINT":
            case "TINYINT":
                return "NUMBER";
            case "CHARACTER VARYING":
                return "VARCHAR2";
            case "CHARACTER":
                return "CHAR";
            case "TIMESTAMP":
                // Oracle mode makes DATE a TIMESTAMP(0)
                return md.getScale(column) == 0 ? "DATE" : "TIMESTAMP";
            case "DATE":
                return "DATE";
            case "TIMESTAMP WITH TIME ZONE":
                return "TIMESTAMP WITH TIME ZONE";
            case "REAL":
                return "BINARY_FLOAT";
            case "DOUBLE PRECISION":
                return "BINARY_DOUBLE";
            case "BINARY VARYING":
            case "BINARY":
                return "RAW";
            case "CHARACTER LARGE OBJECT":
                return "CLOB";
            case "BINARY LARGE OBJECT":
                return "BLOB";
            default:
                if (h2.startsWith("INTERVAL YEAR") || h2.startsWith("INTERVAL MONTH")) {
                    return "INTERVALYM";
                }
                if (h2.startsWith("INTERVAL ")) {
                    return "INTERVALDS";
                }
                return h2;
        }
    }

    @Override
    Object call(String sig, Object[] a) throws Exception {
        switch (sig) {
            case "getColumnCount()":
                return h2.getColumnCount();
            case "getColumnLabel(int)":
                return h2.getColumnLabel((Integer) a[0]);
            case "getColumnTypeName(int)":
                return typeName(h2, (Integer) a[0]);
            case "getColumnDisplaySize(int)": {
                int column = (Integer) a[0];
                if (typeName(h2, column).equals("RAW")) {
                    // Oracle gives the width of the hex text
                    return 2 * h2.getPrecision(column);
                }
                return h2.getColumnDisplaySize(column);
            }
            default:
                return UNSUPPORTED;
        }
    }
}
