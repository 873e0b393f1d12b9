package eu.chainfire.libdslr;

import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One PTP/IP connection to a camera: the command channel and the event channel, both on port
 * 15740 of the camera's address. Every transact returns a negative number on failure (-1 for a
 * broken link, minus the response code for a refused operation), 0 for an OK response without
 * data, else the number of data bytes received. The response's parameters are kept for
 * getResponseParams.
 */
public class PtpConnection {
    public static final int PORT = 15740;
    public static final int RESPONSE_OK = 0x2001;

    private final int id;
    private final String address;
    private final int port;
    private final int sessionId;
    private int transactionId = 0;
    private Socket commandSocket = null;
    private Socket eventSocket = null;
    private DataInputStream commandIn = null;
    private OutputStream commandOut = null;
    private DataInputStream eventIn = null;
    private final ReentrantLock lock = new ReentrantLock();
    private Handler progressHandler = null;
    private ObjectListener progressListener = null;
    private long[] responseParams = new long[0];
    private volatile OutputStream eventRelay = null;

    /** address: "host", or "host:port" for another port than 15740. */
    public PtpConnection(int id, String address) {
        this.id = id;
        int colon = address.indexOf(':');
        this.address = (colon < 0) ? address : address.substring(0, colon);
        this.port = (colon < 0) ? PORT : Integer.parseInt(address.substring(colon + 1));
        this.sessionId = id + 1;
    }

    public int getId() {
        return id;
    }

    public int getSessionId() {
        return sessionId;
    }

    /** Opens the command channel, then the event channel. False when either fails. */
    public boolean connect() {
        try {
            commandSocket = new Socket();
            commandSocket.connect(new InetSocketAddress(address, port), 5000);
            commandSocket.setSoTimeout(30000);
            commandSocket.setTcpNoDelay(true);
            commandIn = new DataInputStream(commandSocket.getInputStream());
            commandOut = commandSocket.getOutputStream();
            byte[] name = "DSLR Controller\0".getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer request = packet(1, 16 + name.length + 4);
            request.put(new byte[16]).put(name).putInt(0x00010000);
            commandOut.write(request.array());
            ByteBuffer ack = readPacket(commandIn);
            if (ack.getInt(4) != 2) {
                close();
                return false;
            }
            int connectionNumber = ack.getInt(8);

            eventSocket = new Socket();
            eventSocket.connect(new InetSocketAddress(address, port), 5000);
            eventSocket.setSoTimeout(500);
            eventIn = new DataInputStream(eventSocket.getInputStream());
            eventSocket.getOutputStream().write(packet(3, 4).putInt(connectionNumber).array());
            eventSocket.setSoTimeout(5000);
            ByteBuffer eventAck = readPacket(eventIn);
            eventSocket.setSoTimeout(500);
            if (eventAck.getInt(4) != 4) {
                close();
                return false;
            }
            return true;
        } catch (Exception e) {
            CameraUtils.logException(e);
            close();
            return false;
        }
    }

    public boolean hasDevice() {
        return isOpen() && (eventSocket != null);
    }

    public boolean isOpen() {
        Socket socket = commandSocket;
        return (socket != null) && socket.isConnected() && !socket.isClosed();
    }

