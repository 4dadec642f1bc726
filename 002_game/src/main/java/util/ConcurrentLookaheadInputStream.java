package util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**A class that can read an InputStream in parallel to the user, and then feed the read data to the end user. */
@SuppressWarnings("unused")
public class ConcurrentLookaheadInputStream extends InputStream {
    /**A sentinel byte array appended to the buffer upon the end of the backing stream.*/
    protected static final byte[] NULL=new byte[0];

    /**The stored byte arrays coming from the backing stream.*/
    protected BlockingQueue<byte[]> bytes;

    /**The current byte array from the backing stream that gets called in the read method.*/
    protected byte[] currentBytes = null;

    /**A pointer to the current element in the current byte array .*/
    protected int currentBytesPtr = -1;

    /**An IOException that was thrown while reading or closing the backing stream.*/
    protected IOException error = null;

    /**The underlying thread fetching bytes from the backing stream.*/
    protected Thread t;

    /**Whether input is desired from the backing stream.*/
    protected volatile boolean running = true;

    /**Whether to underperform when reading bytes to avoid blocking indefinitely.*/
    protected final boolean underperform;

    /**The backing stream, kept so close() can unblock a reader waiting on it.*/
    private final InputStream backing;


    public ConcurrentLookaheadInputStream(InputStream backingStream) {
        this(backingStream, 4096, 16, false);
    }

    /**
     * bufSize caps each chunk. If maxBufferCount is below 1, the queue is unbounded; otherwise the
     * reader blocks once that many chunks are waiting.
     */
    public ConcurrentLookaheadInputStream(InputStream backingStream, int bufSize, int maxBufferCount, boolean underperform) {
        this.underperform = underperform;
        this.backing = backingStream;
        if (maxBufferCount < 1) {
            bytes = new LinkedBlockingQueue<>();
        } else {
            bytes = new ArrayBlockingQueue<>(maxBufferCount);
        }
        t = new Thread(ConcurrentLookaheadInputStream.class.getSimpleName() + "-thread") {
            @Override
            public void run() {
                try {
                    byte[] buf = new byte[bufSize];
                    int read;
                    readLoop:
                    while (running) {
                        read = backingStream.read(buf);
                        switch (read) {
                            case -1:
                                break readLoop;
                            default:
                                if (read > 0) {
                                    // The bytes are copied because buf is reused by the next read.
                                    // Empty chunks are skipped, because read() would index past an
                                    // empty array.
                                    bytes.put(Arrays.copyOf(buf, read));
                                }
                                break;
                        }
                    }
                } catch (InterruptedException err) {
                    // Only close() interrupts, and it clears running first. The interrupt flag is
                    // restored.
                    assert !running;
                    this.interrupt();
                } catch (IOException err) {
                    // A failure caused by close() shutting the backing stream is not kept.
                    if (running) error = err;
                } finally {
                    // The backing stream is closed on every exit path, and any failure is kept for
                    // the consumer.
                    try {
                        backingStream.close();
                    } catch (IOException err) {
                        error = err;
                    }
                    running = false;
                    try {
                        // The sentinel wakes a consumer blocked in take(). After an interrupt from
                        // close() this put throws and is ignored, and close() then sets t to null
                        // so nothing waits on it.
                        bytes.put(NULL);
                    } catch (InterruptedException ignored) {}
                }
            }
        };
        // Daemon, so a stream that is never closed does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public int read() throws IOException {
        //This is a blocking method, as does not care about underperformance boolean and calls on blocking fetchBytes method
        if (!this.fetchBytes()) return -1;
        // Masked to 0..255 so -1 stays reserved for end of stream.
        int r = this.currentBytes[this.currentBytesPtr] & 0xff;
        //does not bounds-test the increment, since the fetchBytes method will do so if necessary
        ++this.currentBytesPtr;//if incrementing from length - 1 to length, the next call to fetchBytes fetches a new byte array
        return r;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 only when no byte is available at all. It may block for the first chunk even
        // when len is 0.
        if (!this.fetchBytes()) return -1;
        int totalRead = 0;
        while(len>0){
            int remaining=this.currentBytes.length-this.currentBytesPtr;
            if(len<remaining){
                System.arraycopy(this.currentBytes, this.currentBytesPtr, b, off, len);
                this.currentBytesPtr+=len;
                totalRead+=len;
                break;
            }else{//len >= remaining
                System.arraycopy(this.currentBytes, this.currentBytesPtr, b, off, remaining);
                this.currentBytesPtr=this.currentBytes.length;
                off+=remaining;
                len-=remaining;
                totalRead+=remaining;
                // With underperform set, the method stops after draining one chunk instead of
                // blocking for the next.
                if(len==0 || underperform || !this.fetchBytes()){
                    break;
                }
                //otherwise, continue to the next iteration to read the newly fetched bytes
            }
        }
        return totalRead;
    }

    @Override
    public int available() throws IOException {
        // Blocks until a chunk arrives or the stream ends.
        if (!this.fetchBytes()) return 0;
        return this.currentBytes.length - this.currentBytesPtr;
    }

    /**Ensures there are unused bytes in this's internal buffers.
     *
     * @return true if the buffer was successfully updated, false if no new bytes are available.
     * @throws IOException if an error is detected while fetching the bytes.*/
    protected boolean fetchBytes() throws IOException {
        if (this.currentBytes == null || this.currentBytesPtr >= this.currentBytes.length) {
            try {
                // Once the sentinel has been consumed, t is null, and this keeps later calls from
                // blocking forever on an empty queue.
                if (this.t == null) return false;//the reader thread has finished, so nothing's left
                this.currentBytes = this.bytes.take();
                this.currentBytesPtr = 0;
                if (this.currentBytes != NULL) {
                    return true;
                } else {//end of stream
                    // Joining makes the reader's write to error visible before it is checked.
                    this.t.join();
                    this.t = null;
                    if (this.error != null) {
                        throw this.error;
                    } else {
                        return false;
                    }
                }
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while fetching bytes", e);
            }
        } else {//this.currentBytes is not null and this.currentBytes has remaining unused bytes
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        // running must be cleared before the interrupt so the reader exits its loop and its
        // assertion holds.
        this.running = false;
        if (this.t != null) {
            try {
                this.t.interrupt();
                // Closing the backing stream unblocks a reader waiting in its read.
                try {
                    this.backing.close();
                } catch (IOException ignored) {}
                this.t.join();
                this.t = null;
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while closing stream", e);
            }
        }
        // A reader error is rethrown here even if no read ever saw it.
        if (this.error != null) throw this.error;
    }
}
