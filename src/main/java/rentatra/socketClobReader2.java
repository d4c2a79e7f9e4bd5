package rentatra;

import java.io.IOException;
import java.io.InputStream;

public class socketClobReader2 {
// Reader for Oracle CLOB sent over a socket as 2-byte characters
    public final InputStream inpS;

    /**
     * Reused for each 2-byte unit; the reader keeps state and is not thread-safe.
     */
    private final byte[] pair=new byte[2];

    private int cur, pos;

    /**
     * Set when the zero pair ended a call that had read characters; the next call returns -1.
     */
    private boolean ended = false;

    public  socketClobReader2(InputStream inpS_)
    {
            inpS=inpS_;
    }


    //Fills bufclob with characters; returns the count, or -1 once the terminating zero pair is reached.
    public int read(char[] bufclob) throws IOException, Exception
    {
        // The return value is the count filled in this call; an earlier partial fill is not
        // resumed.
        pos=0;
        if (ended) {
            ended = false;
            return -1;
        }
        while(true)
            {
                // End of stream at a character boundary returns the characters read so far, which
                // can be 0.
                if ((cur=inpS.read()) == -1) return pos;
                pair[0]=(byte)(cur);
                
                if ((cur=inpS.read())== -1) throw new Exception("Unexpected end of data in CLOB");
                pair[1]=(byte)(cur);

                // If the zero pair comes after some characters in the same call, those characters
                // are returned first and -1 comes with the next call.
                if (pair[0]==(byte)0 && pair[1]==(byte)0) {//reached the end of data:2 bytes of zeros
                    if (pos == 0) return -1;
                    ended = true;
                    return pos;
                }

                //merge 2 bytes into 1 UCS-2 char
                bufclob[pos]=(char) (((pair[0] & 0xFF) << 8)+ (pair[1] & 0xFF));
                pos+=1;
                // A full buffer returns at once; the next call continues with the next pair.
                if (pos==bufclob.length) return pos;
		
		
            }
    }


}
