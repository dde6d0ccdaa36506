/* Stand-in for the NMS management-centre process (MC, procID 3001), written for this project; not the real MC. */
package com.huawei.nms.stub;

import com.huawei.communicate.asn1.AsnDevIDListOfNEMgr;
import com.huawei.communicate.asn1.AsnDevInst;
import com.huawei.communicate.asn1.AsnEMGroup;
import com.huawei.communicate.asn1.AsnFrameProcID;
import com.huawei.communicate.asn1.AsnGetAllEMGroupReq;
import com.huawei.communicate.asn1.AsnGetAllEMGroupRsp;
import com.huawei.communicate.asn1.AsnGetCmdProcReq;
import com.huawei.communicate.asn1.AsnGetCmdProcRsp;
import com.huawei.communicate.asn1.AsnGetCmdProcSingleReq;
import com.huawei.communicate.asn1.AsnGetCmdProcSingleRsp;
import com.huawei.communicate.asn1.AsnGetDevInstReq;
import com.huawei.communicate.asn1.AsnGetDevInstRsp;
import com.huawei.communicate.asn1.AsnGetDevOwnerReq;
import com.huawei.communicate.asn1.AsnGetDevOwnerRsp;
import com.huawei.communicate.asn1.AsnGetEmProcByProcTypeReq;
import com.huawei.communicate.asn1.AsnGetEmProcByProcTypeRsp;
import com.huawei.communicate.asn1.AsnGetNEMgrSupportDevTypeReq;
import com.huawei.communicate.asn1.AsnGetNEMgrSupportDevTypeRsp;
import com.huawei.communicate.asn1.AsnMoudleCmdNode;
import com.huawei.communicate.asn1.AsnNemgrInst;
import com.huawei.communicate.asn1.AsnProcMoudleNode;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.impl.security.AsnGetRsaKeyReq;
import com.huawei.communicate.impl.security.AsnGetRsaKeyRsp;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.nms.stub.McData.Ne;
import com.huawei.nms.stub.McData.Proc;
import com.huawei.nms.stub.McData.ProcId;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.commustru.fstru.FStruct;

/**
 * Stand-in for the NMS management-centre process (MC, procID 3001), for tests and the README's
 * example. It is NOT the real MC: it is a process that registers at the MDP through the communicate
 * library itself and answers the address queries of the library's MsgProxy / ProxyUtil, each
 * answer computed from a JSON data file ({@link McData}):
 * <ul>
 * <li>0x115006 command table (process types -> modules, modules -> command codes);
 * 0x115007 the process types of one command;</li>
 * <li>0x115003 EM groups; 0x3FFBC7 the instances of a process type;</li>
 * <li>0x227006 / 0x3FFBD9 the NE owner table, in packets of {@code pkgSize} NEs with
 * totalPkgCnt set (commFlag 0x80 on all but the last); 0x227002 the owners of the NEs asked for;</li>
 * <li>0x227005 the NEs (of the device types asked for); 0x227003 the NEMGR of an NE (by IP or neID),
 * else the processes that support the device type;</li>
 * <li>4193199 the RSA key pair of the data file (RSACipherMgrComm), result 1 if the file holds none.</li>
 * </ul>
 * When the data file changes (checked every second, or on {@link #reload()}) it pushes what changed
 * to every process that has asked it something: 0x227007 NEs added, 0x227008 NEs deleted, 0x115002 NEs
 * transferred, 0x3FFBDD when the command table changed.
 */
public final class McStub implements AutoCloseable {

    /** The MC's procID (0x0BB9). */
    public static final int MC_PROC_ID = 3001;

    static final int GET_ALLEMGROUP = 0x115003;

    static final int GET_NEMGRCMD = 0x115006;

    static final int GET_NEMGRCMD_SINGLE = 0x115007;

    static final int GET_EMPROC_BY_PROCTYPE = 0x3FFBC7;

    static final int GET_ALLDEVOWNER = 0x227006;

    static final int REFRESH_ALLDEVOWNER = 0x3FFBD9;

    static final int GET_DEVOWNER = 0x227002;

    static final int GET_DEV_INST = 0x227005;

