// Part of the Oracle stand-in in stubs/: stands in for an oracle.sql.BLOB read from Oracle; it
// holds the bytes read from H2 instead of a LOB locator.
package orastandin;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import oracle.sql.BLOB;

final class OraBlob extends BLOB {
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
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(bytes);
    }

    // nothing to release: the value is held in memory
    @Override
    public void free() {
    }
}
