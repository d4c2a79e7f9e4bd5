/*
 * Reads a CLOB sent as chunks, each a big-endian 4-byte length followed by that many UTF-8 bytes,
 * and returns each chunk as a decoded String until a zero length ends the data. The read array and
 * byte buffer are reused across calls, so an instance serves one stream from one thread at a time.
 */
package rentatra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Oracle socket CLOB 
public class socketClobReader {
    private final InputStream inpS;
    private byte[] lenBytes = new byte[4];
    private final ByteArrayOutputStream chunkBuf;
    private final int readSize;
    private static final String CharsetName = "UTF-8";

    private byte[] data = null;

    public socketClobReader(InputStream inp, int buffSize) {
        inpS = inp;
        chunkBuf = new ByteArrayOutputStream(buffSize);
        // At least 1, so a positive chunk never gets an empty read array.
        readSize = Math.max(buffSize, 1);
    }

    // reads one length-prefixed UTF-8 chunk; null when the length is zero
    public String getChunk() throws IOException {
        chunkBuf.reset();
        int chunkSize = readInt();
        if (chunkSize == 0)
            return null;
        if (chunkSize < 0)
            throw new IOException("Invalid CLOB chunk length: " + chunkSize);
        int ir;

        int pieceSize = Math.min(chunkSize, readSize);
        // The array only grows and is kept for later chunks.
        if (data == null || data.length < pieceSize) {
            data = new byte[pieceSize];
        }

        int rest = chunkSize;
        while (rest > 0) {

            // If the stream ends early, the chunk is decoded from the bytes received.
            if ((ir = inpS.read(data, 0, Math.min(rest, data.length))) < 0) {

                break;
            }
            if (ir == 0)
                continue;
            rest -= ir;
            chunkBuf.write(data, 0, ir);

        }
        return chunkBuf.toString(CharsetName);
    }

    private int readInt() throws IOException {

        lenBytes[0] = (byte) inpS.read();
        lenBytes[1] = (byte) inpS.read();
        lenBytes[2] = (byte) inpS.read();
        lenBytes[3] = (byte) inpS.read();
        int value = (lenBytes[0] & 0xFF) << 24 | (lenBytes[1] & 0xFF) << 16 | (lenBytes[2] & 0xFF) << 8
                | (lenBytes[3] & 0xFF);
        return value;
    }
}
