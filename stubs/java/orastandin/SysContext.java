// Part of the Oracle stand-in in stubs/: stands in for Oracle's SYS_CONTEXT function; the
// stand-in driver creates it in H2 as an alias (it runs inside the H2 server).
package orastandin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SysContext {
    private SysContext() {
    }

    /** SYS_CONTEXT(namespace, parameter); null for what it does not know. */
    public static String value(Connection conn, String namespace, String parameter) throws SQLException {
        if (namespace == null || parameter == null || !namespace.equalsIgnoreCase("userenv")) {
            return null;
        }
        if (parameter.equalsIgnoreCase("language")) {
            try (Statement st = conn.createStatement();
                    ResultSet rs = st.executeQuery("SELECT @ORA_NLS_LANGUAGE, @ORA_NLS_TERRITORY")) {
                rs.next();
                String language = rs.getString(1) == null ? "AMERICAN" : rs.getString(1);
                String territory = rs.getString(2) == null ? "AMERICA" : rs.getString(2);
                return language + "_" + territory + ".AL32UTF8";
            }
        }
        // Other USERENV parameters, which Oracle answers, give null here.
        return null;
    }
}