    static final int GET_NEMGR_SUPPORT_DEVTYPE = 0x227003;

    static final int NE_ADDED = 0x227007;

    static final int NE_DELETED = 0x227008;

    static final int NE_TRANSFERRED = 0x115002;

    static final int RELOAD_SVC_INFO = 0x3FFBDD;

    static final int GET_RSA_KEYINFO = 4193199;

    private static final int[] QUERIES = {GET_ALLEMGROUP, GET_NEMGRCMD, GET_NEMGRCMD_SINGLE, GET_EMPROC_BY_PROCTYPE,
        GET_ALLDEVOWNER, REFRESH_ALLDEVOWNER, GET_DEVOWNER, GET_DEV_INST, GET_NEMGR_SUPPORT_DEVTYPE,
        GET_RSA_KEYINFO};

    private static final byte MORE_PACKETS_FLAG = (byte) 0x80;

    /** Seconds to wait for a dispatch failure after pushing an event. */
    private static final int PUSH_TIMEOUT = 5;

    private final Path dataFile;

    private final Consumer<String> log;

    private final ProcessInfo info = new ProcessInfo((char) MC_PROC_ID, (char) 0, "mc-stub");

    /** Answers the queries; held here because the library keeps its listeners weakly. */
    private final QueryReceiver receiver = new QueryReceiver();

    /** Every process that has asked something: the receivers of pushed events. */
    private final Set<ProcessInfo> clients = ConcurrentHashMap.newKeySet();

    private volatile McData data;

    private volatile String fileStamp;

    private IProxyService service;

    private ScheduledExecutorService watcher;

    private McStub(Path dataFile, Consumer<String> log) {
        this.dataFile = dataFile;
        this.log = log;
    }

