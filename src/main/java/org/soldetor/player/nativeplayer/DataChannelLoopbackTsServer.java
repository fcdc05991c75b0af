package org.soldetor.player.nativeplayer;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Loopback HTTP-like server that streams offered TS chunks to a local player.
 *
 * <p>The server binds only to 127.0.0.1 on a random port and serves a single
 * unguessable path; any other request is answered with 404.
 */
public final class DataChannelLoopbackTsServer {
    /**
     * Receives each key=value diagnostic line on whichever thread produced it: the caller of
     * start, offerChunk, markEnd or stop, the accept thread, or a client thread. Calls can
     * therefore arrive concurrently.
     */
    public interface Listener {
        void onDiagnostic(String line);
    }

    /**
     * Live mode drops the oldest buffered payloads when the configured memory cap
     * is reached. DVR mode is lossless: producer enqueue is throttled by consumer
     * backpressure until the client drains the buffer back below the cap.
     */
    public enum BufferMode {
        /**
         * Also chosen when the package-private constructor is given a null mode.
         */
        LIVE_DROP_OLDEST,
        DVR_LOSSLESS_BACKPRESSURE
    }

    /**
     * The cap used by the public constructors.
     */
    private static final long DEFAULT_MAX_PENDING_BYTES = 64L * 1024L * 1024L;
    /**
     * Used both as the accept timeout, so the accept loop wakes at least every 15 s to recheck
     * running, and as each client socket's read timeout while its request is read.
     */
    private static final int SOCKET_TIMEOUT_MS = 15_000;

    private final Listener listener;
    private final BufferMode bufferMode;
    private final long maxPendingBytes;
    /**
     * Monitor for the queue, pendingBytes and the transfer counters, and for wait/notifyAll
     * between producers and client threads. It is separate from the instance monitor that start,
     * stop, playbackUri and closeServerSocketQuietly synchronize on.
     */
    private final Object lock = new Object();
    private final LinkedList<byte[]> pendingChunks = new LinkedList<>();
    private final SecureRandom secureRandom = new SecureRandom();

    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * running means the listener is open and chunks are accepted; ended means no further chunks
     * are taken, and clients close once the queue is empty.
     */
    private volatile boolean running;
    private volatile boolean ended;
    /**
     * The only request path answered with 200; a new one is generated on every start, so a URI
     * from an earlier run gets 404 or no connection.
     */
    private String path;
    private Uri playbackUri;
    /**
     * Sum of the lengths of the arrays in pendingChunks, changed only while lock is held.
     */
    private long pendingBytes;
    private long totalBytesAccepted;
    private long totalBytesServed;
    private long chunksAccepted;
    private long chunksDropped;
    private long backpressureWaitCount;
    private long peakPendingBytes;
    private long clientCount;

    /**
     * Lets package code pick a cap other than the 64 MiB default; a zero or negative cap is
     * rejected before any field is set.
     */
    DataChannelLoopbackTsServer(Listener listener, BufferMode bufferMode, long maxPendingBytes) {
        if (maxPendingBytes <= 0L) {
            throw new IllegalArgumentException("maxPendingBytes must be positive.");
        }
        this.listener = listener;
        this.bufferMode = bufferMode == null ? BufferMode.LIVE_DROP_OLDEST : bufferMode;
        this.maxPendingBytes = maxPendingBytes;
    }

    public DataChannelLoopbackTsServer(Listener listener) {
        this(listener, BufferMode.LIVE_DROP_OLDEST);
    }

    public DataChannelLoopbackTsServer(Listener listener, BufferMode bufferMode) {
        this(listener, bufferMode, DEFAULT_MAX_PENDING_BYTES);
    }

