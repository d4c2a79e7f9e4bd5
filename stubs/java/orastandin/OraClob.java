// Part of the Oracle stand-in in stubs/: stands in for an oracle.sql.CLOB read from Oracle; it
// holds the text read from H2 instead of a LOB locator.
package orastandin;

import java.io.Reader;
import java.io.StringReader;

import oracle.sql.CLOB;

final class OraClob extends CLOB {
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
    public Reader getCharacterStream() {
        return new StringReader(text);
    }

    // nothing to release: the value is held in memory
    @Override
    public void free() {
    }
}
