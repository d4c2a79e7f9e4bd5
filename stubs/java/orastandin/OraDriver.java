// Part of the Oracle stand-in in stubs/: stands in for Oracle's thin JDBC driver
// (oracle.jdbc.OracleDriver) by handing jdbc:oracle:thin:@host:port/NAME on to an H2 TCP server
// in Oracle mode.
package orastandin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OraDriver implements Driver {
    // @host:port/NAME, @host:port:NAME and @//host:port/NAME
    private static final Pattern URL = Pattern.compile(
            "jdbc:oracle:thin:@(?://)?([^:/@()\\s]+):(\\d+)[:/]([A-Za-z0-9_$#.\\-]+)");

    static {
        try {
            // Registered before DriverManager.getDrivers(): when DriverManager's own loading of the
            // drivers runs this, that call marks the loading done, and other threads connect at once.
            DriverManager.registerDriver(new OraDriver());
            // Oracle's own driver takes the same URLs, so it must come after this one.
            List<Driver> oracle = new ArrayList<>();
            for (Enumeration<Driver> e = DriverManager.getDrivers(); e.hasMoreElements(); ) {
                Driver d = e.nextElement();
                if (d.getClass().getName().startsWith("oracle.jdbc.")) {
                    oracle.add(d);
                }
            }
            for (Driver d : oracle) {
                DriverManager.deregisterDriver(d);
                DriverManager.registerDriver(d);
            }
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The H2 URL for an Oracle thin URL, or null if the URL is not one of ours. */
    static String h2Url(String url) {
        // Oracle's driver also takes TNS descriptors, net service names and URLs without a port,
        // but these give null here.
        Matcher m = url == null ? null : URL.matcher(url);
        if (m == null || !m.matches()) {
            return null;
        }
        return "jdbc:h2:tcp://" + m.group(1) + ":" + m.group(2) + "/" + m.group(3) + ";MODE=Oracle";
    }

    @Override
    public boolean acceptsURL(String url) {
        return h2Url(url) != null;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        String h2 = h2Url(url);
        if (h2 == null) {
            return null;
        }
        // Other connection properties, which Oracle's driver reads, are dropped.
        Properties p = new Properties();
        for (String key : new String[] {"user", "password"}) {
            if (info != null && info.getProperty(key) != null) {
                p.setProperty(key, info.getProperty(key));
            }
        }
        Connection c = org.h2.Driver.load().connect(h2, p);
        return OraConnection.open(c);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("orastandin: getParentLogger is not supported");
    }
}
