/* Stand-in for the NMS security process (procID 52), written for this project; not the real process. */
package com.huawei.nms.stub;

import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.asn.AsnInAdminsReq;
import com.huawei.communicate.util.asn.AsniMapRightCheckReq;
import com.huawei.communicate.util.asn.AsniMapRightCheckRsp;
import com.huawei.communicate.util.asn.SMResultRsp;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.nms.stub.SecurityData.Session;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

import net.commustru.fstru.FStruct;

/**
 * Stand-in for the NMS security process (procID 52, the {@code '4'} of TokenUtilComm), for tests and
 * the README. It is NOT the real security process: it registers at the MDP through the communicate
 * library itself and answers TokenUtilComm's two commands from a JSON data file ({@link SecurityData},
 * re-read at every request, so edits take effect at once):
 * <ul>
 * <li>0x48B token check ({@code AsniMapRightCheckReq{token}}): {@code AsniMapRightCheckRsp} with
 * result 0 if the token is logged in, 1 if not;</li>
 * <li>0x405 admin-group check ({@code AsnInAdminsReq{strToken}}): {@code SMResultRsp} with result 0
 * if the token's user holds the role Administrators, 1 if the user does not, 2 if the token is not
 * logged in.</li>
 * </ul>
 * A request that does not decode, or a data file that cannot be read, counts as a token not logged in.
 */
public final class SecurityStub implements AutoCloseable {

    /** The security process's procID ('4'). */
    public static final int SECURITY_PROC_ID = 52;

    static final int CHECK_TOKEN = 0x48B;

    static final int IN_ADMINS = 0x405;

    private final Path dataFile;

    private final Consumer<String> log;

    private final ProcessInfo info = new ProcessInfo((char) SECURITY_PROC_ID, (char) 0, "security-stub");

    /** Answers the requests; held here because the library keeps its listeners weakly. */
    private final Receiver receiver = new Receiver();

    private IProxyService service;

    private SecurityStub(Path dataFile, Consumer<String> log) {
        this.dataFile = dataFile;
        this.log = log;
    }

    /**
     * Checks dataFile, registers procID 52 at the MDP on mdpIp:mdpPort and answers from then on.
     * Every log line goes to log.
     */
    public static SecurityStub start(String mdpIp, int mdpPort, Path dataFile, Consumer<String> log)
            throws IOException {
        SecurityStub sec = new SecurityStub(dataFile, log);
        int tokens = SecurityData.load(dataFile).sessions.size();
        Properties p = new Properties();
        p.setProperty(Configuration.PROC_ID, String.valueOf(SECURITY_PROC_ID));
        p.setProperty(Configuration.PROC_HANDLE, "0");
        p.setProperty(Configuration.PROC_NAME, "security-stub");
        p.setProperty(Configuration.MDP_IP, mdpIp);
        p.setProperty(Configuration.MDP_PORT, String.valueOf(mdpPort));
        Configuration.getInstance().configure(p);
        sec.service = MsgProxy.getProxyService(sec.info);
        if (sec.service == null) {
            sec.close();
            throw new IOException("security stand-in could not connect to the MDP at " + mdpIp + ":" + mdpPort);
        }
        sec.service.addMessageListener(CHECK_TOKEN, sec.receiver);
        sec.service.addMessageListener(IN_ADMINS, sec.receiver);
        log.accept("security stand-in (procID " + SECURITY_PROC_ID + ") answering from " + dataFile + ": "
                + tokens + " tokens");
        return sec;
    }

    private void answer(MSGPacketExt packet) {
        MSGHead req = packet.mheader;
        FStruct rsp;
        String what;
        if (req.cmdCode == CHECK_TOKEN) {
            AsniMapRightCheckReq check = new AsniMapRightCheckReq();
            AsniMapRightCheckRsp out = new AsniMapRightCheckRsp();
            Session s = AsnCoder.deserialize(packet, check) ? session(check.token) : null;
            out.result = BigInteger.valueOf(s != null ? 0 : 1);
            rsp = out;
            what = s != null ? "token of " + s.user().userName() + " is logged in" : "token not logged in";
        } else if (req.cmdCode == IN_ADMINS) {
            AsnInAdminsReq check = new AsnInAdminsReq();
            SMResultRsp out = new SMResultRsp();
            Session s = AsnCoder.deserialize(packet, check) ? session(check.strToken) : null;
            out.result = BigInteger.valueOf(s == null ? 2 : s.user().isAdmin() ? 0 : 1);
            rsp = out;
            what = s == null ? "token not logged in"
                    : s.user().userName() + (s.user().isAdmin() ? " is" : " is not") + " an administrator";
        } else {
            return;
        }
        log.accept("SECURITY: 0x" + Integer.toHexString(req.cmdCode) + " from " + (int) req.senderProcID + "/"
                + (int) req.senderProcHandle + " -> result " + result(rsp) + " (" + what + ")");
        MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req);
        head.errCode = 0;
        int rc = service.sendResponseMessage(head, rsp);
        if (rc != 0) {
            log.accept("SECURITY: answer to " + (int) req.senderProcID + "/" + (int) req.senderProcHandle
                    + " failed, rc=" + rc);
        }
    }

    /** The session of a token, or null if it is not logged in (or the data cannot be read). */
    private Session session(byte[] token) {
        if (token == null) {
            return null;
        }
        try {
            return SecurityData.load(dataFile).sessions.get(new String(token, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.accept("SECURITY: cannot read " + dataFile + ": " + e);
            return null;
        }
    }

    private static BigInteger result(FStruct rsp) {
        return rsp instanceof SMResultRsp ? ((SMResultRsp) rsp).result : ((AsniMapRightCheckRsp) rsp).result;
    }

    /** Unregisters (closes the connection). */
    @Override
    public void close() {
        MsgProxy.removeProxyService(info);
        CommManager.getInstance(info).stop();
        log.accept("security stand-in stopped");
    }

    @Override
    public String toString() {
        return "security stand-in (procID " + SECURITY_PROC_ID + ")";
    }

    /** Receives the requests (in the library's thread pool). */
    private final class Receiver extends AbstractLiteReceiver {
        @Override
        protected void processMessage(MSGPacketExt packet) {
            try {
                answer(packet);
            } catch (RuntimeException e) {
                log.accept("SECURITY: answering 0x" + Integer.toHexString(packet.mheader.cmdCode) + " failed: " + e);
            }
        }
    }
}
