/*
 * Contract for a row buffer: column values go in by index, text is flushed out, and two locks
 * guard access.
 */
package rentatra;

public interface IBufMan {
    public void processObject(Object obj, int no) throws Exception;
    public long getBytes();
    public void flushBuffer(boolean force) throws Exception;
    public void setLobSz(long lsize);
    public void lock();
    public boolean trylock();
    public void unlock();
    public void outlock();
    public void outunlock();
}
