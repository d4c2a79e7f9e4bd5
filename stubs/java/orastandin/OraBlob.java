// Part of the Oracle stand-in in stubs/: stands in for an oracle.sql.BLOB read from Oracle; it
// holds the bytes read from H2 instead of a LOB locator.
package orastandin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Arrays;

import oracle.sql.BLOB;

final class OraBlob extends BLOB {
    private static final byte[] NO_LOCATOR = new byte[0];
    private final byte[] bytes;

    OraBlob(byte[] bytes) {
        super();
        this.bytes = bytes;
    }

    @Override
    public long length() {
        return bytes.length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        if (pos < 1 || length < 0) {
            throw new SQLException("orastandin: bad BLOB position " + pos + " or length " + length);
        }
        int from = (int) Math.min(pos - 1, bytes.length);
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(bytes);
    }

    /** There is no locator behind this BLOB. */
    @Override
    public byte[] shareBytes() {
        return NO_LOCATOR;
    }

    @Override
    public long getLength() {
        return 0;
    }

    @Override
    public String toString() {
        return "orastandin.OraBlob[" + bytes.length + " bytes]";
    }
}
