// Stand-in camera for tests and the start command: a small PTP/IP responder (TCP, command channel
// then event channel, default 127.0.0.1:15740) with real state: device info, one storage whose
// objects are JPEGs (and CR2/MOV) made when a shot is taken, device properties with allowed values,
// capture, bulb, focus drive, autofocus, live view frames, date/time, delete, partial reads, and the events
// ObjectAdded, DevicePropChanged and CaptureComplete. Run: java eu.chainfire.stub.StubCamera [host [port]].
// Tests use start(host, port) / stop() in-process and the accessors below for their assertions.
package eu.chainfire.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StubCamera {
    public static final int PORT = 15740;
    public static final long STORAGE_ID = 0x00010001L;
    public static final int OK = 0x2001, GENERAL_ERROR = 0x2002, SESSION_NOT_OPEN = 0x2003,
            NOT_SUPPORTED = 0x2005, INVALID_STORAGE = 0x2008, INVALID_HANDLE = 0x2009,
            PROP_NOT_SUPPORTED = 0x200A, BUSY = 0x2019, INVALID_PROP_VALUE = 0x201C,
            INVALID_PARAMETER = 0x201D, SESSION_ALREADY_OPEN = 0x201E;
    public static final int FORMAT_UNDEFINED = 0x3000, FORMAT_MOV = 0x300D, FORMAT_JPEG = 0x3801;
    static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009,
            0x100A, 0x100B, 0x100E, 0x1014, 0x1015, 0x1016, 0x101B, 0x9107, 0x9201, 0x9202, 0x9203, 0x9204, 0x9206};
    static final int[] EVENTS = {0x4002, 0x4006, 0x400D};
    static final int DATE_TIME = 0x5011, LIVE_VIEW = 0xD1B1, RECORDING = 0xD1B4, ACTION = 0xD1DC;
    static final String DATE_PATTERN = "yyyyMMdd'T'HHmmss";

    /** One object on the storage. */
    public static class StubObject {
        public final long handle;
        public final int format;
        public final String filename;
        public final byte[] data;
        public final byte[] thumb;
        public final int width, height;
        public final String captureDate;

        StubObject(long handle, int format, String filename, byte[] data, byte[] thumb, int width, int height, String captureDate) {
            this.handle = handle;
            this.format = format;
            this.filename = filename;
            this.data = data;
            this.thumb = thumb;
            this.width = width;
            this.height = height;
            this.captureDate = captureDate;
        }
    }

    private static class Property {
        final long initial;
        final long[] allowed; // null: any value
        long value;

        Property(long initial, long[] allowed) {
            this.initial = initial;
            this.allowed = allowed;
            this.value = initial;
        }

        boolean allows(long v) {
            if (allowed == null) return true;
            for (long a : allowed) if (a == v) return true;
            return false;
        }
    }

    private static class Connection {
        final int number;
        final Socket command;
        Socket event;
        OutputStream eventOut;

        Connection(int number, Socket command) {
            this.number = number;
            this.command = command;
        }
    }

    private static class Reply {
        final int code;
        final byte[] data;
        final long[] params;

        Reply(int code, byte[] data, long... params) {
            this.code = code;
            this.data = data;
            this.params = params;
        }
    }

    // camera state (guarded by this)
    private final Map<Integer, Property> properties = new LinkedHashMap<>();
    private final List<StubObject> objects = new ArrayList<>();
    private long nextHandle = 1;
    private int fileNumber = 0;
    private boolean failNextCapture;
    private int focusPosition, focusDriveCount, autofocusCount, actionCount, frameCount;
    private boolean bulbRunning;
    private long bulbStartNanos, lastBulbMs = -1;
    private long clockOffsetMs;
    private String lastDateTime;
    private Connection sessionOwner;

    // server state
    private ServerSocket server;
    private ScheduledExecutorService timer;
    private final List<Thread> threads = new ArrayList<>();
    private final List<Socket> sockets = new ArrayList<>();
    private final Map<Integer, Connection> connections = new LinkedHashMap<>();
    private int nextConnection = 1;

    public StubCamera() {
        long[] shutter = {12};
        for (int c = 16; c <= 160; c += 8) {
            shutter = add(shutter, c);
            if (c < 160) shutter = add(add(shutter, c + 3), c + 5);
        }
        long[] iso = {0};
        for (int c = 72; c <= 112; c += 8) {
            iso = add(iso, c);
            if (c < 112) iso = add(add(iso, c + 3), c + 5);
        }
        long[] compensation = new long[19];
        for (int i = 0; i < 19; i++) compensation[i] = (i - 9) & 0xFFFFFFFFL;
        properties.put(0xD101, new Property(80, new long[]{28, 32, 35, 40, 45, 50, 56, 63, 71, 80, 90, 100, 110, 130, 160, 180, 220}));
        properties.put(0xD102, new Property(104, shutter));
        properties.put(0xD103, new Property(72, iso));
        properties.put(0xD104, new Property(0, compensation));
        properties.put(0xD105, new Property(3, range(0, 4)));
        properties.put(0xD106, new Property(0, null));
        properties.put(0xD11D, new Property(0, null));
        properties.put(0xD120, new Property(0, range(0, 4)));
        properties.put(0xD1B0, new Property(0, range(0, 9)));
        properties.put(LIVE_VIEW, new Property(0, range(0, 1)));
        properties.put(0xD1B2, new Property(0, range(0, 1)));
        properties.put(0xD1B3, new Property(0, range(0, 2)));
        properties.put(RECORDING, new Property(0, range(0, 1)));
        properties.put(0xD1BA, new Property(1, range(1, 3)));
        properties.put(0xD1CD, new Property(0, range(0, 3)));
        properties.put(0xD1D9, new Property(0, null));
        properties.put(ACTION, new Property(0, range(0, 1)));
        properties.put(0xD1DF, new Property(0, null));
        properties.put(DATE_TIME, null); // a string: the camera's clock, see dateTime()
    }

    private static long[] add(long[] a, long v) {
        long[] r = Arrays.copyOf(a, a.length + 1);
        r[a.length] = v;
        return r;
    }

    private static long[] range(int from, int to) {
        long[] r = new long[to - from + 1];
        for (int i = 0; i < r.length; i++) r[i] = from + i;
        return r;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        new StubCamera().start(host, port);
        System.out.println("StubCamera listening on " + host + ":" + port);
        while (true) {
            Thread.sleep(60000);
        }
    }

    // ---- server ----

    public synchronized void start(String host, int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port));
        server = s;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "StubCamera-timer");
            t.setDaemon(true);
            return t;
        });
        spawn("StubCamera-accept", () -> {
            try {
                while (true) {
                    Socket socket = s.accept();
                    socket.setTcpNoDelay(true);
                    synchronized (this) {
                        if (server != s) {
                            close(socket);
                            break;
                        }
                        sockets.add(socket);
                        spawn("StubCamera-link", () -> serve(socket));
                    }
                }
            } catch (IOException e) {
                // server closed
            }
        });
    }

    public void stop() {
        List<Thread> running;
        synchronized (this) {
            if (server == null) return;
            close(server);
            server = null;
            timer.shutdownNow();
            for (Socket s : sockets) close(s);
            sockets.clear();
            connections.clear();
            sessionOwner = null;
            bulbRunning = false;
            running = new ArrayList<>(threads);
            threads.clear();
        }
        for (Thread t : running) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean isRunning() {
        return server != null;
    }

    private synchronized void spawn(String name, Runnable r) {
        threads.removeIf(t -> !t.isAlive());
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        threads.add(t);
        t.start();
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        Connection conn = null, eventOwner = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            ByteBuffer p = readPacket(in);
            int type = p.getInt(4);
            if (type == 1) { // Init_Command_Request
                synchronized (this) {
                    conn = new Connection(nextConnection++, socket);
                    connections.put(conn.number, conn);
                }
                Buf ack = new Buf().u32(conn.number);
                // The GUID in the Init_Command_Ack is fixed, so every connection and every run
                // report the same one, whereas a PTP/IP responder sends its own device GUID.
                for (int i = 0; i < 16; i++) ack.u8(0x5A ^ i);
                ack.write(utf16z("StubCamera"));
                send(out, 2, ack.u32(0x00010000).toByteArray());
                commandLoop(conn, in, out);
            } else if (type == 3) { // Init_Event_Request
                synchronized (this) {
                    Connection owner = connections.get(p.getInt(8));
                    if (owner != null && owner.event == null) {
                        owner.event = socket;
                        eventOwner = owner;
                    }
                }
                if (eventOwner == null) {
                    send(out, 5, new Buf().u32(1).toByteArray());
                    return;
                }
                send(out, 4, new byte[0]);
                synchronized (this) {
                    eventOwner.eventOut = out;
                }
                while (true) {
                    if (readPacket(in).getInt(4) == 13) sendSync(out, 14, new byte[0]); // probe
                }
            } else {
                send(out, 5, new Buf().u32(3).toByteArray());
            }
        } catch (IOException e) {
            // link closed
        } finally {
            close(socket);
            synchronized (this) {
                sockets.remove(socket);
                if (conn != null) {
                    connections.remove(conn.number);
                    close(conn.event);
                    if (sessionOwner == conn) sessionOwner = null;
                }
                if (eventOwner != null && eventOwner.event == socket) {
                    eventOwner.event = null;
                    eventOwner.eventOut = null;
                }
            }
        }
    }

    private void commandLoop(Connection conn, DataInputStream in, OutputStream out) throws IOException {
        while (true) {
            ByteBuffer p = readPacket(in);
            int type = p.getInt(4);
            if (type == 13) {
                send(out, 14, new byte[0]);
                continue;
            }
            if (type != 6) continue; // Cancel and others: nothing pending to cancel
            int phase = p.getInt(8);
            int op = p.getShort(12) & 0xFFFF;
            long tid = p.getInt(14) & 0xFFFFFFFFL;
            long[] params = new long[(p.limit() - 18) / 4];
            for (int i = 0; i < params.length; i++) params[i] = p.getInt(18 + 4 * i) & 0xFFFFFFFFL;
            byte[] dataOut = null;
            if (phase == 2) {
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                while (true) {
                    ByteBuffer q = readPacket(in);
                    int t = q.getInt(4);
                    // The stub does not compare the bytes received with the total length announced
                    // in Start_Data; it appends Data and End_Data payloads until End_Data. A
                    // PTP/IP responder expects exactly that many bytes.
                    if (t == 10 || t == 12) d.write(q.array(), 12, q.limit() - 12);
                    if (t == 12) break;
                }
                dataOut = d.toByteArray();
            }
            Reply r;
            try {
                r = handle(conn, op, tid, params, dataOut);
            } catch (RuntimeException e) {
                r = new Reply(GENERAL_ERROR, null);
            }
            if (r.data != null) {
                send(out, 9, new Buf().u32(tid).u64(r.data.length).toByteArray());
                int pos = 0;
                do {
                    int n = Math.min(65536, r.data.length - pos);
                    boolean last = pos + n == r.data.length;
                    Buf b = new Buf().u32(tid);
                    b.write(r.data, pos, n);
                    send(out, last ? 12 : 10, b.toByteArray());
                    pos += n;
                } while (pos < r.data.length);
            }
            Buf resp = new Buf().u16(r.code).u32(tid);
            for (long v : r.params) resp.u32(v);
            send(out, 7, resp.toByteArray());
        }
    }

    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        byte[] head = new byte[8];
        in.readFully(head);
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // PTP/IP's 32-bit length field allows packets larger than 64 MiB, which this stub refuses
        // by ending the link.
        if (length < 8 || length > 64 * 1024 * 1024) throw new IOException("bad packet length " + length);
        byte[] all = Arrays.copyOf(head, length);
        in.readFully(all, 8, length - 8);
        return ByteBuffer.wrap(all).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void send(OutputStream out, int type, byte[] payload) throws IOException {
        byte[] head = new Buf().u32(8 + payload.length).u32(type).toByteArray();
        out.write(head);
        out.write(payload);
        out.flush();
    }

    private static void sendSync(OutputStream out, int type, byte[] payload) throws IOException {
        synchronized (out) {
            send(out, type, payload);
        }
    }

    /** Sends an Event packet to every event channel. */
    private void event(int code, long tid, long... params) {
        List<OutputStream> outs = new ArrayList<>();
        synchronized (this) {
            for (Connection c : connections.values()) if (c.eventOut != null) outs.add(c.eventOut);
        }
        Buf b = new Buf().u16(code).u32(tid);
        for (long v : params) b.u32(v);
        for (OutputStream o : outs) {
            try {
                sendSync(o, 8, b.toByteArray());
            } catch (IOException ignored) {
            }
        }
    }

    // ---- operations ----

    private Reply handle(Connection conn, int op, long tid, long[] p, byte[] dataOut) {
        long p0 = p.length > 0 ? p[0] : 0, p1 = p.length > 1 ? p[1] : 0, p2 = p.length > 2 ? p[2] : 0;
        synchronized (this) {
            if (op == 0x1001) return new Reply(OK, deviceInfo());
            if (op == 0x1002) {
                if (sessionOwner != null) return new Reply(SESSION_ALREADY_OPEN, null);
                if (p0 == 0) return new Reply(INVALID_PARAMETER, null);
                sessionOwner = conn;
                return new Reply(OK, null);
            }
            if (sessionOwner != conn) return new Reply(SESSION_NOT_OPEN, null);
        }
        switch (op) {
            case 0x1003:
                synchronized (this) {
                    sessionOwner = null;
                }
                return new Reply(OK, null);
            case 0x1004:
                return new Reply(OK, new Buf().u32(1).u32(STORAGE_ID).toByteArray());
            case 0x1005:
                if (p0 != STORAGE_ID) return new Reply(INVALID_STORAGE, null);
                return new Reply(OK, storageInfo());
            case 0x1007: {
                // Only the storage and format parameters are honoured, with a format of 0 meaning
                // all; the third parameter, which is the association handle in PTP, is ignored.
                if (p0 != STORAGE_ID && p0 != 0xFFFFFFFFL) return new Reply(INVALID_STORAGE, null);
                Buf b = new Buf();
                List<StubObject> list = getObjects();
                List<Long> handles = new ArrayList<>();
                for (StubObject o : list) if (p1 == 0 || o.format == p1) handles.add(o.handle);
                b.u32(handles.size());
                for (long h : handles) b.u32(h);
                return new Reply(OK, b.toByteArray());
            }
            case 0x1008:
            case 0x1009:
            case 0x100A:
            case 0x101B:
            case 0x9107: {
                StubObject o = find(p0);
                if (o == null) return new Reply(INVALID_HANDLE, null);
                if (op == 0x1008) return new Reply(OK, objectInfo(o));
                if (op == 0x1009) return new Reply(OK, o.data);
                if (op == 0x100A) return new Reply(OK, o.thumb);
                // GetPartialObject and 0x9107 are answered alike: p1 is the byte offset, p2 the
                // most bytes to send, and the response parameter is the count actually sent. An
                // offset equal to the size gives zero bytes; only an offset past it is refused.
                if (p1 > o.data.length) return new Reply(INVALID_PARAMETER, null);
                int n = (int) Math.min(p2, o.data.length - p1);
                return new Reply(OK, Arrays.copyOfRange(o.data, (int) p1, (int) p1 + n), n);
            }
            case 0x100B:
                synchronized (this) {
                    if (p0 == 0xFFFFFFFFL) {
                        objects.clear();
                        return new Reply(OK, null);
                    }
                    StubObject o = find(p0);
                    if (o == null) return new Reply(INVALID_HANDLE, null);
                    objects.remove(o);
                    return new Reply(OK, null);
                }
            case 0x100E:
                synchronized (this) {
                    if (p0 != 0 && p0 != STORAGE_ID) return new Reply(INVALID_STORAGE, null);
                    if (bulbRunning) return new Reply(BUSY, null);
                    if (failNextCapture) {
                        failNextCapture = false;
                        return new Reply(GENERAL_ERROR, null);
                    }
                    timer.schedule(() -> shoot(tid), 100, TimeUnit.MILLISECONDS);
                    return new Reply(OK, null);
                }
            case 0x1014:
            case 0x1015: {
                int code = (int) p0;
                synchronized (this) {
                    if (!properties.containsKey(code)) return new Reply(PROP_NOT_SUPPORTED, null);
                    Property prop = properties.get(code);
                    if (op == 0x1015) {
                        return new Reply(OK, prop == null ? utf16z(dateTime()) : new Buf().u32(prop.value).toByteArray());
                    }
                    Buf b = new Buf().u16(code).u16(prop == null ? 0xFFFF : 0x0006).u8(1);
                    if (prop == null) {
                        b.write(utf16z(dateTime()));
                        b.write(utf16z(dateTime()));
                        return new Reply(OK, b.u8(0).toByteArray());
                    }
                    b.u32(prop.initial).u32(prop.value);
                    if (prop.allowed == null) return new Reply(OK, b.u8(0).toByteArray());
                    b.u8(2).u16(prop.allowed.length);
                    for (long v : prop.allowed) b.u32(v);
                    return new Reply(OK, b.toByteArray());
                }
            }
            case 0x1016: {
                int code = (int) p0;
                if (dataOut == null || dataOut.length == 0) return new Reply(INVALID_PROP_VALUE, null);
                if (code == DATE_TIME && properties.containsKey(code)) {
                    int n = dataOut[0] & 0xFF;
                    if (n == 0 || dataOut.length < 1 + 2 * n) return new Reply(INVALID_PROP_VALUE, null);
                    String s = new String(dataOut, 1, 2 * (n - 1), StandardCharsets.UTF_16LE);
                    return new Reply(setDateTime(s), null);
                }
                int size = Math.min(4, dataOut.length);
                long v = 0;
                // A PTP responder reads a value by the property's declared data type. This stub
                // instead takes the width from the byte count, using at most the first 4 bytes,
                // little-endian.
                for (int i = size - 1; i >= 0; i--) v = (v << 8) | (dataOut[i] & 0xFF);
                synchronized (this) {
                    Property prop = properties.get(code);
                    // Example: a single byte 0xFF for 0xD104 reads as 255, which is not allowed;
                    // its top bit is set, so it becomes -1, stored as 0xFFFFFFFF, which the list
                    // allows.
                    if (prop != null && size < 4 && !prop.allows(v) && (v >> (size * 8 - 1)) == 1) {
                        v = (v - (1L << (size * 8))) & 0xFFFFFFFFL; // a short negative value
                    }
                }
                return new Reply(setProperty(code, v), null);
            }
            case 0x9201:
                return liveViewFrame();
            case 0x9202:
                synchronized (this) {
                    int steps = (int) p0;
                    if (steps != 0) {
                        focusPosition += steps;
                        focusDriveCount++;
                    }
                    return new Reply(OK, null);
                }
            case 0x9203:
                synchronized (this) {
                    if (bulbRunning) return new Reply(BUSY, null);
                    bulbRunning = true;
                    bulbStartNanos = System.nanoTime();
                    return new Reply(OK, null);
                }
            case 0x9204:
                synchronized (this) {
                    if (!bulbRunning) return new Reply(GENERAL_ERROR, null);
                    lastBulbMs = Math.round((System.nanoTime() - bulbStartNanos) / 1e6);
                    bulbRunning = false;
                    if (failNextCapture) {
                        failNextCapture = false;
                        return new Reply(GENERAL_ERROR, null);
                    }
                    timer.execute(() -> shoot(tid));
                    return new Reply(OK, null);
                }
            case 0x9206:
                synchronized (this) {
                    autofocusCount++;
                    return new Reply(OK, null);
                }
            default:
                return new Reply(NOT_SUPPORTED, null);
        }
    }

    private byte[] deviceInfo() {
        Buf b = new Buf().u16(100).u32(0).u16(100);
        b.write(utf16z("eu.chainfire.stub: 1.0"));
        b.u16(0).u16s(OPERATIONS).u16s(EVENTS);
        int[] codes = properties.keySet().stream().mapToInt(Integer::intValue).toArray();
        b.u16s(codes).u16s(new int[]{FORMAT_JPEG, FORMAT_UNDEFINED}).u16s(new int[]{FORMAT_JPEG, FORMAT_UNDEFINED, FORMAT_MOV});
        for (String s : new String[]{"Stand-in", "StubCamera", "1.0", "STUB0001"}) b.write(utf16z(s));
        return b.toByteArray();
    }

    private byte[] storageInfo() {
        long used = 0;
        for (StubObject o : getObjects()) used += o.data.length;
        // Storage is a fixed 1 GiB, and free space is that minus the stored objects' sizes, so it
        // changes only with the objects held.
        long capacity = 1L << 30;
        Buf b = new Buf().u16(0x0004).u16(0x0003).u16(0).u64(capacity).u64(capacity - used)
                .u32((capacity - used) / (64 * 1024));
        b.write(utf16z("SD"));
        b.write(utf16z("STUB"));
        return b.toByteArray();
    }

    private static byte[] objectInfo(StubObject o) {
        boolean image = o.format != FORMAT_MOV;
        // The thumbnail is always declared as a 160x120 JPEG whatever the stored thumb is, and the
        // parent and association fields are 0, so every object sits at the storage root.
        Buf b = new Buf().u32(STORAGE_ID).u16(o.format).u16(0).u32(o.data.length)
                .u16(FORMAT_JPEG).u32(o.thumb.length).u32(160).u32(120)
                .u32(image ? o.width : 0).u32(image ? o.height : 0).u32(image ? 24 : 0)
                .u32(0).u16(0).u32(0).u32(0);
        b.write(utf16z(o.filename));
        b.write(utf16z(o.captureDate));
        b.write(utf16z(o.captureDate));
        b.write(utf16z(""));
        return b.toByteArray();
    }

    private Reply liveViewFrame() {
        int width, height, number;
        boolean recording;
        synchronized (this) {
            if (properties.get(LIVE_VIEW).value == 0) return new Reply(BUSY, null);
            int resolution = (int) properties.get(0xD1B3).value;
            width = 320 + 160 * resolution;
            height = width * 3 / 4;
            number = ++frameCount;
            recording = properties.get(RECORDING).value != 0;
        }
        byte[] jpeg = Jpeg.make(width, height, number, number * 0.01f);
        Buf b = new Buf().u32(recording ? 3 : 1).u16(2);
        b.u16(width / 2 - 40).u16(height / 2 - 30).u16(80).u16(60).u16(1); // the chosen AF area, in focus
        b.u16(width / 4 - 40).u16(height / 2 - 30).u16(80).u16(60).u16(0);
        b.write(jpeg);
        return new Reply(OK, b.toByteArray());
    }

    // ---- the camera's work ----

    /** Takes one shot as InitiateCapture does: makes its object(s), then ObjectAdded each and CaptureComplete. */
    public void shoot(long tid) {
        List<StubObject> made = new ArrayList<>();
        synchronized (this) {
            int quality = (int) properties.get(0xD120).value;
            int number = ++fileNumber;
            // Pictures are tiny next to a camera's: 240 pixels wide at quality 1, 160 at quality
            // 2, 320 otherwise. Quality 3 makes only the CR2 and quality 4 makes both files.
            int width = quality == 1 ? 240 : quality == 2 ? 160 : 320;
            byte[] jpeg = Jpeg.make(width, width * 3 / 4, number, number * 0.13f);
            byte[] thumb = Jpeg.make(160, 120, number, number * 0.13f);
            String name = String.format(Locale.ROOT, "IMG_%04d", number);
            if (quality >= 3) {
                Buf raw = new Buf();
                raw.write(new byte[]{'I', 'I', 42, 0, 16, 0, 0, 0, 'C', 'R', 2, 0, 0, 0, 0, 0});
                raw.write(jpeg); // the CR2's full-size preview stands in for the sensor data
                made.add(addObject(FORMAT_UNDEFINED, name + ".CR2", raw.toByteArray(), thumb, width, width * 3 / 4));
            }
            if (quality != 3) made.add(addObject(FORMAT_JPEG, name + ".JPG", jpeg, thumb, width, width * 3 / 4));
        }
        for (StubObject o : made) event(0x4002, 0, o.handle);
        event(0x400D, 0, tid);
    }

    private synchronized StubObject addObject(int format, String name, byte[] data, byte[] thumb, int w, int h) {
        StubObject o = new StubObject(nextHandle++, format, name, data, thumb, w, h, dateTime());
        objects.add(o);
        return o;
    }

    private synchronized StubObject find(long handle) {
        for (StubObject o : objects) if (o.handle == handle) return o;
        return null;
    }

    /** The camera's clock, "YYYYMMDDThhmmss". */
    private synchronized String dateTime() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.ROOT).format(new Date(System.currentTimeMillis() + clockOffsetMs));
    }

    private int setDateTime(String s) {
        // The optional tenths and zone suffix pass this check, but only the first 15 characters
        // are parsed, in the JVM's default time zone, so any zone the client gives is dropped.
        if (!s.matches("\\d{8}T\\d{6}(\\.\\d)?(Z|[+-]\\d{4})?")) return INVALID_PROP_VALUE;
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        f.setLenient(false);
        try {
            long t = f.parse(s.substring(0, 15)).getTime();
            synchronized (this) {
                clockOffsetMs = t - System.currentTimeMillis();
                lastDateTime = s;
            }
        } catch (ParseException e) {
            return INVALID_PROP_VALUE;
        }
        event(0x4006, 0, DATE_TIME);
        return OK;
    }

    /**
     * Sets a property as SetDevicePropValue does (returns its response code; a change of recording
     * 1 -> 0 makes the movie object, action 1 runs the action) and sends DevicePropChanged.
     */
    public int setProperty(int code, long value) {
        StubObject movie = null;
        synchronized (this) {
            if (!properties.containsKey(code)) return PROP_NOT_SUPPORTED;
            Property prop = properties.get(code);
            if (prop == null || !prop.allows(value)) return INVALID_PROP_VALUE;
            long old = prop.value;
            prop.value = value;
            if (code == RECORDING && old == 1 && value == 0) {
                int number = ++fileNumber;
                byte[] frame = Jpeg.make(320, 240, number, number * 0.13f);
                Buf mov = new Buf().u32be(20).u32be(0x66747970).u32be(0x71742020).u32(0).u32be(0x71742020); // ftyp qt
                mov.u32be(8 + frame.length).u32be(0x6D646174); // mdat holding the one frame
                mov.write(frame);
                movie = addObject(FORMAT_MOV, String.format(Locale.ROOT, "MVI_%04d.MOV", number), mov.toByteArray(),
                        Jpeg.make(160, 120, number, number * 0.13f), 320, 240);
            } else if (code == ACTION && value == 1) {
                actionCount++;
                prop.value = 0;
            }
        }
        event(0x4006, 0, code);
        if (movie != null) event(0x4002, 0, movie.handle);
        return OK;
    }

    // ---- for tests ----

    /** The next InitiateCapture (or BulbEnd) answers General_Error and makes no object and no event. */
    public synchronized void failNextCapture() {
        failNextCapture = true;
    }

    public synchronized List<StubObject> getObjects() {
        return new ArrayList<>(objects);
    }

    public synchronized int getObjectCount() {
        return objects.size();
    }

    /** Current value of a UINT32 property; -1 when the camera has no such property. */
    public synchronized long getProperty(int code) {
        Property prop = properties.get(code);
        return prop == null ? -1 : prop.value;
    }

    public synchronized int getFocusPosition() {
        return focusPosition;
    }

    /** Number of DriveFocus calls that moved the focus (steps != 0). */
    public synchronized int getFocusDriveCount() {
        return focusDriveCount;
    }

    /** Number of autofocus runs (0x9206). */
    public synchronized int getAutofocusCount() {
        return autofocusCount;
    }

    /** True between BulbStart and BulbEnd. */
    public synchronized boolean isBulbRunning() {
        return bulbRunning;
    }

    /** Duration of the last bulb exposure (BulbStart to BulbEnd) in ms; -1 before the first. */
    public synchronized long getLastBulbMs() {
        return lastBulbMs;
    }

    /** The last date/time written to 0x5011 (null when never set). */
    public synchronized String getLastDateTime() {
        return lastDateTime;
    }

    public synchronized boolean isLiveViewOn() {
        return properties.get(LIVE_VIEW).value != 0;
    }

    public synchronized boolean isRecording() {
        return properties.get(RECORDING).value != 0;
    }

    public synchronized int getActionCount() {
        return actionCount;
    }

    public synchronized boolean isSessionOpen() {
        return sessionOwner != null;
    }

    // ---- little endian datasets ----

    static byte[] utf16z(String s) {
        if (s.isEmpty()) return new byte[]{0};
        byte[] chars = (s + "\0").getBytes(StandardCharsets.UTF_16LE);
        byte[] r = new byte[1 + chars.length];
        r[0] = (byte) (s.length() + 1);
        System.arraycopy(chars, 0, r, 1, chars.length);
        return r;
    }

    private static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) {
            write(v);
            return this;
        }

        Buf u16(int v) {
            return u8(v).u8(v >> 8);
        }

        Buf u32(long v) {
            return u16((int) v).u16((int) (v >> 16));
        }

        Buf u64(long v) {
            return u32(v).u32(v >>> 32);
        }

        Buf u32be(long v) {
            return u8((int) (v >> 24)).u8((int) (v >> 16)).u8((int) (v >> 8)).u8((int) v);
        }

        Buf u16s(int[] a) {
            u32(a.length);
            for (int v : a) u16(v);
            return this;
        }

        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }
    }
}