    /**
     * Returns true without changes while already running; otherwise it resets every counter, the
     * queue and the ended flag, so statistics describe one run only.
     */
    public synchronized boolean start() {
        if (running) {
            diagnostic("phase22_7b_loopback_server_already_running=true");
            return true;
        }
        try {
            ended = false;
            pendingChunks.clear();
            pendingBytes = 0L;
            totalBytesAccepted = 0L;
            totalBytesServed = 0L;
            chunksAccepted = 0L;
            chunksDropped = 0L;
            backpressureWaitCount = 0L;
            peakPendingBytes = 0L;
            clientCount = 0L;
            // 24 random bytes become 48 hex characters, giving a path like /lts_live/ followed by
            // 48 hex digits and .ts.
            path = "/lts_live/" + randomHex(24) + ".ts";
            // Port 0 lets the OS choose a free port, 8 is the connection backlog, and binding to
            // the loopback address keeps the socket off other interfaces.
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            serverSocket.setSoTimeout(SOCKET_TIMEOUT_MS);
            int port = serverSocket.getLocalPort();
            playbackUri = new Uri.Builder()
                    .scheme("http")
                    .encodedAuthority("127.0.0.1:" + port)
                    .encodedPath(path)
                    .build();
            // Must be set before the thread starts, or acceptLoop would see false and exit at
            // once.
            running = true;
            acceptThread = new Thread(new Runnable() {
                @Override public void run() {
                    acceptLoop();
                }
            }, "lts-22-7b-loopback-ts");
            acceptThread.setDaemon(true);
            acceptThread.start();
            diagnostic("phase22_7b_loopback_server_started=true"
                    + " bind_host=127.0.0.1"
                    + " random_port_assigned=true"
                    + " path_token_printed=false"
                    + " tvheadend_url_known_by_android=false"
                    + " tvheadend_credentials_known_by_android=false");
            diagnostic("phase_dvr_tv_loopback_buffer_mode=" + safeBufferMode()
                    + " max_pending_bytes=" + maxPendingBytes
                    + " live_default_preserved=" + (bufferMode == BufferMode.LIVE_DROP_OLDEST));
            return true;
        } catch (Exception exc) {
            running = false;
            playbackUri = null;
            path = null;
            closeServerSocketQuietly();
            diagnostic("phase22_7b_loopback_server_start_failed=" + exc.getClass().getSimpleName());
            return false;
        }
    }

