/*
 * Drives a calling process through the proxy library against an in-process router stub, an MC stub
 * and several EM processes, and checks where each request lands. The setup writes an NE-to-EM
 * config file and the MC's JSON data, starts both stubs, connects every EM and then the caller.
 * Requests go from the caller's service or ProxyUtil through the router to an Em, whose
 * processMessage answers with its own name. Helper methods turn those answers into "who got what"
 * strings for the assertions. Later steps rely on earlier ones: step 1 starts the MC proxy and
 * restarts the MC, step 9 rewrites the MC data, and step 10 drops the caller's connection.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.asn1.AsnDevIDList;
import com.huawei.communicate.asn1.AsnDevIDListOfNEMgr;
import com.huawei.communicate.asn1.AsnNameValue;
import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.multipkg.impl.MultiPkgUtil;
import com.huawei.communicate.impl.multipkg.impl.NMPkgSplitter;
import com.huawei.communicate.multipkg.AbstractMultiPkgCommHandle;
import com.huawei.communicate.multipkg.AbstractMultiPkgReceiver;
import com.huawei.communicate.proxy.CmdStrategy;
import com.huawei.communicate.proxy.Constants;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.proxy.NMPHYProxyService;
import com.huawei.communicate.proxy.ProxyUtil;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.receive.AbstractLiteReceiver;
import com.huawei.nms.stub.McStub;
import com.huawei.nms.stub.NmsStub;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Address resolution through the MC, ProxyUtil, NE tables with pushed events, broadcast,
 * multi-package commands and the PHY command, as a caller uses them, against the stand-in router and
 * MC and EM processes that answer naming themselves.
 * <p>
 * The library's address resolution lives in JVM-wide singletons (MCProxy with its command and NE
 * tables, MsgProxy's caches, the default process of Configuration), so the steps share one router,
 * one MC, one set of EMs and one calling process, and run in order.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(OrderAnnotation.class)
@Timeout(60)
class ProxyJobTest {

    /**
     * Job command codes are consecutive from CMD_TOPO to CMD_PHY, and Em registers a listener for
     * every code in that range, so a new code must stay inside it.
     */
    private static final int CMD_TOPO = 0x7101;

    private static final int CMD_NE = 0x7102;

    private static final int CMD_ALARM = 0x7103;

    private static final int CMD_BC = 0x7104;

    private static final int CMD_MULTI = 0x7105;

    private static final int CMD_NM = 0x7106;

    private static final int CMD_PHY = 0x7107;

    /**
     * Outside the Em listener range and in no module of the MC data, so every lookup by this code
     * fails.
     */
    private static final int CMD_UNKNOWN = 0x71FF;

    /**
     * Written to ne2em.cfg and as emUUID in the MC data for NEs 101 to 103;
     * MultiPkgUtil.getProcByEmID maps it to a process, and start connects an Em for that process.
     */
    private static final String EM_UUID_1 = "6c1f1a0e3b2d4c5fa0e1b2c3d4e5f601";

    private static final String EM_UUID_2 = "9a8b7c6d5e4f40312a3b4c5d6e7f8091";

    /**
     * System properties that start overwrites; their prior values are kept in savedProperties and
     * put back by stop.
     */
    private static final String[] PROPERTIES = {"wrap.imapConfigDir"};

    /** How often the multi-package receivers were told that all sub-requests are done. */
    private static final AtomicInteger MESSAGES_RECEIVED = new AtomicInteger();

    /**
     * JUnit's temporary directory holding the conf folder and the MC data file.
     */
    private Path dir;

    /**
     * A null value means the property was unset, and stop then clears it instead of setting it.
     */
    private final Map<String, String> savedProperties = new TreeMap<>();

    /**
     * Lines logged by both stubs; mcReplies counts MC answers in it. It is thread safe because the
     * stubs log from their own threads.
     */
    private final List<String> stubLog = new CopyOnWriteArrayList<>();

    private final List<Em> ems = new ArrayList<>();

    private NmsStub stub;

    private McStub mc;

    /**
     * The MC data file that McStub reads; writeData replaces it atomically.
     */
    private Path data;

    /**
     * The process, type 2100 with handle 0, that every test request is sent from.
     */
    private ProcessInfo caller;

    private IProxyService service;

    @BeforeAll
    void start(@TempDir Path tempDir) throws IOException {
        // The order matters here. The config property is set before any library code reads it. The
        // router must run before startMc, which needs its MDP port. EMs connect before the caller,
        // so routing can find them.
        dir = tempDir;
        for (String name : PROPERTIES) {
            savedProperties.put(name, System.getProperty(name));
        }
        Path conf = Files.createDirectories(dir.resolve("conf"));
        // Five entries: NEs 101 to 103 map to EM_UUID_1 and NEs 201 and 202 map to EM_UUID_2,
        // which is the grouping step 7 expects.
        Files.writeString(conf.resolve("ne2em.cfg"), "101=" + EM_UUID_1 + "\n102=" + EM_UUID_1 + "\n103=" + EM_UUID_1
                + "\n201=" + EM_UUID_2 + "\n202=" + EM_UUID_2 + "\n");
        // Set before MultiPkgUtil.getProcByEmID is called below.
        System.setProperty("wrap.imapConfigDir", conf.toString());
        data = dir.resolve("mc-data.json");
        writeData(false);

        stub = NmsStub.start(0, -1, line -> {
            stubLog.add(line);
            System.out.println("[nms-stub] " + line);
        });
        mc = startMc();
        // Each pair is procType and procHandle. The first five match the processes in the MC data.
        // 4032/0 is the process that answers the PHY command in step 8, with handle 0 so it takes
        // whatever handle its connection gets.
        for (int[] em : new int[][] {{2301, 1}, {2301, 2}, {2401, 1}, {2402, 1}, {2302, 1}, {4032, 0}}) {
            ems.add(new Em(new ProcessInfo((char) em[0], (char) em[1], null)));
        }
        for (String uuid : List.of(EM_UUID_1, EM_UUID_2)) {
            ems.add(new Em(MultiPkgUtil.getProcByEmID(uuid)));
        }
        // The caller is configured last and with the extra flag. The service is then taken for
        // ConnectManager's default process, which the tests treat as the caller.
        caller = new ProcessInfo((char) 2100, (char) 0, "caller");
        Configuration.getInstance().configure(properties(caller), true);
        service = MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo());
        assertNotNull(service, "caller connected");
    }

    @AfterAll
    void stop() {
        // The null checks cover a start that failed partway. The caller and EMs are closed before
        // the MC and the router they are connected through.
        if (caller != null) {
            close(caller);
        }
        for (Em em : ems) {
            close(em.info);
        }
        if (mc != null) {
            mc.close();
        }
        if (stub != null) {
            stub.close();
        }
        savedProperties.forEach((name, value) -> {
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }

    @Test
    @Order(1)
    void neTableLoadsInSeveralPackets() throws IOException {
        List<Integer> neIDs = new ArrayList<>();
        // The owner table comes back in pieces because the MC data sets pkgSize to 2. Five NEs at
        // two per packet gives three packets: 101 and 102, then 103 and 201, then 202.
        assertEquals(0, ProxyUtil.queryNEIDList(neIDs)); // the first query starts the MC proxy and its loads
        assertEquals(List.of(101, 102, 103, 201, 202), neIDs);
        awaitTrue(() -> mcReplies(0x227006) == 3, "the MC sent the owner table of 5 NEs in 3 packets (2 NEs each)");
        // the command table and EM groups load at the same time: let them be answered before the MC goes
        // (a query the MC takes down with it is waited for until the library's 60 s timeout)
        awaitTrue(() -> mcReplies(0x115006) == 1 && mcReplies(0x115003) == 1, "command table and EM groups");

        // with the MC gone, every owner is still known: the caller took all packets into its table
        mc.close();
        // Cleared so that stop does not close the stopped MC again if startMc below throws.
        mc = null;
        Map<Integer, String> owners = new TreeMap<>();
        // The loop keeps querying until every owner is found. A null entry marks a failed lookup,
        // and containsValue(null) keeps the loop going.
        awaitTrue(() -> {
            for (int ne : List.of(101, 102, 103, 201, 202)) {
                ProcessInfo owner = new ProcessInfo();
                owners.put(ne, ProxyUtil.queryNeOwnerProcess(ne, owner) == 0 ? name(owner) : null);
            }
            return !owners.containsValue(null);
        }, "owners from the loaded table");
        assertEquals(Map.of(101, "2301/1", 102, "2301/1", 103, "2301/2", 201, "2401/1", 202, "2401/1"), owners);
        // The later steps need a running MC, so it is started again on the same data file.
        mc = startMc();
    }

    @Test
    @Order(2)
    void sendByCommandCodeAndToAnNe() {
        // A neID of -1 makes call route by command code alone. In the initial data, 0x7101 belongs
        // only to module app/topo, so process 2302/1 answers.
        assertEquals("2302/1 got topo", call(CMD_TOPO, -1, "topo"));
        assertEquals("2301/1 got ne 101", call(CMD_NE, 101, "ne 101"));
        // NE 201 belongs to 2401/1, whose EM group associate 2402/1 handles the alarm command
        assertEquals("2402/1 got alarm 201", call(CMD_ALARM, 201, "alarm 201"));
    }

    @Test
    @Order(3)
    void proxyUtilQueries() {
        List<Integer> neIDs = new ArrayList<>();
        // Asks by device type: type 20 gives the NEs whose devType is 20, 201 and 202.
        assertEquals(0, ProxyUtil.queryNEIDList(List.of(20), neIDs));
        assertEquals(List.of(201, 202), neIDs);

        ProcessInfo p = new ProcessInfo();
        assertEquals(0, ProxyUtil.queryNeOwnerProcess(103, p));
        assertEquals("2301/2", name(p));
        p = new ProcessInfo();
        assertEquals(0, ProxyUtil.queryEMProcess(CMD_ALARM, 201, p));
        assertEquals("2402/1", name(p));
        p = new ProcessInfo();
        // The overload with a char process type gives NE 201's owner among processes of type 2401.
        assertEquals(0, ProxyUtil.queryEMProcess(201, (char) 2401, p));
        assertEquals("2401/1", name(p));
        p = new ProcessInfo();
        assertEquals(0, ProxyUtil.queryNoEMProcess(CMD_TOPO, p));
        assertEquals("2302/1", name(p));
        p = new ProcessInfo();
        // Finds the process by device type and IP. ne() sets each NE's IP to 10.0.0.<neID>, so
        // this address is NE 103, owned by 2301/2.
        assertEquals(0, ProxyUtil.queryProcess(10, "10.0.0.103", p)); // the NE with that IP
        assertEquals("2301/2", name(p));

        List<ProcessInfo> list = new ArrayList<>();
        // Every process whose module holds the NE command: the three em/ne processes.
        assertEquals(0, ProxyUtil.queryAllEMProcess(CMD_NE, list));
        assertEquals(Set.of("2301/1", "2301/2", "2401/1"), names(list));
        list.clear();
        assertEquals(0, ProxyUtil.queryEMProcess(CMD_NE, list));
        // One entry per EM type with handle 0, unlike the per-instance list above.
        assertEquals(Set.of("2301/0", "2401/0"), names(list));
        list.clear();
        assertEquals(0, ProxyUtil.queryAllEMProcess((char) 2301, list));
        assertEquals(Set.of("2301/1", "2301/2"), names(list));
        list.clear();
        // The owner of NE 201 together with its EM group associate.
        assertEquals(0, ProxyUtil.queryProcessLst(201, list));
        assertEquals(Set.of("2401/1", "2402/1"), names(list));
    }

    @Test
    @Order(4)
    void failureResults() {
        int failure = Constants.FAILURE;
        // NE 999 is in no table, so sending to it fails before any EM is reached.
        assertEquals(failure, service.sendMessage(CMD_NE, 999, nameValue("x"), new AsnNameValue(), 5));
        assertEquals(failure, service.sendMessage(CMD_UNKNOWN, nameValue("x"), new AsnNameValue(), 5));
        assertEquals(failure, ProxyUtil.queryNeOwnerProcess(999, new ProcessInfo()));
        assertEquals(failure, ProxyUtil.queryProcessLst(999, new ArrayList<>()));
        assertEquals(failure, ProxyUtil.queryNoEMProcess(CMD_UNKNOWN, new ProcessInfo()));
        assertEquals(failure, ProxyUtil.queryEMProcess(CMD_UNKNOWN, 101, new ProcessInfo()));
        // NE 101's EM (type 2301) does not handle the topo command
        assertEquals(failure, ProxyUtil.queryEMProcess(CMD_TOPO, 101, new ProcessInfo()));
        // queryProcess fails and leaves the process unset when the MC knows none
        ProcessInfo none = new ProcessInfo();
        // Neither device type 99 nor this IP appears in the MC data.
        assertEquals(failure, ProxyUtil.queryProcess(99, "10.9.9.9", none));
        assertFalse(none.isValid());
        // a multi-package command whose NEs are all unknown gets no handle
        AsnDevIDListOfNEMgr req = neRequest(998, 999);
        assertNull(service.getCommHandle(CMD_MULTI, req, receiver(), req.devIDList, null, CmdStrategy.COLLATERAL));
    }

    @Test
    @Order(5)
    void broadcastReachesEveryInstance() {
        // A result of 0 only means the broadcast was sent. Delivery is checked by polling each
        // Em's record.
        assertEquals(0, service.sendBroadcastMessage(CMD_BC, nameValue("to all")));
        Set<String> reached = new TreeSet<>();
        awaitTrue(() -> {
            reached.clear();
            for (Em em : ems) {
                if (em.broadcasts.contains("to all")) {
                    reached.add(em.who());
                }
            }
            // The loop waits for at least three receivers. The equality check below then makes an
            // extra receiver fail the test too.
            return reached.size() >= 3;
        }, "broadcast delivered");
        assertEquals(Set.of("2301/1", "2301/2", "2401/1"), reached);
    }

    @Test
    @Order(6)
    void multiPackageSplitsByOwner() throws InterruptedException {
        // Each strategy gets a fresh request and receiver, and MESSAGES_RECEIVED is reset, so its
        // count belongs to one run.
        for (int strategy : List.of(CmdStrategy.SERIAL, CmdStrategy.ORDER, CmdStrategy.COLLATERAL)) {
            MESSAGES_RECEIVED.set(0);
            AsnDevIDListOfNEMgr req = neRequest(101, 201, 102, 103, 202);
            AbstractMultiPkgCommHandle handle = service.getCommHandle(CMD_MULTI, req, receiver(), req.devIDList,
                    null, strategy);
            // The argument 10 is passed to send as in every other multi-package call here.
            // subAnswers then drains the answers in the order the handle gives them.
            handle.send(10);
            List<String> answers = subAnswers(handle);
            // all sub-requests were done before the answers were read: the receiver is told once
            Thread.sleep(200);
            assertEquals(1, MESSAGES_RECEIVED.get());
            // Tracing 101, 201, 102, 103, 202 gives owners 2301/1, 2401/1, 2301/1, 2301/2, 2401/1.
            // No two neighbours share an owner, so SERIAL sends five sub-requests, while the other
            // strategies merge them into three.
            if (strategy == CmdStrategy.SERIAL) {
                // one sub-request per run of NEs with the same owner, sent in the caller's order
                assertEquals(List.of("2301/1 [101]", "2401/1 [201]", "2301/1 [102]", "2301/2 [103]", "2401/1 [202]"),
                        answers);
            } else {
                // one sub-request per owner
                assertEquals(Set.of("2301/1 [101, 102]", "2301/2 [103]", "2401/1 [201, 202]"), Set.copyOf(answers));
                assertEquals(3, answers.size());
            }
        }
    }

    @Test
    @Order(7)
    void nmPkgSplitterGroupsByEmUuid() {
        AsnDevIDListOfNEMgr req = neRequest(101, 201, 102, 202);
        // This splitter groups NEs by EM UUID rather than by owner process. The expected names
        // come from the same getProcByEmID lookup that start used to create those EMs.
        NMPkgSplitter splitter = new NMPkgSplitter(req.devIDList, null, CmdStrategy.COLLATERAL, req);
        AbstractMultiPkgCommHandle handle = service.getCommHandle(CMD_NM, req, receiver(), splitter,
                CmdStrategy.COLLATERAL);
        handle.send(10);
        assertEquals(Set.of(name(MultiPkgUtil.getProcByEmID(EM_UUID_1)) + " [101, 102]",
                name(MultiPkgUtil.getProcByEmID(EM_UUID_2)) + " [201, 202]"), Set.copyOf(subAnswers(handle)));
    }

    @Test
    @Order(8)
    void phyCommandReachesTheQBridge() {
        AsnNameValue rsp = new AsnNameValue();
        // Thirty-two hex digits, which is 16 bytes. The answering Em prints the first 16 body
        // bytes back as hex, so the answer must repeat this string.
        String uuid = "0123456789abcdef0123456789abcdef";
        assertEquals(0, NMPHYProxyService.sendPhyCommand(CMD_PHY, nameValue("phy"), rsp, uuid, null, 10));
        assertEquals("4032 saw channel msgType 2, EM " + uuid, text(rsp.name));
        assertEquals("phy", text(rsp.value));
    }

    @Test
    @Order(9)
    void pushedEventsChangeTheRouting() throws IOException {
        // These checks confirm the routing before the change. The results after the change are
        // then compared against them.
        assertEquals("2301/1 got ne 101", call(CMD_NE, 101, "ne 101"));
        assertEquals("2301/1 got ne 102", call(CMD_NE, 102, "ne 102"));
        assertEquals("2302/1 got topo", call(CMD_TOPO, -1, "topo"));

        // 101 moves to 2301/2, 102 goes, 104 comes at 2301/1, the topo command moves to the EMs
        writeData(true);
        // After reload the library learns of the changes asynchronously, so each check below polls
        // until the new routing appears.
        mc.reload();

        awaitTrue(() -> "2301/2 got ne 101".equals(call(CMD_NE, 101, "ne 101")), "NE 101 transferred");
        awaitTrue(() -> Constants.FAILURE == service.sendMessage(CMD_NE, 102, nameValue("x"), new AsnNameValue(), 5),
                "NE 102 deleted");
        assertEquals("2301/1 got ne 104", call(CMD_NE, 104, "ne 104"));
        // After the change, 0x7101 belongs to em/ne, so any of the three em/ne processes may
        // answer.
        awaitTrue(() -> call(CMD_TOPO, -1, "topo").matches("(2301/[12]|2401/1) got topo"), "command table reloaded");
    }

    @Test
    @Order(10)
    void phyCommandWithoutConnectionFails() {
        // Must run last, because the caller's service is not restored for later steps.
        MsgProxy.removeProxyService(caller); // the caller's connection is gone
        assertEquals(CommUtil.SendState.SOCKET_ERROR, NMPHYProxyService.sendPhyCommand(CMD_PHY, nameValue("phy"),
                new AsnNameValue(), "0123456789abcdef0123456789abcdef", null, 10));
    }

    /** How many answer packets to cmdCode the MC has sent through the router. */
    private long mcReplies(int cmdCode) {
        // Counts lines the stubs log for replies from process type 3001 that carry the given code.
        // The space after the code keeps cmd=12 from matching cmd=123.
        return stubLog.stream().filter(l -> l.startsWith("ROUTE reply 3001/") && l.contains(" cmd=" + cmdCode + " "))
                .count();
    }

    /** The MC data; changed: NE 101 transferred, 102 deleted, 104 added, the topo command moved. */
    private void writeData(boolean changed) throws IOException {
        // NEs are listed in ID order. Changed data moves 101 to 2301/2, drops 102 and adds 104 at
        // 2301/1.
        List<String> nes = new ArrayList<>();
        nes.add(ne(101, 10, 2301, changed ? 2 : 1, EM_UUID_1));
        if (!changed) {
            nes.add(ne(102, 10, 2301, 1, EM_UUID_1));
        }
        nes.add(ne(103, 10, 2301, 2, EM_UUID_1));
        if (changed) {
            nes.add(ne(104, 10, 2301, 1, EM_UUID_1));
        }
        nes.add(ne(201, 20, 2401, 1, EM_UUID_2));
        nes.add(ne(202, 20, 2401, 1, EM_UUID_2));
        // With changed data, 0x7101 moves from app/topo to em/ne, leaving app/topo with an empty
        // command list.
        String emCommands = "\"0x7102\", \"0x7104\", \"0x7105\"" + (changed ? ", \"0x7101\"" : "");
        String topoCommands = changed ? "" : "\"0x7101\"";
        String json = """
                {
                  "pkgSize": 2,
                  "processes": [
                    {"procType": 2301, "procHandle": 1, "modules": ["em/ne"], "devTypes": [10]},
                    {"procType": 2301, "procHandle": 2, "modules": ["em/ne"], "devTypes": [10]},
                    {"procType": 2401, "procHandle": 1, "modules": ["em/ne"], "devTypes": [20]},
                    {"procType": 2402, "procHandle": 1, "modules": ["em/alarm"]},
                    {"procType": 2302, "procHandle": 1, "modules": ["app/topo"]}
                  ],
                  "modules": {"em/ne": [%s], "em/alarm": ["0x7103"], "app/topo": [%s]},
                  "emGroups": [{"owner": {"procType": 2401, "procHandle": 1},
                                "associates": [{"procType": 2402, "procHandle": 1}]}],
                  "nes": [
                    %s
                  ]
                }
                """.formatted(emCommands, topoCommands, String.join(",\n    ", nes));
        Path tmp = dir.resolve("mc-data.json.tmp");
        Files.writeString(tmp, json);
        // Writing a temporary file and then moving it atomically means the MC never reads a
        // half-written file.
        Files.move(tmp, data, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** An NE with IP 10.0.0.neID, owned by procType/procHandle. */
    private static String ne(int neID, int devType, int procType, int procHandle, String emUUID) {
        return ("{\"neID\": %d, \"devType\": %d, \"ip\": \"10.0.0.%d\", "
                + "\"owner\": {\"procType\": %d, \"procHandle\": %d}, \"emUUID\": \"%s\"}")
                .formatted(neID, devType, neID, procType, procHandle, emUUID);
    }

    private McStub startMc() throws IOException {
        // The MC connects to the router's MDP port and logs into the same stubLog as the router,
        // so mcReplies sees its lines too.
        return McStub.start("127.0.0.1", stub.mdpPort(), data, line -> {
            stubLog.add(line);
            System.out.println("[mc-stub] " + line);
        });
    }

    private Properties properties(ProcessInfo info) {
        Properties p = new Properties();
        // ProcessInfo holds the ID and handle as chars, so they are cast to int to be written as
        // numbers.
        p.setProperty("ProcID", String.valueOf((int) info.getProcID()));
        p.setProperty("ProcHandle", String.valueOf((int) info.getProcHandle()));
        p.setProperty("MDPIP", "127.0.0.1");
        p.setProperty("MDPPort", String.valueOf(stub.mdpPort()));
        return p;
    }

    private static void close(ProcessInfo info) {
        // The proxy service is removed before the process's CommManager is stopped.
        MsgProxy.removeProxyService(info);
        CommManager.getInstance(info).stop();
    }

    /** Sends by command code (neID &lt; 0) or to an NE; the answer "who got what", or the result code. */
    private String call(int cmdCode, int neID, String text) {
        AsnNameValue rsp = new AsnNameValue();
        // A failing code is returned as "rc N" rather than thrown, so an assertion shows the
        // result code.
        int rc = neID < 0 ? service.sendMessage(cmdCode, nameValue(text), rsp, 5)
                : service.sendMessage(cmdCode, neID, nameValue(text), rsp, 5);
        return rc == 0 ? text(rsp.name) + " got " + text(rsp.value) : "rc " + rc;
    }

    /** Every sub-answer of a multi-package command: "who [NEs it got]". */
    private static List<String> subAnswers(AbstractMultiPkgCommHandle handle) {
        List<String> answers = new ArrayList<>();
        while (handle.hasNextRsp()) {
            AsnDevIDListOfNEMgr rsp = new AsnDevIDListOfNEMgr();
            // Every sub-answer must succeed. The srcProcID that Em stamps must also equal the
            // process the handle says answered, which shows each part reached the process it was
            // routed to.
            int rc = handle.getCurrRsp(rsp);
            assertEquals(0, rc, "sub-answer from " + handle.getCurrProcessInfo());
            assertEquals(name(handle.getCurrProcessInfo()), rsp.srcProcID.procType + "/" + rsp.srcProcID.procHandle);
            List<Integer> ids = new ArrayList<>();
            rsp.devIDList.forEach(id -> ids.add(id.intValue()));
            answers.add(name(handle.getCurrProcessInfo()) + " " + ids);
        }
        return answers;
    }

    /** A multi-package receiver whose sub-requests finish with their first answer. */
    private static AbstractMultiPkgReceiver receiver() {
        return new AbstractMultiPkgReceiver() {
            @Override
            protected void messageReceived() {
                MESSAGES_RECEIVED.incrementAndGet();
            }

            @Override
            protected boolean checkDataIntegrity() {
                // Always complete, so each sub-request ends with its first answer.
                return true;
            }
        };
    }

    private static AsnDevIDListOfNEMgr neRequest(int... neIDs) {
        // NE IDs are kept in the given order, which the SERIAL strategy in step 6 depends on.
        AsnDevIDListOfNEMgr req = new AsnDevIDListOfNEMgr();
        req.devIDList = new AsnDevIDList();
        for (int id : neIDs) {
            req.devIDList.add(BigInteger.valueOf(id));
        }
        return req;
    }

    private static AsnNameValue nameValue(String value) {
        AsnNameValue nv = new AsnNameValue();
        // The name is always "caller". Em answers with its own name and echoes the value, which
        // call prints as "who got what".
        nv.name = "caller".getBytes(StandardCharsets.UTF_8);
        nv.value = value.getBytes(StandardCharsets.UTF_8);
        return nv;
    }

    private static String text(byte[] bytes) {
        // A missing field reads as an empty string.
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    private static String name(ProcessInfo p) {
        // Builds the "type/handle" form every assertion uses, for example 2301/1.
        return (int) p.getProcID() + "/" + (int) p.getProcHandle();
    }

    private static Set<String> names(List<ProcessInfo> list) {
        Set<String> out = new TreeSet<>();
        list.forEach(p -> out.add(name(p)));
        return out;
    }

    private static void awaitTrue(BooleanSupplier condition, String what) {
        // Polls every 100 ms for up to 15 s and fails through assertTrue when time runs out. An
        // interrupt restores the thread's flag and ends the wait with an exception.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting: " + what);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A test EM: a library process (fixed handle, or any for handle 0) that answers the job commands
     * naming itself, records broadcasts, and answers the PHY command after the 23-byte channel head.
     */
    private final class Em extends AbstractLiteReceiver {
        /**
         * The process this EM was configured with. A handle of 0 here can differ from the handle
         * its connection got.
         */
        final ProcessInfo info;

        /**
         * Texts of the broadcasts this EM received; step 5 reads them from the test thread.
         */
        final List<String> broadcasts = new CopyOnWriteArrayList<>();

        private final IProxyService emService;

        private final CommHandle comm;

        /**
         * Configured without the caller's extra flag. A listener is registered on this one
         * receiver for every code from 0x7101 to 0x7107.
         */
        Em(ProcessInfo info) {
            this.info = info;
            Configuration.getInstance().configure(properties(info));
            emService = MsgProxy.getProxyService(info);
            assertNotNull(emService, "EM " + name(info) + " connected");
            comm = (CommHandle) ConnectManager.getCommService(info);
            for (int cmd = CMD_TOPO; cmd <= CMD_PHY; cmd++) {
                emService.addMessageListener(cmd, this);
            }
        }

        String who() {
            // Uses the connection's handle rather than info's, so an EM created with handle 0
            // reports the handle it was given.
            return (int) info.getProcID() + "/" + (int) comm.getProcHandle();
        }

        @Override
        protected void processMessage(MSGPacketExt req) {
            // The answer's head is derived from the request head, so the reply goes back to the
            // waiting request.
            MSGHead head = MSGHeadBuilder.convertToResoponseMSGHead(req.mheader);
            int cmd = req.mheader.cmdCode;
            // Multi-package commands echo the NE list they got, stamped with this process as
            // source, so subAnswers can tell which NEs reached which process.
            if (cmd == CMD_MULTI || cmd == CMD_NM) {
                AsnDevIDListOfNEMgr nes = new AsnDevIDListOfNEMgr();
                AsnCoder.deserialize(req, nes);
                nes.srcProcID.procType = info.getProcID();
                nes.srcProcID.procHandle = comm.getProcHandle();
                emService.sendResponseMessage(head, nes);
                return;
            }
            AsnNameValue nv = new AsnNameValue();
            AsnNameValue rsp = new AsnNameValue();
            if (cmd == CMD_PHY) {
                byte[] body = req.getData();
                // For the PHY command, the asn.1 body starts after a 23-byte channel head. Bytes 0
                // to 15 of that head are printed as the EM in hex, and byte 16 as the message
                // type.
                AsnCoder.deserialize(Arrays.copyOfRange(body, 23, body.length), nv);
                rsp.name = ((int) info.getProcID() + " saw channel msgType " + body[16] + ", EM "
                        + HexFormat.of().formatHex(body, 0, 16)).getBytes(StandardCharsets.UTF_8);
            } else {
                AsnCoder.deserialize(req, nv);
                rsp.name = who().getBytes(StandardCharsets.UTF_8);
            }
            rsp.value = nv.value;
            // Broadcasts are only recorded; they get no answer.
            if (cmd == CMD_BC) {
                broadcasts.add(text(nv.value));
            } else {
                emService.sendResponseMessage(head, rsp);
            }
        }
    }
}
