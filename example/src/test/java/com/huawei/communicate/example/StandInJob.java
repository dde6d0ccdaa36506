package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.nms.stub.NmsStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;

/**
 * Base of the job tests: the stand-in MDP router on a free loopback port, processes connected to it
 * through ConnectManager, all closed after each test.
 */
@Timeout(30)
abstract class StandInJob {

    /**
     * Not final, because subclasses may close it and start a replacement, which closeAll() then
     * closes.
     */
    protected NmsStub stub;

    /** Every line the stand-in logged. */
    protected final List<String> stubLog = new CopyOnWriteArrayList<>();

    /**
     * Added to before each connect attempt, so closeAll() also cleans up a process whose connect
     * assertion failed.
     */
    private final List<ProcessInfo> opened = new ArrayList<>();

    @BeforeEach
    void startStandIn() throws IOException {
        stub = startStub(0, -1);
    }

    protected NmsStub startStub(int mdpPort, int socksPort) throws IOException {
        return NmsStub.start(mdpPort, socksPort, line -> {
            stubLog.add(line);
            System.out.println("[nms-stub] " + line);
        });
    }

    @AfterEach
    void closeAll() {
        // Processes are removed and stopped before the router closes.
        for (ProcessInfo info : opened) {
            ConnectManager.removeService(info);
            CommManager.getInstance(info).stop();
        }
        stub.close();
    }

    /** Configures a process (handle 0) on the stand-in and connects it. */
    protected CommHandle connect(int procID) {
        Properties p = new Properties();
        p.setProperty("ProcID", String.valueOf(procID));
        p.setProperty("ProcHandle", "0");
        p.setProperty("MDPIP", "127.0.0.1");
        p.setProperty("MDPPort", String.valueOf(stub.mdpPort()));
        // Configured right before each connect, so the connection picks up this procID and the
        // current stub's port.
        Configuration.getInstance().configure(p);
        return connect(new ProcessInfo((char) procID, (char) 0, null));
    }

    protected CommHandle connect(ProcessInfo info) {
        // Recorded before connecting so the teardown sees it even if connect returns null.
        opened.add(info);
        CommHandle comm = (CommHandle) ConnectManager.connect(info);
        assertNotNull(comm, "connect " + info);
        return comm;
    }

    /** A sync request (msgType 6) to any instance of toProcID. */
    static MSGPacketExt request(int toProcID, int cmdCode, String text) {
        MSGHead head = MSGHeadBuilder.createMSGHead(cmdCode);
        // Only the receiver process ID is set, so any instance of toProcID may take the request.
        head.receiverProcID = (char) toProcID;
        return new MSGPacketExt(head, bytes(text));
    }

    /** Sends a sync request and waits for the answer. */
    static Answer call(CommHandle from, int toProcID, int cmdCode, String text, int timeoutMs) {
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        // The return code comes back together with whatever the receiver holds; on a timeout the
        // packet may be null, and text() then gives an empty string.
        int rc = from.sendMessage(request(toProcID, cmdCode, text), receiver, timeoutMs);
        return new Answer(rc, receiver.getResult());
    }

    record Answer(int rc, MSGPacketExt packet) {
        String text() {
            return StandInJob.text(packet);
        }
    }

    /** The responder answers cmdCode with f(request text). */
    static void answer(CommHandle responder, int cmdCode, UnaryOperator<String> f) {
        // The listener runs f on the request's UTF-8 text and sends the result back as an async
        // reply.
        responder.addMessageListener(cmdCode, onMessage(req -> reply(responder, req, f.apply(text(req)))));
    }

    /** Replies to req with a header built by MSGHeadBuilder.convertToResoponseMSGHead. */
    static void reply(CommHandle responder, MSGPacketExt req, String text) {
        try {
            responder.sendAsyncMessage(
                    new MSGPacketExt(MSGHeadBuilder.convertToResoponseMSGHead(req.mheader), bytes(text)), null);
        } catch (IOException e) {
            // Wrapped unchecked because reply() is called from a Consumer lambda, which cannot
            // throw IOException.
            throw new IllegalStateException(e);
        }
    }

    static MSGListener onMessage(Consumer<MSGPacketExt> c) {
        return new MSGListener() {
            @Override
            public boolean receiveMessage(MSGPacketExt msg) {
                c.accept(msg);
                return true;
            }

            @Override
            public void timeout(int cmdCode, Character cmdHandle) {
            }
        };
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static String text(MSGPacketExt msg) {
        // A null message or null payload both give an empty string, so callers never need a null
        // check.
        byte[] data = msg == null ? null : msg.getData();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
