// Part of the Oracle stand-in in stubs/: stands in for oracle.jdbc.OracleResultSet over an H2
// result set, turning H2 values into the oracle.sql values Oracle's driver gives.
package orastandin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.Period;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BINARY_DOUBLE;
import oracle.sql.BINARY_FLOAT;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.DATE;
import oracle.sql.Datum;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.NUMBER;
import oracle.sql.RAW;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPTZ;

/**
 * Only next, close, getMetaData, getString(int) and getOracleObject(int) are answered here. Every
 * other OracleResultSet call, including getString by column label, fails through Handler rather
 * than working as it does in Oracle's driver. Column types are mapped once, in the constructor, so
 * each getOracleObject call builds its oracle.sql value from an H2 read.
 */
final class OraResultSet extends Handler {
    // 871 (Oracle's UTF8) is the character set RentaTra rebuilds CHAR values in
    private static final CharacterSet UTF8 = CharacterSet.make(CharacterSet.UTF8_CHARSET);

    private final ResultSet h2;
    private final String[] types;

    private OraResultSet(ResultSet h2) throws SQLException {
        super(h2);
        this.h2 = h2;
        ResultSetMetaData md = h2.getMetaData();
        types = new String[md.getColumnCount() + 1];
        for (int i = 1; i < types.length; i++) {
            types[i] = OraMetaData.typeName(md, i);
        }
    }

    static OracleResultSet open(ResultSet h2) throws SQLException {
        return new OraResultSet(h2).proxyFor(OracleResultSet.class);
    }

    @Override
    Object call(String sig, Object[] a) throws Exception {
        switch (sig) {
            case "next()":
                return h2.next();
            case "close()":
                h2.close();
                return null;
            case "getMetaData()":
                return OraMetaData.open(h2.getMetaData());
            case "getString(int)":
                return h2.getString((Integer) a[0]);
            case "getOracleObject(int)":
                return oracleObject((Integer) a[0]);
            default:
                return UNSUPPORTED;
        }
    }

    private Datum oracleObject(int i) throws SQLException {
        switch (types[i]) {
            case "NUMBER": {
                java.math.BigDecimal v = h2.getBigDecimal(i);
                return v == null ? null : new NUMBER(v);
            }
            case "VARCHAR2":
            case "CHAR": {
                String v = h2.getString(i);
                return v == null ? null : new CHAR(v, UTF8);
            }
            case "DATE": {
                LocalDateTime v = h2.getObject(i, LocalDateTime.class);
                return v == null ? null : new DATE(dateBytes(v, false));
            }
            case "TIMESTAMP": {
                LocalDateTime v = h2.getObject(i, LocalDateTime.class);
                return v == null ? null : new TIMESTAMP(dateBytes(v, true));
            }
            case "TIMESTAMP WITH TIME ZONE": {
                OffsetDateTime v = h2.getObject(i, OffsetDateTime.class);
                return v == null ? null : TIMESTAMPTZ.of(v);
            }
            case "INTERVALDS": {
                Duration v = h2.getObject(i, Duration.class);
                return v == null ? null : new INTERVALDS(dayToSecond(v));
            }
            case "INTERVALYM": {
                Period v = h2.getObject(i, Period.class);
                return v == null ? null : new INTERVALYM(yearToMonth(v));
            }
            case "BINARY_FLOAT": {
                float v = h2.getFloat(i);
                return h2.wasNull() ? null : new BINARY_FLOAT(v);
            }
            case "BINARY_DOUBLE": {
                double v = h2.getDouble(i);
                return h2.wasNull() ? null : new BINARY_DOUBLE(v);
            }
            case "RAW": {
                byte[] v = h2.getBytes(i);
                return v == null ? null : new RAW(v);
            }
            case "CLOB": {
                String v = h2.getString(i);
                // The CLOB holds the whole text in memory rather than a LOB locator, so reading it
                // never goes back to the database, unlike the CLOB that Oracle's driver returns.
                return v == null ? null : new OraClob(v);
            }
            case "BLOB": {
                byte[] v = h2.getBytes(i);
                return v == null ? null : new OraBlob(v);
            }
            default:
                throw new SQLFeatureNotSupportedException("orastandin: getOracleObject for type " + types[i]
                        + " is not supported");
        }
    }

    /**
     * Oracle's bytes for a DATE or TIMESTAMP: century and year (each + 100), month, day, hour,
     * minute and second (each + 1), then any nanoseconds in 4 bytes. Built from the fields, as
     * DATE.of/TIMESTAMP.of go through the JVM's time zone and move times that fall in a DST gap.
     */
    private static byte[] dateBytes(LocalDateTime t, boolean withNanos) {
        int nanos = withNanos ? t.getNano() : 0;
        byte[] b = new byte[nanos == 0 ? 7 : 11];
        b[0] = (byte) (100 + t.getYear() / 100);
        b[1] = (byte) (100 + t.getYear() % 100);
        b[2] = (byte) t.getMonthValue();
        b[3] = (byte) t.getDayOfMonth();
        b[4] = (byte) (t.getHour() + 1);
        b[5] = (byte) (t.getMinute() + 1);
        b[6] = (byte) (t.getSecond() + 1);
        if (nanos != 0) {
            b[7] = (byte) (nanos >> 24);
            b[8] = (byte) (nanos >> 16);
            b[9] = (byte) (nanos >> 8);
            b[10] = (byte) nanos;
        }
        return b;
    }

    /** Oracle's text for an INTERVAL DAY TO SECOND, e.g. "-1 2:3:4.500000000". */
    private static String dayToSecond(Duration d) {
        Duration abs = d.abs();
        return String.format("%s%d %d:%d:%d.%09d", d.isNegative() ? "-" : "", abs.toDays(), abs.toHoursPart(),
                abs.toMinutesPart(), abs.toSecondsPart(), abs.toNanosPart());
    }

    /** Oracle's text for an INTERVAL YEAR TO MONTH, e.g. "-1-2". */
    private static String yearToMonth(Period p) {
        long months = p.toTotalMonths();
        return (months < 0 ? "-" : "") + Math.abs(months) / 12 + "-" + Math.abs(months) % 12;
    }
}
