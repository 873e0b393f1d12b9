package eu.chainfire.libdslr;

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

/**
 * WiFi passthrough: a PTP/IP server on the phone. A WiFi client connects (command channel, then
 * event channel) and each operation it sends is handed on to the camera through the app's
 * PtpConnection; the data and the camera's response, code and parameters, go back to the client.
 * The camera's events, read by the app's event monitor (which still handles them), are also
 * written to the client's event channel. One client at a time. The app keeps its own session open
 * on the camera, so the client's OpenSession and CloseSession are answered here.
 */
public class PassthroughServer {

    /** Hears, on the server's thread, when a client has connected or gone. */
    public interface StatusListener {
        void onConnectionChanged(boolean connected);
    }

    private static final int CONNECTION_NUMBER = 1;

    private final PtpDevice camera;
    private final StatusListener listener;
    private volatile boolean active = false;
    private ServerSocket serverSocket = null;
    private volatile Socket commandSocket = null;
    private volatile Socket eventSocket = null;

    public PassthroughServer(PtpDevice camera, StatusListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    /**
     * On: listens on address (IPv4 as WifiManager gives it, first byte lowest; 0 = every address)
     * and port, and tells the listener it waits. Off: closes the listener and the client.
     * False when the port cannot be opened.
     */
    public synchronized boolean setActive(boolean active, int address, int port) {
        if (!active) {
            this.active = false;
            close(serverSocket);
            close(commandSocket);
            close(eventSocket);
            serverSocket = null;
            return true;
        }
        if (this.active) {
            return true;
        }
        try {
            ServerSocket socket = new ServerSocket();
            socket.setReuseAddress(true);
            if (address == 0) {
                socket.bind(new InetSocketAddress(port));
            } else {
                socket.bind(new InetSocketAddress(String.format("%d.%d.%d.%d", address & 0xFF, (address >> 8) & 0xFF, (address >> 16) & 0xFF, (address >> 24) & 0xFF), port));
            }
            serverSocket = socket;
        } catch (IOException e) {
            CameraUtils.logException(e);
            return false;
        }
        this.active = true;
        final ServerSocket socket = serverSocket;
        new Thread(() -> serve(socket)).start();
        listener.onConnectionChanged(false);
        return true;
    }

    private void serve(ServerSocket socket) {
        while (active && !socket.isClosed()) {
            boolean connected = false;
            try {
                commandSocket = socket.accept();
                connected = initClient(socket);
                if (connected) {
                    camera.connection.setEventRelay(eventSocket.getOutputStream());
                    listener.onConnectionChanged(true);
                    relay();
                }
            } catch (IOException e) {
                // client gone, or the server was turned off
            }
            camera.connection.setEventRelay(null);
            close(commandSocket);
            close(eventSocket);
            if (connected && active) {
                listener.onConnectionChanged(false);
            }
        }
    }

    /** Init_Command_Request/Ack on the command channel, then Init_Event_Request/Ack. */
    private boolean initClient(ServerSocket socket) throws IOException {
        DataInputStream in = new DataInputStream(commandSocket.getInputStream());
        if (readPacket(in).getInt(4) != 1) {
            return false;
        }
        byte[] name = "DSLR Controller\0".getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer ack = packet(2, 4 + 16 + name.length + 4);
        ack.putInt(CONNECTION_NUMBER).put(new byte[16]).put(name).putInt(0x00010000);
        commandSocket.getOutputStream().write(ack.array());

        eventSocket = socket.accept();
        ByteBuffer request = readPacket(new DataInputStream(eventSocket.getInputStream()));
        if (request.getInt(4) != 3 || request.getInt(8) != CONNECTION_NUMBER) {
            return false;
        }
        eventSocket.getOutputStream().write(packet(4, 0).array());
        return true;
    }

    /** Operation requests until the client closes the command channel. */
    private void relay() throws IOException {
        DataInputStream in = new DataInputStream(commandSocket.getInputStream());
        OutputStream out = commandSocket.getOutputStream();
        while (active) {
            ByteBuffer request = readPacket(in);
            if (request.getInt(4) != 6) {
                continue;
            }
            int dataPhase = request.getInt(8);
            int operation = request.getShort(12) & 0xFFFF;
            int tid = request.getInt(14);
            long[] params = new long[(request.limit() - 18) / 4];
            for (int i = 0; i < params.length; i++) {
                params[i] = request.getInt(18 + 4 * i) & 0xFFFFFFFFL;
            }
            byte[] dataOut = null;
            if (dataPhase == 2) {
                // Start_Data, Data..., End_Data: the payloads after the transaction id
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int type;
                do {
                    ByteBuffer packet = readPacket(in);
                    type = packet.getInt(4);
                    if (type == 10 || type == 12) {
                        data.write(packet.array(), 12, packet.limit() - 12);
                    }
                } while (type != 12);
                dataOut = data.toByteArray();
            }
            ByteArrayOutputStream dataIn = new ByteArrayOutputStream();
            int code = PtpConnection.RESPONSE_OK;
            long[] response = new long[0];
            if (operation != 0x1002 && operation != 0x1003) {
                camera.connection.setExclusive(true);
                try {
                    int result = camera.connection.transact(operation, params, null, 0, 0, 0, dataOut, dataOut == null ? 0 : dataOut.length, false, false, dataIn);
                    if (result == -1) {
                        code = 0x2002;
                    } else if (result < 0) {
                        code = -result;
                    }
                    if (result != -1) {
                        response = camera.connection.getResponseParams();
                    }
                } finally {
                    camera.connection.setExclusive(false);
                }
            }
            if (code == PtpConnection.RESPONSE_OK && dataIn.size() > 0) {
                out.write(packet(9, 12).putInt(tid).putLong(dataIn.size()).array());
                out.write(packet(12, 4 + dataIn.size()).putInt(tid).put(dataIn.toByteArray()).array());
            }
            ByteBuffer reply = packet(7, 6 + 4 * response.length).putShort((short) code).putInt(tid);
            for (long param : response) {
                reply.putInt((int) param);
            }
            out.write(reply.array());
            out.flush();
        }
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private static void close(ServerSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    private static ByteBuffer packet(int type, int payloadLength) {
        ByteBuffer buffer = ByteBuffer.allocate(8 + payloadLength).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.putInt(8 + payloadLength).putInt(type);
    }

    private static ByteBuffer readPacket(DataInputStream in) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        if (length < 8 || length > 64 * 1024 * 1024) {
            throw new IOException("bad packet length " + length);
        }
        byte[] packet = new byte[length];
        ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(length);
        in.readFully(packet, 4, length - 4);
        return ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
    }
}
