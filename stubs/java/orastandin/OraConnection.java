// Part of the Oracle stand-in in stubs/: stands in for oracle.jdbc.OracleConnection over an H2
// connection; also answers the Oracle-only statements RentaTra sends (PL/SQL blocks of
// execute immediate, alter session).
package orastandin;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleConnection;

final class OraConnection extends Handler {
    private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+(.*?)\\s*end\\s*;?\\s*");
    // execute immediate 'text' or q'[text]' (also q'{..}', q'(..)', q'<..>', q'!..!')
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*execute\\s+immediate\\s+(?:"
            + "q'(?:\\[(.*?)\\]|\\{(.*?)\\}|\\((.*?)\\)|<(.*?)>|([^\\s\\[{(<])(.*?)\\5)'"
            + "|'((?:[^']|'')*)')\\s*;");
    private static final Pattern ALTER = Pattern.compile("(?is)\\s*alter\\s+session\\s+set\\s+(.*?)\\s*;?\\s*");
    private static final Pattern SETTING = Pattern.compile("(?is)\\s*(\\w+)\\s*=\\s*('(?:[^']|'')*'|[^\\s']+)");

    final Connection h2;
    private String sessionTimeZone;
    /** nls_* settings from alter session; H2 cannot use them, they are only kept. */
    final Map<String, String> nls = new LinkedHashMap<>();

    private OraConnection(Connection h2) {
        super(h2);
        this.h2 = h2;
    }

    static OracleConnection open(Connection h2) throws SQLException {
        OraConnection c = new OraConnection(h2);
        try (Statement st = h2.createStatement()) {
            // sys_context('userenv', ...) is missing in H2; the alias may exist already, and a
            // user without admin rights cannot make it, so a failure here is not fatal.
            st.execute("CREATE ALIAS IF NOT EXISTS SYS_CONTEXT FOR 'orastandin.SysContext.value'");
        } catch (SQLException e) {
            // sys_context will fail later with H2's own message
        }
        // the thin driver starts the session in the client's time zone (kept even if H2 lacks it)
        c.sessionTimeZone = TimeZone.getDefault().getID();
        try {
            c.setSessionTimeZone(c.sessionTimeZone);
        } catch (SQLException e) {
            // H2 stays in its own zone
        }
        // oracle.sql values ask the connection for its physical (internal) connection
        return c.proxyFor(oracle.jdbc.internal.OracleConnection.class);
    }

    @Override
    Object call(String sig, Object[] a) throws Exception {
        switch (sig) {
            case "setAutoCommit(boolean)":
                h2.setAutoCommit((Boolean) a[0]);
                return null;
            case "commit()":
                h2.commit();
                return null;
            case "rollback()":
                h2.rollback();
                return null;
            case "close()":
                h2.close();
                return null;
            case "createStatement()":
                return OraStatement.open(this, null);
            case "prepareStatement(String)":
                return OraStatement.open(this, (String) a[0]);
            case "setSessionTimeZone(String)":
                setSessionTimeZone((String) a[0]);
                return null;
            case "getSessionTimeZone()":
                return sessionTimeZone;
            case "physicalConnectionWithin()":
                return proxy;
            case "getTimestamptzInGmt()":
                // TIMESTAMPTZ.of(..) keeps its time in UTC, as Oracle's servers do
                return true;
            default:
                return UNSUPPORTED;
        }
    }

    private void setSessionTimeZone(String zone) throws SQLException {
        String z = zone.trim();
        try (Statement st = h2.createStatement()) {
            st.execute(z.equalsIgnoreCase("local") ? "SET TIME ZONE LOCAL"
                    : "SET TIME ZONE '" + z.replace("'", "''") + "'");
        }
        sessionTimeZone = z;
    }

    /** True for statements H2 cannot take and this class answers itself. */
    static boolean isOracleOnly(String sql) {
        return BLOCK.matcher(sql).matches() || ALTER.matcher(sql).matches();
    }

    /** Runs a PL/SQL block of execute immediate statements, an alter session, or hands sql to H2. */
    void run(String sql) throws SQLException {
        Matcher m = BLOCK.matcher(sql);
        if (m.matches()) {
            String body = m.group(1) + (m.group(1).endsWith(";") ? "" : ";");
            Matcher e = EXEC.matcher(body);
            int at = 0;
            while (at < body.length()) {
                e.region(at, body.length());
                // Oracle runs any PL/SQL in a block, but here every statement in the body must be
                // execute immediate or the call fails. Statements before the failing one have
                // already run.
                if (!e.lookingAt()) {
                    throw new SQLSyntaxErrorException("orastandin: only execute immediate statements are "
                            + "supported in a PL/SQL block, not: " + body.substring(at).trim());
                }
                String inner = null;
                for (int g = 1; g <= 7 && inner == null; g++) {
                    if (g != 5) {
                        inner = e.group(g);
                    }
                }
                run(e.group(7) != null ? inner.replace("''", "'") : inner);
                at = e.end();
            }
            return;
        }
        m = ALTER.matcher(sql);
        if (m.matches()) {
            alterSession(m.group(1));
            return;
        }
        try (Statement st = h2.createStatement()) {
            st.execute(sql);
        }
    }

    private void alterSession(String settings) throws SQLException {
        Matcher s = SETTING.matcher(settings);
        int at = 0;
        while (at < settings.length()) {
            s.region(at, settings.length());
            if (!s.lookingAt()) {
                throw new SQLSyntaxErrorException("orastandin: cannot read alter session set " + settings);
            }
            String name = s.group(1).toLowerCase(Locale.ROOT);
            String value = s.group(2);
            if (value.startsWith("'")) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            if (name.equals("time_zone")) {
                setSessionTimeZone(value);
            } else if (name.startsWith("nls_")) {
                nls.put(name, value);
                if (name.equals("nls_language") || name.equals("nls_territory")) {
                    // kept where the SYS_CONTEXT alias can read it in H2
                    try (Statement st = h2.createStatement()) {
                        st.execute("SET @ORA_" + name.toUpperCase(Locale.ROOT) + " = '"
                                + value.toUpperCase(Locale.ROOT).replace("'", "''") + "'");
                    }
                }
            } else {
                // Oracle takes many other session parameters, but here anything other than
                // time_zone or an nls_* name fails. Settings earlier in the same statement have
                // already taken effect.
                throw new SQLFeatureNotSupportedException("orastandin: alter session set " + name
                        + " is not supported");
            }
            at = s.end();
            while (at < settings.length() && Character.isWhitespace(settings.charAt(at))) {
                at++;
            }
        }
    }
}
