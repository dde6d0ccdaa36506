/* Stand-in for the NMS message-distribution server (MDP router), written for this project; not the real server. */
package com.huawei.nms.stub;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.MSGHeadBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in MDP router (part of {@link NmsStub}): registers processes and routes frames between them,
 * with the wire format of the communicate library (a 43-byte {@link MSGHead} + body).
 * <ul>
 * <li>msgType 3/17: register (msgType 17 keeps the client's non-zero handle, otherwise a new non-zero
 * handle), answered with the same msgType, cmdHandle = the request's senderCmdHandle, receiver
 * handle and desk id set, a 15-byte body with the max message length at bytes 5..8;</li>
 * <li>msgType 16: answered with msgType 5, cmdCode 0;</li>
 * <li>anything else: forwarded unchanged to (receiverProcID, receiverProcHandle); handle 0 means any
 * registration of that procID, all of them for a broadcast request (msgType 1); a request with no
 * target is answered with msgType 27, errCode 3.</li>
 * </ul>
 * A registration is dropped when its socket closes. More listening sockets (e.g. a TLS port) can be
 * handed to {@link #listen(ServerSocket)}; on a TLS socket the handshake runs first and its outcome
 * (protocol, cipher suite, client certificate, or the failure) is logged.
 */
public final class MdpRouter implements AutoCloseable {

    /** Max message length announced in the register answer (the client's default is 4 MiB). */
    public static final int MAX_MESSAGE_LENGTH = 2 * 1024 * 1024;

    /** Desk id given to a client that registers with desk id 0. */
    public static final char DEFAULT_DESK_ID = 1;

    private static final int REGISTER_BODY_LEN = 15;

    private static final int MSGLEN_OFFSET = 5;

    private static final byte MORE_PACKETS_FLAG = (byte) 0x80;

    private final Consumer<String> log;

    private final List<ServerSocket> servers = new ArrayList<>();

    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();

    /** procID -> (procHandle -> connection); guarded by itself. */
    private final Map<Integer, TreeMap<Integer, Connection>> registry = new TreeMap<>();

    private int nextHandle = 1;

    private volatile boolean closed;

    public MdpRouter(Consumer<String> log) {
        this.log = log;
    }

    /** Accepts clients on server (on its own daemon thread) until {@link #close()}. */
    public synchronized void listen(ServerSocket server) {
        servers.add(server);
        Thread t = new Thread(() -> accept(server), "nms-mdp-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** The port of the first listening socket. */
    public synchronized int port() {
        return servers.get(0).getLocalPort();
    }

    private void accept(ServerSocket server) {
        while (!closed) {
            try {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                Connection conn = new Connection(socket);
                connections.add(conn);
                if (closed) {
                    conn.close();
                    return;
                }
                Thread t = new Thread(conn::run, "nms-mdp-conn-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    log.accept("accept failed: " + e);
                }
                return;
            }
        }
    }

    /** A client's frame: the header and the raw bytes (header + body). */
    private void handle(Connection from, MSGHead head, byte[] frame) throws IOException {
        switch (head.msgType) {
            case CommUtil.MessageType.REGISTER:
            case CommUtil.MessageType.RECONNECT:
                register(from, head);
                break;
            case CommUtil.MessageType.SHAKEHAND:
                MSGHead answer = MSGHeadBuilder.convertToResoponseMSGHead(head);
                answer.msgType = CommUtil.MessageType.SENDANSWERFRAME;
                answer.cmdCode = 0;
                answer.commFlag = 0;
                log.accept("SHAKEHAND from " + id(head.senderProcID, head.senderProcHandle) + " -> HAND_RSP");
                from.send(new MSGPacketExt(answer, null).toByte());
                break;
            default:
                route(from, head, frame);
                break;
        }
    }

    private void register(Connection from, MSGHead req) throws IOException {
        int procID = req.senderProcID;
        int handle;
        synchronized (registry) {
            TreeMap<Integer, Connection> handles = registry.computeIfAbsent(procID, k -> new TreeMap<>());
            if (req.msgType == CommUtil.MessageType.RECONNECT && req.senderProcHandle != 0) {
                handle = req.senderProcHandle;
            } else {
                handle = newHandle();
            }
            Connection old = handles.put(handle, from);
            if (old != null && old != from) {
                log.accept("registration " + id(procID, handle) + " taken over from an older connection");
                old.registrations.remove(key(procID, handle));
            }
            from.registrations.add(key(procID, handle));
        }
        char desk = req.senderDeskID != 0 ? req.senderDeskID : DEFAULT_DESK_ID;

        MSGHead answer = MSGHeadBuilder.convertToResoponseMSGHead(req);
        answer.msgType = req.msgType;
        answer.errCode = 0;
        answer.commFlag = 0;
        answer.receiverProcHandle = (char) handle;
        answer.receiverDeskID = desk;
        byte[] body = new byte[REGISTER_BODY_LEN];
        System.arraycopy(CommUtil.intToBytes(MAX_MESSAGE_LENGTH), 0, body, MSGLEN_OFFSET, 4);
        log.accept("REGISTER msgType=" + req.msgType + " procID=" + procID + " -> handle=" + handle + " desk="
                + (int) desk + " maxLen=" + MAX_MESSAGE_LENGTH + " (" + from + ")");
        from.send(new MSGPacketExt(answer, body).toByte());
    }

    /** A new non-zero handle that no registration uses; call with registry locked. */
    private int newHandle() {
        while (true) {
            int h = nextHandle;
            nextHandle = nextHandle >= 0xFFFF ? 1 : nextHandle + 1;
            boolean used = false;
            for (TreeMap<Integer, Connection> handles : registry.values()) {
                used |= handles.containsKey(h);
            }
            if (!used) {
                return h;
            }
        }
    }

    private void route(Connection from, MSGHead head, byte[] frame) throws IOException {
        List<Connection> targets = new ArrayList<>();
        synchronized (registry) {
            TreeMap<Integer, Connection> handles = registry.get((int) head.receiverProcID);
            if (handles != null && !handles.isEmpty()) {
                if (head.receiverProcHandle != 0) {
                    Connection c = handles.get((int) head.receiverProcHandle);
                    if (c != null) {
                        targets.add(c);
                    }
                } else if (head.msgType == CommUtil.MessageType.REQUESTBROADCAST) {
                    targets.addAll(handles.values());
                } else {
                    targets.add(handles.firstEntry().getValue());
                }
            }
        }
        String what = CommUtil.MessageType.isReqMsg(head.msgType) ? "request"
                : CommUtil.MessageType.isRspMsg(head.msgType) ? "reply" : "frame";
        String route = id(head.senderProcID, head.senderProcHandle) + " -> "
                + id(head.receiverProcID, head.receiverProcHandle);
        if (targets.isEmpty()) {
            if (CommUtil.MessageType.isReqMsg(head.msgType)
                    || head.msgType == CommUtil.MessageType.MSG_SERVER_STATE) {
                MSGHead answer = MSGHeadBuilder.convertToResoponseMSGHead(head);
                answer.msgType = CommUtil.MessageType.MSG_DISPFAIL_RSP;
                answer.errCode = CommUtil.ErrorCode.IMAP_MDP_DISP_ERROR;
                answer.commFlag = 0;
                log.accept("NO ROUTE " + route + " msgType=" + head.msgType + " cmd=" + head.cmdCode
                        + " -> msgType 27, errCode 3");
                from.send(new MSGPacketExt(answer, null).toByte());
            } else {
                log.accept("NO ROUTE " + route + " msgType=" + head.msgType + " cmd=" + head.cmdCode + ", dropped");
            }
            return;
        }
        for (Connection to : targets) {
            log.accept("ROUTE " + what + " " + route + " msgType=" + head.msgType + " cmd=" + head.cmdCode
                    + " cmdHandle=" + (int) head.senderCmdHandle + "/" + (int) head.cmdHandle + " flags=0x"
                    + Integer.toHexString(head.commFlag & 0xFF) + " len=" + frame.length
                    + ((head.commFlag & MORE_PACKETS_FLAG) != 0 ? " (more follow)" : ""));
            try {
                to.send(frame);
            } catch (IOException e) {
                log.accept("forward to " + to + " failed: " + e);
                to.close();
            }
        }
    }

    private void unregister(Connection conn) {
        synchronized (registry) {
            for (long k : conn.registrations) {
                int procID = (int) (k >>> 16);
                int handle = (int) (k & 0xFFFF);
                TreeMap<Integer, Connection> handles = registry.get(procID);
                if (handles != null && handles.get(handle) == conn) {
                    handles.remove(handle);
                    log.accept("UNREGISTER " + id(procID, handle) + " (socket closed)");
                }
            }
            conn.registrations.clear();
        }
    }

    private static long key(int procID, int handle) {
        return ((long) procID << 16) | handle;
    }

    private static String id(int procID, int handle) {
        return procID + "/" + handle;
    }

    /** Closes the listening sockets and every client connection (their registrations are dropped). */
    @Override
    public synchronized void close() {
        closed = true;
        for (ServerSocket s : servers) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        for (Connection c : connections) {
            c.close();
        }
        log.accept("MDP router stopped");
    }

    /** One client socket. */
    private final class Connection {
        private final Socket socket;

        private final OutputStream out;

        /** (procID, handle) keys registered over this socket; guarded by registry. */
        private final Set<Long> registrations = ConcurrentHashMap.newKeySet();

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        void run() {
            if (socket instanceof SSLSocket && !handshake((SSLSocket) socket)) {
                close();
                return;
            }
            try (InputStream raw = new BufferedInputStream(socket.getInputStream())) {
                DataInputStream in = new DataInputStream(raw);
                while (true) {
                    byte[] headBytes = new byte[MSGHead.HEAD_LEN];
                    try {
                        in.readFully(headBytes);
                    } catch (EOFException eof) {
                        break;
                    }
                    MSGHead head = new MSGHead();
                    head.fromByte(headBytes);
                    if (head.contentLength < 0) {
                        log.accept("bad frame length from " + this + ", closing");
                        break;
                    }
                    byte[] frame = new byte[MSGHead.HEAD_LEN + head.contentLength];
                    System.arraycopy(headBytes, 0, frame, 0, MSGHead.HEAD_LEN);
                    in.readFully(frame, MSGHead.HEAD_LEN, head.contentLength);
                    handle(this, head, frame);
                }
            } catch (IOException e) {
                if (!closed && !socket.isClosed()) {
                    log.accept("connection " + this + ": " + e);
                }
            } catch (RuntimeException e) {
                log.accept("connection " + this + " failed: " + e);
            } finally {
                close();
            }
        }

        /** Runs the TLS handshake and logs its outcome. */
        private boolean handshake(SSLSocket ssl) {
            try {
                ssl.startHandshake();
            } catch (IOException e) {
                log.accept("TLS handshake with " + this + " failed: " + e.getMessage());
                return false;
            }
            SSLSession session = ssl.getSession();
            String client;
            try {
                client = ((X509Certificate) session.getPeerCertificates()[0])
                        .getSubjectX500Principal().getName();
            } catch (SSLPeerUnverifiedException e) {
                client = "none";
            }
            log.accept("TLS handshake with " + this + ": " + session.getProtocol() + " " + session.getCipherSuite()
                    + ", client certificate " + client);
            return true;
        }

        void send(byte[] frame) throws IOException {
            synchronized (out) {
                out.write(frame);
                out.flush();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            if (connections.remove(this)) {
                unregister(this);
            }
        }

        @Override
        public String toString() {
            return "client port " + socket.getPort();
        }
    }
}
