// Part of the Oracle stand-in in stubs/: stands in for an oracle.sql.CLOB read from Oracle; it
// holds the text read from H2 instead of a LOB locator.
package orastandin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import oracle.sql.CLOB;

final class OraClob extends CLOB {
    private static final byte[] NO_LOCATOR = new byte[0];
    private final String text;

    OraClob(String text) {
        super();
        this.text = text;
    }

    @Override
    public long length() {
        return text.length();
    }

    @Override
    public String getSubString(long pos, int length) throws SQLException {
        if (pos < 1 || length < 0) {
            throw new SQLException("orastandin: bad CLOB position " + pos + " or length " + length);
        }
        int from = (int) Math.min(pos - 1, text.length());
        return text.substring(from, Math.min(text.length(), from + length));
    }

    @Override
    public Reader getCharacterStream() {
        return new StringReader(text);
    }

    @Override
    public InputStream getAsciiStream() {
        // one byte a character, '?' for what ASCII lacks
        byte[] b = new byte[text.length()];
        for (int i = 0; i < b.length; i++) {
            char c = text.charAt(i);
            b[i] = (byte) (c < 128 ? c : '?');
        }
        return new ByteArrayInputStream(b);
    }

    /** There is no locator behind this CLOB. */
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
        return "orastandin.OraClob[" + text.length() + " chars]";
    }
}