    /**
     * Reads dataFile, registers procID 3001 at the MDP on mdpIp:mdpPort and answers from then on; the
     * file is re-read when it changes. Every log line goes to log.
     */
    public static McStub start(String mdpIp, int mdpPort, Path dataFile, Consumer<String> log) throws IOException {
        McStub mc = new McStub(dataFile, log);
        mc.data = McData.load(dataFile);
        mc.fileStamp = stamp(dataFile);
        Properties p = new Properties();
        p.setProperty(Configuration.PROC_ID, String.valueOf(MC_PROC_ID));
        p.setProperty(Configuration.PROC_HANDLE, "0");
        p.setProperty(Configuration.PROC_NAME, "mc-stub");
        p.setProperty(Configuration.MDP_IP, mdpIp);
        p.setProperty(Configuration.MDP_PORT, String.valueOf(mdpPort));
        Configuration.getInstance().configure(p);
        mc.service = MsgProxy.getProxyService(mc.info);
        if (mc.service == null) {
            mc.close();
            throw new IOException("MC stand-in could not connect to the MDP at " + mdpIp + ":" + mdpPort);
        }
        for (int cmd : QUERIES) {
            mc.service.addMessageListener(cmd, mc.receiver);
        }
        mc.watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "nms-mc-watch");
            t.setDaemon(true);
            return t;
        });
        mc.watcher.scheduleWithFixedDelay(mc::reloadIfChanged, 1, 1, TimeUnit.SECONDS);
        mc.log.accept("MC stand-in (procID " + MC_PROC_ID + ") answering from " + dataFile + ": " + mc.summary());
        mc.logEmAddresses();
        return mc;
    }

    private String summary() {
        McData d = data;
        return d.processes.size() + " processes, " + d.modules.size() + " modules, " + d.emGroups.size()
                + " EM groups, " + d.nes.size() + " NEs, " + d.pkgSize + " NEs per packet";
    }

    /** NMPkgSplitter sends to an address made from the EM UUID; say which, so an EM can register there. */
    private void logEmAddresses() {
        Set<String> uuids = new TreeSet<>();
        for (Ne ne : data.nes.values()) {
            if (!ne.emUUID().isEmpty()) {
                uuids.add(ne.emUUID());
            }
        }
        for (String uuid : uuids) {
            ProcessInfo p = MultiPkgUtil.getProcByEmID(uuid);
            log.accept("MC: EM " + uuid + " is addressed by NMPkgSplitter as " + (int) p.getProcID() + "/"
                    + (int) p.getProcHandle());
        }
    }

    private static String stamp(Path file) throws IOException {
        BasicFileAttributes a = Files.readAttributes(file, BasicFileAttributes.class);
        return a.lastModifiedTime() + "/" + a.size();
    }

    private void reloadIfChanged() {
        try {
            if (!stamp(dataFile).equals(fileStamp)) {
                reload();
            }
        } catch (IOException | RuntimeException e) {
            log.accept("MC: cannot re-read " + dataFile + ": " + e);
        }
    }

    /**
     * Re-reads the data file and pushes what changed to the processes that have asked something:
     * NEs transferred (0x115002), added (0x227007), deleted (0x227008), and 0x3FFBDD if the command
     * table changed.
     */
    public synchronized void reload() throws IOException {
        String newStamp = stamp(dataFile);
        McData old = data;
        McData now = McData.load(dataFile);
        data = now;
        fileStamp = newStamp;
        log.accept("MC: re-read " + dataFile + ": " + summary());

        Map<List<ProcId>, List<Integer>> transferred = new LinkedHashMap<>();
        Map<ProcId, List<Integer>> added = new LinkedHashMap<>();
        Map<ProcId, List<Integer>> deleted = new LinkedHashMap<>();
        for (Ne ne : now.nes.values()) {
            Ne before = old.nes.get(ne.neID());
            if (before == null) {
                added.computeIfAbsent(ne.owner(), k -> new ArrayList<>()).add(ne.neID());
            } else if (!before.owner().equals(ne.owner())) {
                transferred.computeIfAbsent(List.of(before.owner(), ne.owner()), k -> new ArrayList<>())
                        .add(ne.neID());
            }
        }
        for (Ne ne : old.nes.values()) {
            if (!now.nes.containsKey(ne.neID())) {
                deleted.computeIfAbsent(ne.owner(), k -> new ArrayList<>()).add(ne.neID());
            }
        }
        transferred.forEach((fromTo, ids) -> push(NE_TRANSFERRED, event(fromTo.get(0), fromTo.get(1), ids),
                "NEs " + ids + " transferred " + fromTo.get(0) + " -> " + fromTo.get(1)));
        added.forEach((owner, ids) -> push(NE_ADDED, event(owner, null, ids), "NEs " + ids + " added at " + owner));
        deleted.forEach((owner, ids) -> push(NE_DELETED, event(owner, null, ids),
                "NEs " + ids + " deleted from " + owner));
        if (!old.commandTable().equals(now.commandTable())) {
            push(RELOAD_SVC_INFO, null, "command table changed");
        }
    }

    private static AsnDevIDListOfNEMgr event(ProcId src, ProcId snk, List<Integer> ids) {
        AsnDevIDListOfNEMgr event = new AsnDevIDListOfNEMgr();
        event.srcProcID = frameProcID(src);
        event.snkProcID = snk == null ? null : frameProcID(snk);
        for (int id : ids) {
            event.devIDList.add(BigInteger.valueOf(id));
        }
        return event;
    }

    /**
     * Sends an event (msgType 6, no answer expected) to every process that has asked something; one
     * that the MDP cannot reach any more (dispatch failure) is forgotten.
     */
    private void push(int cmdCode, FStruct body, String what) {
        for (ProcessInfo to : clients) {
            MSGHead head = MSGHeadBuilder.buildMSGHead(cmdCode, to);
            int rc = service.sendAsyncMessage(head, body, new MSGListener() {
                @Override
                public boolean receiveMessage(MSGPacketExt reply) {
                    if (reply.mheader.msgType == CommUtil.MessageType.MSG_DISPFAIL_RSP) {
                        clients.remove(to);
                        log.accept("MC: " + (int) to.getProcID() + "/" + (int) to.getProcHandle()
                                + " is gone, no more events to it");
                    }
                    return true;
                }

                @Override
                public void timeout(int cmd, Character cmdHandle) {
                    // events get no answer
                }
            }, PUSH_TIMEOUT);
            log.accept("MC: push 0x" + Integer.toHexString(cmdCode) + " (" + what + ") to " + (int) to.getProcID()
                    + "/" + (int) to.getProcHandle() + (rc == 0 ? "" : " failed, rc=" + rc));
        }
    }

    /** Answers one query, in one or more packets. */
    private void answer(MSGPacketExt packet) {
        MSGHead req = packet.mheader;
        if (req.senderProcID != MC_PROC_ID) {
            clients.add(new ProcessInfo(req.senderProcID, req.senderProcHandle));
        }
        McData d = data;
        List<FStruct> answers;
        switch (req.cmdCode) {
            case GET_NEMGRCMD:
                answers = List.of(commandTable(packet, d));
                break;
            case GET_NEMGRCMD_SINGLE:
                answers = List.of(commandTypes(packet, d));
                break;
            case GET_ALLEMGROUP:
                answers = List.of(emGroups(packet, d));
                break;
            case GET_EMPROC_BY_PROCTYPE:
                answers = List.of(instances(packet, d));
                break;
            case GET_ALLDEVOWNER:
            case REFRESH_ALLDEVOWNER:
                answers = ownerTable(packet, d, d.pkgSize);
                break;
            case GET_DEVOWNER:
                answers = ownerTable(packet, d, Integer.MAX_VALUE);
                break;
            case GET_DEV_INST:
                answers = List.of(devices(packet, d));
                break;
            case GET_NEMGR_SUPPORT_DEVTYPE:
                answers = List.of(neMgr(packet, d));
                break;
            case GET_RSA_KEYINFO:
                answers = List.of(rsaKey(packet, d));
                break;
            default:
                return;
        }
        for (int i = 0; i < answers.size(); i++) {
            MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req);
            head.errCode = 0;
            head.commFlag = i < answers.size() - 1 ? MORE_PACKETS_FLAG : 0;
            int rc = service.sendResponseMessage(head, answers.get(i));
            if (rc != 0) {
                log.accept("MC: answer to " + (int) req.senderProcID + "/" + (int) req.senderProcHandle
                        + " failed, rc=" + rc);
                return;
            }
        }
        log.accept("MC: 0x" + Integer.toHexString(req.cmdCode) + " from " + (int) req.senderProcID + "/"
                + (int) req.senderProcHandle + " -> " + describe(answers));
    }

    /** Decodes the request; 0, or the library's decode-error code to put in the answer. */
    private int decode(MSGPacketExt packet, FStruct req) {
        if (AsnCoder.deserialize(packet, req)) {
            return 0;
        }
        log.accept("MC: cannot decode 0x" + Integer.toHexString(packet.mheader.cmdCode) + " as "
                + req.getClass().getSimpleName());
        return AsnCoder.DECODE_ERROR;
    }

    /** 0x115006: process types with their modules, modules with their command codes. */
    private AsnGetCmdProcRsp commandTable(MSGPacketExt packet, McData d) {
        AsnGetCmdProcReq req = new AsnGetCmdProcReq();
        AsnGetCmdProcRsp rsp = new AsnGetCmdProcRsp();
        rsp.iResult = decode(packet, req);
        int only = req.iCmdCode;
        d.modulesByType().forEach((type, mods) -> {
            AsnProcMoudleNode node = new AsnProcMoudleNode();
            node.procType = type;
            for (String m : mods) {
                if (only == -1 || d.modules.getOrDefault(m, List.of()).contains(only)) {
                    node.cMoudlelist.add(m.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (!node.cMoudlelist.isEmpty()) {
                rsp.procMoudleList.add(node);
            }
        });
        d.modules.forEach((m, cmds) -> {
            if (only == -1 || cmds.contains(only)) {
                AsnMoudleCmdNode node = new AsnMoudleCmdNode();
                node.cMoudlePath = m.getBytes(StandardCharsets.UTF_8);
                for (int cmd : cmds) {
                    node.iCmdCodeList.add(BigInteger.valueOf(cmd));
                }
                rsp.moudleCmdList.add(node);
            }
        });
        return rsp;
    }

    /** 0x115007: the process types that handle one command. */
    private AsnGetCmdProcSingleRsp commandTypes(MSGPacketExt packet, McData d) {
        AsnGetCmdProcSingleReq req = new AsnGetCmdProcSingleReq();
        AsnGetCmdProcSingleRsp rsp = new AsnGetCmdProcSingleRsp();
        rsp.iResult = decode(packet, req);
        for (int type : d.typesFor(req.iCmdCode)) {
            rsp.procTypeList.add(BigInteger.valueOf(type));
        }
        return rsp;
    }

    /** 0x115003: all EM groups. */
    private AsnGetAllEMGroupRsp emGroups(MSGPacketExt packet, McData d) {
        AsnGetAllEMGroupRsp rsp = new AsnGetAllEMGroupRsp();
        rsp.result = decode(packet, new AsnGetAllEMGroupReq());
        for (McData.EmGroup g : d.emGroups) {
            AsnEMGroup group = new AsnEMGroup();
            group.owner = frameProcID(g.owner());
            for (ProcId a : g.associates()) {
                group.assoProc.add(frameProcID(a));
            }
            rsp.allEMGroup.add(group);
        }
        return rsp;
    }

    /** 0x3FFBC7: the instances of a process type. */
    private AsnGetEmProcByProcTypeRsp instances(MSGPacketExt packet, McData d) {
        AsnGetEmProcByProcTypeReq req = new AsnGetEmProcByProcTypeReq();
        AsnGetEmProcByProcTypeRsp rsp = new AsnGetEmProcByProcTypeRsp();
        rsp.errCode = decode(packet, req);
        for (Proc p : d.instances(req.procType)) {
            rsp.procIDList.add(frameProcID(p.id()));
        }
        return rsp;
    }

    /**
     * 0x227006 / 0x3FFBD9 / 0x227002: the owners of the NEs (all, or those in devIDList, or those of
     * neMgrProcID), pkgSize NEs per packet, one list entry per owner within a packet.
     */
    private List<FStruct> ownerTable(MSGPacketExt packet, McData d, int pkgSize) {
        AsnGetDevOwnerReq req = new AsnGetDevOwnerReq();
        int rc = decode(packet, req);
        Set<Integer> only = null;
        if (req.devIDList != null) {
            only = new HashSet<>();
            for (BigInteger id : req.devIDList) {
                only.add(id.intValue());
            }
        }
        List<Ne> nes = new ArrayList<>();
        for (Ne ne : d.nesByOwner()) {
            if ((only == null || only.contains(ne.neID()))
                    && (req.neMgrProcID == null || ne.owner().equals(procId(req.neMgrProcID)))) {
                nes.add(ne);
            }
        }
        int total = (int) Math.max(1, (nes.size() + (long) pkgSize - 1) / pkgSize);
        List<FStruct> packets = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            AsnGetDevOwnerRsp rsp = new AsnGetDevOwnerRsp();
            rsp.result = rc;
            rsp.currentPkgCnt = i + 1;
            rsp.totalPkgCnt = total;
            AsnDevIDListOfNEMgr entry = null;
            int from = (int) Math.min(nes.size(), (long) i * pkgSize);
            int to = (int) Math.min(nes.size(), (long) from + pkgSize);
            for (Ne ne : nes.subList(from, to)) {
                if (entry == null || !procId(entry.srcProcID).equals(ne.owner()) || entry.ownerType != ne.ownerType()) {
                    entry = new AsnDevIDListOfNEMgr();
                    entry.srcProcID = frameProcID(ne.owner());
                    entry.ownerType = ne.ownerType();
                    rsp.devOwnerList.add(entry);
                }
                entry.devIDList.add(BigInteger.valueOf(ne.neID()));
            }
            packets.add(rsp);
        }
        return packets;
    }

    /** 0x227005: the NEs, of the device types asked for if any. */
    private AsnGetDevInstRsp devices(MSGPacketExt packet, McData d) {
        AsnGetDevInstReq req = new AsnGetDevInstReq();
        AsnGetDevInstRsp rsp = new AsnGetDevInstRsp();
        rsp.result = decode(packet, req);
        Set<Integer> types = null;
        if (req.devTypeList != null && !req.devTypeList.isEmpty()) {
            types = new HashSet<>();
            for (BigInteger t : req.devTypeList) {
                types.add(t.intValue());
            }
        }
        for (Ne ne : d.nes.values()) {
            if (types == null || types.contains(ne.devType())) {
                AsnDevInst inst = new AsnDevInst();
                inst.devID = ne.neID();
                inst.devType = ne.devType();
                inst.nemgrProcID = frameProcID(ne.owner());
                rsp.devList.add(inst);
            }
        }
        return rsp;
    }

    /**
     * 0x227003: the owner of the NE with the IP address (or neID) asked for; without such an NE, the
     * processes that support the device type.
     */
    private AsnGetNEMgrSupportDevTypeRsp neMgr(MSGPacketExt packet, McData d) {
        AsnGetNEMgrSupportDevTypeReq req = new AsnGetNEMgrSupportDevTypeReq();
        AsnGetNEMgrSupportDevTypeRsp rsp = new AsnGetNEMgrSupportDevTypeRsp();
        rsp.errCode = decode(packet, req);
        Ne ne = null;
        if (req.ipAddr != null) {
            ne = d.neByIp(new String(req.ipAddr, StandardCharsets.UTF_8));
        }
        if (ne == null && req.neID != null) {
            ne = d.nes.get(req.neID.intValue());
        }
        List<Proc> procs = new ArrayList<>();
        if (ne != null) {
            Proc owner = d.process(ne.owner());
            procs.add(owner != null ? owner : new Proc(ne.owner(), List.of(), 0, List.of()));
        } else if (req.devType != null) {
            for (Proc p : d.processes) {
                if (p.devTypes().contains(req.devType.intValue())) {
                    procs.add(p);
                }
            }
        }
        for (Proc p : procs) {
            AsnNemgrInst inst = new AsnNemgrInst();
            inst.svcState = p.svcState();
            inst.procID = frameProcID(p.id());
            rsp.neMgrList.add(inst);
        }
        return rsp;
    }

    /** 4193199: the RSA key pair, each part as the UTF-8 bytes of its (hex or encrypted) text. */
    private AsnGetRsaKeyRsp rsaKey(MSGPacketExt packet, McData d) {
        AsnGetRsaKeyRsp rsp = new AsnGetRsaKeyRsp();
        int rc = decode(packet, new AsnGetRsaKeyReq());
        rsp.result = BigInteger.valueOf(rc != 0 ? rc : d.rsaKey == null ? 1 : 0);
        McData.RsaKey key = d.rsaKey;
        rsp.publicKey.modulus = utf8(key == null ? "" : key.publicModulus());
        rsp.publicKey.exponent = utf8(key == null ? "" : key.publicExponent());
        rsp.privateKey.modulus = utf8(key == null ? "" : key.privateModulus());
        rsp.privateKey.exponent = utf8(key == null ? "" : key.privateExponent());
        return rsp;
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static ProcId procId(AsnFrameProcID f) {
        return new ProcId(f.procType, f.procHandle);
    }

    private static AsnFrameProcID frameProcID(ProcId id) {
        AsnFrameProcID f = new AsnFrameProcID();
        f.procType = id.procType();
        f.procHandle = id.procHandle();
        return f;
    }

    private static String describe(List<FStruct> answers) {
        if (answers.size() > 1) {
            return answers.size() + " packets";
        }
        String text = String.valueOf(answers.get(0)).replaceAll("\\s+", " ");
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    /** Stops watching the file, unregisters (closes the connection) and forgets the clients. */
    @Override
    public void close() {
        if (watcher != null) {
            watcher.shutdownNow();
        }
        MsgProxy.removeProxyService(info);
        CommManager.getInstance(info).stop();
        clients.clear();
        log.accept("MC stand-in stopped");
    }

    /** Receives the queries (in the library's thread pool, one at a time). */
    private final class QueryReceiver extends AbstractLiteReceiver {
        @Override
        protected void processMessage(MSGPacketExt packet) {
            try {
                answer(packet);
            } catch (RuntimeException e) {
                log.accept("MC: answering 0x" + Integer.toHexString(packet.mheader.cmdCode) + " failed: " + e);
            }
        }
    }
}
