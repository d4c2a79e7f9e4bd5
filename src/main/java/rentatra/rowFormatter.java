package rentatra;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The rowFormatter Callable formats one row of column objects into one of the
 * shared IBufMan buffers.
 *
 */
public class rowFormatter implements Callable<Long> {
    private final Object[] cols;
    private IBufMan buf;
    private final IBufMan[] bufs;
    private final ReentrantLock outlock;
    private final Job job;
    private long bytes;

    private final boolean bytes_measure;

    private final int bn;

    public rowFormatter(Object[] cols, IBufMan[] bufs, int bn, Job job) {
        this.cols = cols;
        this.bufs = bufs;
        this.job = job;
        this.bytes_measure = this.job.bytes_measure;
        this.outlock = this.job.lock;
        this.bn = bn;
        this.buf = null;

    }

    /**
     * The call method iterates the object list and passes each object to the
     * processObject method of the IBufMan implementation.
     * 
     * The preferred buffer bn is used if it can be locked; otherwise the other
     * buffers are tried until one of them is free.
     * 
     * The output lock, if held by this thread, and the buffer are unlocked in
     * the finally block.
     * 
     */

    @Override
    public Long call() {

        // Stops early once any formatter in the job has failed.
        if (this.job.formatterErr)
            return -1L;
        if (cols == null)
            return -1L;

        buf = null;

        // The preferred buffer is tried first; only if another thread holds it are all buffers
        // scanned.
        if (bufs[bn].trylock()) {
            buf = bufs[bn];
        } else {
            // Spins with a 50 ms pause until any buffer is free; an interrupt reports a job error
            // and returns -1 without holding a buffer.
            while (buf == null) {

                for (int i = 0; i < bufs.length; i++) {
                    if (bufs[i].trylock()) {
                        buf = bufs[i];
                        break;
                    }
                }
                if (buf == null) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        this.job.setFormatterError(e.toString());
                        return -1L;
                    }
                }
            }
        }
        try {
            int ind = 0;

            for (Object col : cols) {
                // Checked per column so that a failure elsewhere stops this row quickly, with the
                // buffer still unlocked in finally.
                if (this.job.formatterErr)
                    return -1L;
                buf.processObject(col, ind);

                ind++;
            }
            // Passing true forces the formatted row out of the buffer before its byte count is
            // read.
            buf.flushBuffer(true);
            bytes = buf.getBytes();

        } catch (Exception e) {
            bytes = -1;
            this.job.setFormatterError(e.toString());

        }

        finally

        {
            // The output lock may have been taken inside processObject or flushBuffer, so it is
            // released here only if this thread holds it.
            if (outlock != null && outlock.isHeldByCurrentThread())
                outlock.unlock();
            buf.unlock();
        }
        if (bytes != -1) {
            // The global byte total is incremented even when it then exceeds the limit, so later
            // rows fail too.
            if (Main.MAXDBSIZE != null && Main.bytesCount.addAndGet(bytes) > Main.MAXDBSIZE) {
                bytes = -1;
                this.job.setFormatterError("The maximum licensed database size has been exceeded.");
                return bytes;
            }
            // Progress is counted in rows or in bytes, depending on the job setting.
            if (!bytes_measure)
                Main.recCount.incrementAndGet(); // add row number to global row count
            else
                Main.recCount.addAndGet(bytes);
        }
        return bytes;
    }

}