    public void close() {
        for (Socket socket : new Socket[] { commandSocket, eventSocket }) {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Names the object that the following transfer reads, for the log. */
    public void beginTransfer(String name) {
        if (CameraUtils.debug) {
            CameraUtils.log("传输: " + name);
        }
    }

    /** While exclusive, the command channel is held by the calling thread across transactions. */
    public void setExclusive(boolean exclusive) {
        if (exclusive) {
            lock.lock();
        } else if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /** The parameters of the last response; read them while exclusive, after the transact. */
    public long[] getResponseParams() {
        return responseParams;
    }

    /** Each event that readEvent reads is also written, as it came, to relay (null: none). */
    public void setEventRelay(OutputStream relay) {
        eventRelay = relay;
    }

    /** True when the link runs over a WiFi direct (p2p) interface. */
    boolean isWifiDirect() {
        try {
            NetworkInterface nif = NetworkInterface.getByInetAddress(commandSocket.getLocalAddress());
            return (nif != null) && nif.getName().startsWith("p2p");
        } catch (Exception e) {
            return false;
        }
    }

    /** Receives the bytes done of transfers made with progress on. */
    void setProgressListener(Handler handler, ObjectListener listener) {
        progressHandler = handler;
        progressListener = listener;
    }

    /** One parameter; a negative param means none. */
    public int transact(int operation, long param) {
        return transact(operation, param, null, 0);
    }

    public int transact(int operation, long param, byte[] in, int inLength) {
        return transact(operation, (param < 0) ? new long[0] : new long[] { param }, in, inLength, null, 0);
    }

    public int transact(int operation, long[] params, byte[] in, int inLength, byte[] out, int outLength) {
        return transact(operation, params, in, 0, inLength, 0, out, outLength, false, false, null);
    }

    /**
     * The full form. Data received goes to in from inOffset on (at most inLength bytes), or to
     * stream when in is null. With progress on, the object listener hears the bytes done, counted
     * from inOffset. out (outLength bytes) is sent as the data phase. flush flushes the stream.
     */
    public int transact(int operation, long[] params, byte[] in, int inOffset, int inLength, int totalLength,
                        byte[] out, int outLength, boolean progress, boolean flush, OutputStream stream) {
        lock.lock();
        try {
            if (!isOpen()) {
                return -1;
            }
            int tid = (operation == 0x1002) ? 0 : ++transactionId;
            int count = (params == null) ? 0 : Math.min(params.length, 5);
            ByteBuffer request = packet(6, 10 + 4 * count);
            request.putInt((out != null) ? 2 : 1).putShort((short) operation).putInt(tid);
            for (int i = 0; i < count; i++) {
                request.putInt((int) params[i]);
            }
            commandOut.write(request.array());
            if (out != null) {
                commandOut.write(packet(9, 12).putInt(tid).putLong(outLength).array());
                ByteBuffer end = packet(12, 4 + outLength).putInt(tid);
                end.put(out, 0, outLength);
                commandOut.write(end.array());
            }
            commandOut.flush();

            int received = 0;
            byte[] chunk = new byte[65536];
            while (true) {
                int length = Integer.reverseBytes(commandIn.readInt());
                int type = Integer.reverseBytes(commandIn.readInt());
                if ((type == 10) || (type == 12)) {
                    commandIn.readInt(); // transaction id
                    int left = length - 12;
                    while (left > 0) {
                        int n = commandIn.read(chunk, 0, Math.min(left, chunk.length));
                        if (n < 0) {
                            throw new IOException("eof");
                        }
                        if (in != null) {
                            int room = Math.min(n, Math.max(0, inLength - received));
                            System.arraycopy(chunk, 0, in, inOffset + received, room);
                            received += room;
                        } else {
                            if (stream != null) {
                                stream.write(chunk, 0, n);
                            }
                            received += n;
                        }
                        left -= n;
                        if (progress) {
                            reportProgress(inOffset + received);
                        }
                    }
                } else if (type == 7) {
                    byte[] payload = new byte[length - 8];
                    commandIn.readFully(payload);
                    int code = (payload[0] & 0xFF) | ((payload[1] & 0xFF) << 8);
                    responseParams = new long[(payload.length - 6) / 4];
                    for (int i = 0; i < responseParams.length; i++) {
                        responseParams[i] = ByteBuffer.wrap(payload, 6 + 4 * i, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
                    }
                    if ((stream != null) && flush) {
                        stream.flush();
                    }
                    if (code != RESPONSE_OK) {
                        if (CameraUtils.debug) {
                            CameraUtils.log(String.format("操作 %04x 失败: %04x", operation, code));
                        }
                        return -code;
                    }
                    return received;
                } else {
                    commandIn.skipBytes(length - 8); // Start_Data and anything else
                }
            }
        } catch (Exception e) {
            CameraUtils.logException(e);
            close();
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads one event: {code, param1, param2, param3}, or null when none came within half a
     * second. Throws when the event channel is closed.
     */
    public long[] readEvent() throws IOException {
        DataInputStream input = eventIn;
        if (input == null) {
            throw new IOException("no event channel");
        }
        ByteBuffer packet;
        try {
            packet = readPacket(input);
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (packet.getInt(4) != 8) {
            return null;
        }
        OutputStream relay = eventRelay;
        if (relay != null) {
            try {
                relay.write(packet.array(), 0, packet.limit());
            } catch (IOException e) {
                // the relay's channel is gone, not the camera's
            }
        }
        long[] event = new long[4];
        event[0] = packet.getShort(8) & 0xFFFF;
        for (int i = 1; (i < 4) && (14 + 4 * i <= packet.limit()); i++) {
            event[i] = packet.getInt(10 + 4 * i) & 0xFFFFFFFFL;
        }
        return event;
    }

    private void reportProgress(final long bytes) {
        final ObjectListener listener = progressListener;
        if (listener != null) {
            PtpDevice.post(progressHandler, () -> listener.onProgress(id, bytes));
        }
    }

    private static ByteBuffer packet(int type, int payloadLength) {
        ByteBuffer buffer = ByteBuffer.allocate(8 + payloadLength).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(8 + payloadLength).putInt(type);
    }

    private static ByteBuffer readPacket(InputStream input) throws IOException {
        DataInputStream data = new DataInputStream(input);
        int length = Integer.reverseBytes(data.readInt());
        if ((length < 8) || (length > 16 * 1024 * 1024)) {
            throw new IOException("bad packet length " + length);
        }
        byte[] packet = new byte[length];
        ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
        data.readFully(packet, 4, length - 4);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }
}