    public synchronized Uri playbackUri() {
        return playbackUri;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Ignores null or empty data and any call before start, after markEnd or after stop, without a
     * diagnostic. The bytes are copied, so the caller may reuse its array after the call returns.
     */
    public void offerChunk(byte[] data) {
        if (data == null || data.length == 0 || !running || ended) {
            return;
        }
        // The copy is made before taking lock, so the lock is held only for queue work.
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        synchronized (lock) {
            if (bufferMode == BufferMode.DVR_LOSSLESS_BACKPRESSURE) {
                boolean waited = false;
                // Blocks only while the queue is non-empty and the new chunk would exceed the cap.
                // With a cap of 100, 90 pending and a 20-byte chunk, it waits until clients drain
                // pending to 80 or less. An empty queue always admits the chunk, even one larger
                // than the cap.
                while (running
                        && !ended
                        && pendingBytes > 0L
                        && pendingBytes + copy.length > maxPendingBytes) {
                    if (!waited) {
                        waited = true;
                        backpressureWaitCount++;
                        diagnostic("phase_dvr_tv_loopback_backpressure_wait=true"
                                + " pending_bytes=" + pendingBytes
                                + " max_pending_bytes=" + maxPendingBytes
                                + " chunks_dropped=" + chunksDropped);
                    }
                    try {
                        // The one-second timeout makes the loop recheck running and ended even
                        // without a notify; nextChunk's notifyAll wakes it after each removal.
                        lock.wait(1000L);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the chunk is discarded without being
                        // queued.
                        Thread.currentThread().interrupt();
                        diagnostic("phase_dvr_tv_loopback_backpressure_interrupted=true");
                        return;
                    }
                }
                // A stop or markEnd during the wait discards the chunk instead of queuing it.
                if (!running || ended) {
                    if (waited) {
                        diagnostic("phase_dvr_tv_loopback_backpressure_released=false reason=stream_stopped");
                    }
                    return;
                }
                if (waited) {
                    diagnostic("phase_dvr_tv_loopback_backpressure_released=true"
                            + " pending_bytes=" + pendingBytes
                            + " chunks_dropped=" + chunksDropped);
                }
            } else {
                // Evicts from the head until the new chunk fits or nothing is left. With a cap of
                // 100, queued sizes 30, 40 and 20, and a new 25-byte chunk: dropping the 30 leaves
                // 60, and 60 + 25 = 85 fits, so one chunk is dropped. A chunk larger than the cap
                // empties the queue and is still added.
                while (pendingBytes + copy.length > maxPendingBytes && !pendingChunks.isEmpty()) {
                    byte[] dropped = pendingChunks.removeFirst();
                    pendingBytes -= dropped.length;
                    chunksDropped++;
                }
            }
            pendingChunks.add(copy);
            pendingBytes += copy.length;
            totalBytesAccepted += copy.length;
            chunksAccepted++;
            peakPendingBytes = Math.max(peakPendingBytes, pendingBytes);
            // Logs the first five chunks and every 5000th. Because chunksDropped stays at 1 until
            // another drop, it also logs every acceptance while exactly one chunk has been
            // dropped.
            if (chunksAccepted <= 5 || chunksAccepted % 5000L == 0 || chunksDropped == 1L) {
                diagnostic("phase22_7b_loopback_chunk_accepted=true"
                        + " chunks=" + chunksAccepted
                        + " total_bytes=" + totalBytesAccepted
                        + " pending_bytes=" + pendingBytes
                        + " chunks_dropped=" + chunksDropped
                        + " buffer_mode=" + safeBufferMode()
                        + " contents_printed=false");
            }
            // Wakes clients waiting in nextChunk as well as other DVR producers waiting for room.
            lock.notifyAll();
        }
    }

    /**
     * Chunks already queued are still served: nextChunk hands them out and returns null only once
     * the queue is empty. The listener stays open and running stays true.
     */
    public void markEnd() {
        // Set before notifying, so woken waiters see it when they recheck their conditions.
        ended = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        diagnostic("phase22_7b_loopback_server_end_marked=true"
                + " total_bytes_accepted=" + totalBytesAccepted
                + " total_bytes_served=" + totalBytesServed
                + " chunks_accepted=" + chunksAccepted
                + " chunks_dropped=" + chunksDropped
                + " backpressure_waits=" + backpressureWaitCount
                + " peak_pending_bytes=" + peakPendingBytes
                + " buffer_mode=" + safeBufferMode());
    }

    /**
     * Returns early only when the server is neither running nor holding a socket, so stopping
     * after a failed start or a second stop does nothing.
     */
    public synchronized void stop(String reason) {
        if (!running && serverSocket == null) {
            return;
        }
        // Cleared before the socket is closed, so acceptLoop treats the resulting accept exception
        // as shutdown and does not log it.
        running = false;
        ended = true;
        closeServerSocketQuietly();
        // Queued data is discarded rather than drained, so clients end at their next nextChunk
        // call. notifyAll releases both blocked producers and waiting clients.
        synchronized (lock) {
            pendingChunks.clear();
            pendingBytes = 0L;
            lock.notifyAll();
        }
        diagnostic("phase22_7b_loopback_server_stopped=true"
                + " reason=" + safeTag(reason)
                + " total_bytes_accepted=" + totalBytesAccepted
                + " total_bytes_served=" + totalBytesServed
                + " chunks_accepted=" + chunksAccepted
                + " chunks_dropped=" + chunksDropped
                + " backpressure_waits=" + backpressureWaitCount
                + " peak_pending_bytes=" + peakPendingBytes
                + " buffer_mode=" + safeBufferMode()
                + " client_count=" + clientCount);
    }

    /**
     * Runs on the accept thread until running is false. A timeout just loops back to recheck the
     * flag, and each accepted socket is handed to its own daemon thread so one slow player does
     * not block further accepts.
     */
    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = serverSocket == null ? null : serverSocket.accept();
                if (socket == null) {
                    continue;
                }
                clientCount++;
                Thread clientThread = new Thread(new ClientRunnable(socket),
                        "lts-22-7b-loopback-client");
                clientThread.setDaemon(true);
                clientThread.start();
            } catch (SocketTimeoutException ignored) {
                // Poll for stop transitions without busy looping.
            } catch (IOException exc) {
                if (running) {
                    diagnostic("phase22_7b_loopback_accept_error=" + exc.getClass().getSimpleName());
                }
            } catch (Exception exc) {
                if (running) {
                    diagnostic("phase22_7b_loopback_accept_unexpected=" + exc.getClass().getSimpleName());
                }
            }
        }
        diagnostic("phase22_7b_loopback_accept_loop_exited=true");
    }

    /**
     * Reads the request line and skips the headers. Anything but a GET for exactly the current
     * path gets an empty 404. Otherwise it sends a 200 header with no Content-Length and
     * Connection: close, so the player sees the body end when the socket closes.
     */
    private void serveClient(Socket socket) {
        long clientBytes = 0L;
        long clientChunks = 0L;
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(SOCKET_TIMEOUT_MS);
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = reader.readLine();
            String requestedPath = parseRequestPath(requestLine);
            String line;
            // Reads until the blank line that ends the headers, or until end of stream.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                // Skip the request headers.
            }
            OutputStream out = socket.getOutputStream();
            // Compared as a whole string, so a query string or trailing characters on the path
            // also produce 404.
            if (requestedPath == null || !requestedPath.equals(path)) {
                writeAscii(out, "HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n");
                diagnostic("phase22_7b_loopback_request_rejected=true path_printed=false");
                return;
            }
            writeAscii(out,
                    "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: video/MP2T\r\n" +
                    "Cache-Control: no-store, no-cache, must-revalidate\r\n" +
                    "Pragma: no-cache\r\n" +
                    "Connection: close\r\n" +
                    "X-Content-Type-Options: nosniff\r\n" +
                    "\r\n");
            diagnostic("phase22_7b_loopback_client_connected=true path_token_printed=false");
            // Every client thread takes from the same queue, so each chunk is written to only one
            // connection. The loop also ends when nextChunk returns null: the queue is empty and
            // the server is ended or stopped, or the thread was interrupted.
            while (running || hasPendingChunks()) {
                byte[] chunk = nextChunk();
                if (chunk == null) {
                    break;
                }
                // Blocks while the player is not reading; a write failure lands in the catch below
                // and closes the socket.
                out.write(chunk);
                clientBytes += chunk.length;
                clientChunks++;
                synchronized (lock) {
                    totalBytesServed += chunk.length;
                }
                if (clientChunks <= 5 || clientChunks % 5000L == 0) {
                    diagnostic("phase22_7b_loopback_chunk_served=true"
                            + " chunks=" + clientChunks
                            + " bytes=" + clientBytes
                            + " contents_printed=false");
                }
                // Flushes every 24 chunks; the flush after the loop pushes out the remainder.
                if (clientChunks % 24 == 0) {
                    out.flush();
                }
            }
            out.flush();
            diagnostic("phase22_7b_loopback_client_done=true"
                    + " bytes=" + clientBytes
                    + " chunks=" + clientChunks
                    + " ended=" + ended);
        } catch (Exception exc) {
            diagnostic("phase22_7b_loopback_client_error="
                    + exc.getClass().getSimpleName()
                    + " bytes=" + clientBytes
                    + " chunks=" + clientChunks);
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
                // ignore
            }
        }
    }

    private boolean hasPendingChunks() {
        synchronized (lock) {
            return !pendingChunks.isEmpty();
        }
    }

    /**
     * Waits in one-second steps while the queue is empty and the stream is live. It returns null
     * once the queue is empty after markEnd or stop, or on interrupt. The notifyAll after a
     * removal lets DVR producers recheck the cap.
     */
    private byte[] nextChunk() {
        synchronized (lock) {
            while (pendingChunks.isEmpty() && running && !ended) {
                try {
                    lock.wait(1000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            if (pendingChunks.isEmpty()) {
                return null;
            }
            byte[] chunk = pendingChunks.removeFirst();
            pendingBytes -= chunk.length;
            lock.notifyAll();
            return chunk;
        }
    }

    /**
     * For GET /lts_live/ab.ts HTTP/1.1 this returns /lts_live/ab.ts. Any other method, a missing
     * line or a line with fewer than two parts gives null, and the method is matched
     * case-insensitively.
     */
    private String parseRequestPath(String requestLine) {
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return null;
        }
        if (!"GET".equalsIgnoreCase(parts[0])) {
            return null;
        }
        return parts[1];
    }

    private void writeAscii(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /**
     * Each byte becomes two lowercase hex digits; masking with 0xff keeps negative bytes from
     * sign-extending, so -1 formats as ff.
     */
    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        secureRandom.nextBytes(data);
        StringBuilder builder = new StringBuilder(bytes * 2);
        for (byte value : data) {
            builder.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Shares the instance monitor with start and stop. Nulling the field lets stop's early-return
     * check and acceptLoop see that no listener exists.
     */
    private synchronized void closeServerSocketQuietly() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception ignored) {
            // ignore
        }
        serverSocket = null;
    }

    /**
     * Does nothing without a listener and passes an empty string in place of null.
     */
    private void diagnostic(String line) {
        if (listener != null) {
            listener.onDiagnostic(line == null ? "" : line);
        }
    }

    /**
     * Emits a fixed lowercase tag rather than the enum constant's name.
     */
    private String safeBufferMode() {
        return bufferMode == BufferMode.DVR_LOSSLESS_BACKPRESSURE
                ? "dvr_lossless_backpressure"
                : "live_drop_oldest";
    }

    /**
     * Trims and replaces newlines, carriage returns and spaces with underscores, then cuts to 80
     * characters; for example, " user stop\n" becomes user_stop, and null or blank input becomes
     * NULL.
     */
    private String safeTag(String value) {
        if (value == null || value.trim().isEmpty()) {
            return "NULL";
        }
        String clean = value.trim().replace('\n', '_').replace('\r', '_').replace(' ', '_');
        if (clean.length() > 80) {
            clean = clean.substring(0, 80);
        }
        return clean;
    }

    /**
     * Carries one accepted socket into its own thread, which runs serveClient and closes the
     * socket when done.
     */
    private final class ClientRunnable implements Runnable {
        private final Socket socket;

        ClientRunnable(Socket socket) {
            this.socket = socket;
        }

        @Override public void run() {
            serveClient(socket);
        }
    }
}
