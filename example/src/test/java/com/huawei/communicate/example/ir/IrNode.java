package com.huawei.communicate.example.ir;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.RestMsgProxy;
import com.huawei.wrap.WrapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One process in IR mode, in a JVM of its own (the library's Jetty and settings are static). It is
 * configured by the {@code wrap.*} system properties and the {@code PROCESS_INSTANCE_ID} environment
 * variable, answers {@link #CMD_ECHO} with "echo " + the request text, and runs commands read from
 * stdin, one answer line each on stdout:
 * <ul>
 * <li>{@code call <procID> <timeoutMs> <text>}: sync request; prints
 * {@code rc=<rc> from=<procID> type=<msgType> text=<answer>}</li>
 * <li>{@code big <procID> <timeoutMs> <size>}: sync request of size characters; prints
 * {@code rc=<rc> len=<answer length> whole=<answer is "echo " + request>}</li>
 * <li>{@code quit}: exits.</li>
 * </ul>
 * Arguments: {@code <procID> [restproxy]}. With restproxy the library's own servlet is not started;
 * the node serves {@code /rest/mrb/v1/*} over plain HTTP on {@code wrap.processLocalPort} with a
 * servlet of its own that hands each request to {@link RestMsgProxy}.
 */
public final class IrNode {

    /** The command every node answers. */
    public static final int CMD_ECHO = 0x6001;

    private static final Logger LOGGER = LoggerFactory.getLogger(IrNode.class);

    private IrNode() {
    }

    public static void main(String[] args) throws Exception {
        int procID = Integer.parseInt(args[0]);
        boolean restProxy = args.length > 1 && "restproxy".equals(args[1]);
        Server appServer = null;
        if (restProxy) {
            Configuration.getInstance().setEnableMrbIRService(false);
            appServer = startRestProxyServlet(WrapUtil.getProcessLocalPort());
        }

        Properties p = new Properties();
        p.setProperty("ProcID", String.valueOf(procID));
        p.setProperty("ProcHandle", "0");
        p.setProperty("ProcName", "ir-node-" + procID);
        Configuration.getInstance().configure(p, true);
        ProcessInfo info = ConnectManager.getDefaultProcessInfo();
        CommHandle comm = (CommHandle) ConnectManager.connect(info);
        if (comm == null) {
            System.out.println("connect failed");
            System.exit(1);
        }
        comm.addMessageListener(CMD_ECHO, echo(comm));
        System.out.println("ready " + procID + " " + comm.getClass().getSimpleName());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !"quit".equals(line); line = in.readLine()) {
            System.out.println(run(comm, line.split(" ", 4)));
        }
        if (appServer != null) {
            appServer.stop();
        }
        comm.close();
        System.exit(0);
    }

    private static String run(CommHandle comm, String[] cmd) {
        int to = Integer.parseInt(cmd[1]);
        int timeoutMs = Integer.parseInt(cmd[2]);
        String text = "big".equals(cmd[0]) ? "x".repeat(Integer.parseInt(cmd[3])) : cmd[3];
        MSGHead head = MSGHeadBuilder.createMSGHead(CMD_ECHO);
        head.receiverProcID = (char) to;
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        int rc = comm.sendMessage(new MSGPacketExt(head, text.getBytes(StandardCharsets.UTF_8)), receiver,
                timeoutMs);
        MSGPacketExt answer = receiver.getResult();
        String reply = text(answer);
        if ("big".equals(cmd[0])) {
            return "rc=" + rc + " len=" + reply.length() + " whole=" + reply.equals("echo " + text);
        }
        return "rc=" + rc + " from=" + (answer == null ? -1 : (int) answer.mheader.senderProcID)
                + " type=" + (answer == null ? -1 : answer.mheader.msgType) + " text=" + reply;
    }

    private static MSGListener echo(CommHandle comm) {
        return new MSGListener() {
            @Override
            public boolean receiveMessage(MSGPacketExt req) {
                MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req.mheader);
                try {
                    comm.sendAsyncMessage(new MSGPacketExt(head,
                            ("echo " + text(req)).getBytes(StandardCharsets.UTF_8)), null);
                } catch (IOException e) {
                    LOGGER.error("echo reply failed", e);
                }
                return true;
            }

            @Override
            public void timeout(int cmdCode, Character cmdHandle) {
            }
        };
    }

    /** The app's own servlet, as an app that hosts one would write it. */
    private static Server startRestProxyServlet(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
                RestMsgProxy.recvMrbMessage(req, rsp);
            }
        }), "/rest/mrb/v1/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    private static String text(MSGPacketExt msg) {
        byte[] data = msg == null ? null : msg.getData();
        return data == null ? "" : new String(data, StandardCharsets.UTF_8);
    }
}
