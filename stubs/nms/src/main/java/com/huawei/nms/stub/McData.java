/* Data of the stand-in MC (McStub), written for this project; not the real MC's data. */
package com.huawei.nms.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The data of the stand-in MC ({@link McStub}), read from its JSON file: the EM/NEMGR processes and
 * their command modules, the command codes of each module, the EM groups, the NEs with their owners,
 * how many NEs go into one packet of the owner table, and the RSA key pair (optional). Numbers may be
 * written as JSON numbers or as strings ("0x7102"). Immutable; a re-read gives a new instance.
 * <pre>
 * { "pkgSize": 2,
 *   "processes": [ {"procType": 1301, "procHandle": 1, "modules": ["em/ne"], "svcState": 0,
 *                   "devTypes": [10]} ],
 *   "modules":   { "em/ne": ["0x7102"] },
 *   "emGroups":  [ {"owner": {"procType": 1401, "procHandle": 1},
 *                   "associates": [{"procType": 1402, "procHandle": 1}]} ],
 *   "nes":       [ {"neID": 101, "devType": 10, "ip": "10.0.0.1", "owner": {"procType": 1301, "procHandle": 1},
 *                   "ownerType": 0, "emUUID": "6c1f1a0e3b2d4c5fa0e1b2c3d4e5f601"} ],
 *   "rsaKey":    { "publicKey":  {"modulus": "hex", "exponent": "hex"},
 *                  "privateKey": {"modulus": "encrypted hex", "exponent": "encrypted hex"} } }
 * </pre>
 * The RSA key is given as the MC sends it: the public modulus and exponent as hex texts, the private
 * ones as their hex texts encrypted under the working key (Base64(IV + AES/GCM), as
 * {@code WorkingKeyTool encrypt} or {@code rsakey} makes them).
 */
final class McData {

    /** A process instance: (procType, procHandle). */
    record ProcId(int procType, int procHandle) implements Comparable<ProcId> {
        @Override
        public int compareTo(ProcId o) {
            return procType != o.procType ? Integer.compare(procType, o.procType)
                    : Integer.compare(procHandle, o.procHandle);
        }

        @Override
        public String toString() {
            return procType + "/" + procHandle;
        }
    }

    /** An EM/NEMGR process instance with its command modules and supported device types. */
    record Proc(ProcId id, List<String> modules, int svcState, List<Integer> devTypes) {
    }

    /** An EM group: the owner and its associated processes. */
    record EmGroup(ProcId owner, List<ProcId> associates) {
    }

    /** An NE with its owner process. */
    record Ne(int neID, int devType, String ip, ProcId owner, int ownerType, String emUUID) {
    }

    /** The RSA key pair: public parts as hex texts, private parts as encrypted hex texts. */
    record RsaKey(String publicModulus, String publicExponent, String privateModulus, String privateExponent) {
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    final List<Proc> processes;

    /** Module path -> command codes. */
    final Map<String, List<Integer>> modules;

    final List<EmGroup> emGroups;

    /** NEs by neID. */
    final Map<Integer, Ne> nes;

    /** NEs per packet of the owner table (at least 1). */
    final int pkgSize;

    /** The RSA key pair, or null if the file holds none. */
    final RsaKey rsaKey;

    private McData(List<Proc> processes, Map<String, List<Integer>> modules, List<EmGroup> emGroups,
            Map<Integer, Ne> nes, int pkgSize, RsaKey rsaKey) {
        this.processes = processes;
        this.modules = modules;
        this.emGroups = emGroups;
        this.nes = nes;
        this.pkgSize = pkgSize;
        this.rsaKey = rsaKey;
    }

    /** Reads the data file. */
    static McData load(Path file) throws IOException {
        JsonNode root = MAPPER.readTree(file.toFile());
        if (root == null || !root.isObject()) {
            throw new IOException("not a JSON object: " + file);
        }
        List<Proc> processes = new ArrayList<>();
        for (JsonNode p : root.path("processes")) {
            processes.add(new Proc(procId(p), texts(p.path("modules")), num(p.path("svcState"), 0),
                    nums(p.path("devTypes"))));
        }
        Map<String, List<Integer>> modules = new LinkedHashMap<>();
        root.path("modules").fields().forEachRemaining(e -> modules.put(e.getKey(), nums(e.getValue())));
        List<EmGroup> emGroups = new ArrayList<>();
        for (JsonNode g : root.path("emGroups")) {
            List<ProcId> associates = new ArrayList<>();
            for (JsonNode a : g.path("associates")) {
                associates.add(procId(a));
            }
            emGroups.add(new EmGroup(procId(g.path("owner")), associates));
        }
        Map<Integer, Ne> nes = new TreeMap<>();
        for (JsonNode n : root.path("nes")) {
            Ne ne = new Ne(num(n.path("neID"), -1), num(n.path("devType"), 0), n.path("ip").asText(""),
                    procId(n.path("owner")), num(n.path("ownerType"), 0), n.path("emUUID").asText(""));
            nes.put(ne.neID(), ne);
        }
        JsonNode key = root.path("rsaKey");
        RsaKey rsaKey = key.isObject() ? new RsaKey(key.path("publicKey").path("modulus").asText(),
                key.path("publicKey").path("exponent").asText(), key.path("privateKey").path("modulus").asText(),
                key.path("privateKey").path("exponent").asText()) : null;
        return new McData(processes, modules, emGroups, nes, Math.max(1, num(root.path("pkgSize"), 100)), rsaKey);
    }

    private static ProcId procId(JsonNode n) {
        return new ProcId(num(n.path("procType"), 0), num(n.path("procHandle"), 0));
    }

    private static int num(JsonNode n, int def) {
        if (n.isMissingNode() || n.isNull()) {
            return def;
        }
        return n.isTextual() ? Integer.decode(n.asText().trim()) : n.asInt();
    }

    private static List<Integer> nums(JsonNode array) {
        List<Integer> out = new ArrayList<>();
        for (JsonNode n : array) {
            out.add(num(n, 0));
        }
        return out;
    }

    private static List<String> texts(JsonNode array) {
        List<String> out = new ArrayList<>();
        for (JsonNode n : array) {
            out.add(n.asText());
        }
        return out;
    }

    /** Process type -> the modules of all its instances. */
    Map<Integer, Set<String>> modulesByType() {
        Map<Integer, Set<String>> out = new TreeMap<>();
        for (Proc p : processes) {
            out.computeIfAbsent(p.id().procType(), k -> new TreeSet<>()).addAll(p.modules());
        }
        return out;
    }

    /** The process types with a module that holds cmdCode. */
    Set<Integer> typesFor(int cmdCode) {
        Set<Integer> out = new TreeSet<>();
        modulesByType().forEach((type, mods) -> {
            for (String m : mods) {
                if (modules.getOrDefault(m, List.of()).contains(cmdCode)) {
                    out.add(type);
                }
            }
        });
        return out;
    }

    /** Command code -> process types; what the client's command table is built from. */
    Map<Integer, Set<Integer>> commandTable() {
        Map<Integer, Set<Integer>> out = new TreeMap<>();
        modulesByType().forEach((type, mods) -> {
            for (String m : mods) {
                for (int cmd : modules.getOrDefault(m, List.of())) {
                    out.computeIfAbsent(cmd, k -> new TreeSet<>()).add(type);
                }
            }
        });
        return out;
    }

    /** The instances of a process type. */
    List<Proc> instances(int procType) {
        List<Proc> out = new ArrayList<>();
        for (Proc p : processes) {
            if (p.id().procType() == procType) {
                out.add(p);
            }
        }
        return out;
    }

    Proc process(ProcId id) {
        for (Proc p : processes) {
            if (p.id().equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The NE with this IP address, or null. */
    Ne neByIp(String ip) {
        for (Ne ne : nes.values()) {
            if (ne.ip().equals(ip)) {
                return ne;
            }
        }
        return null;
    }

    /** The NEs sorted by owner, then neID (the order of the owner table). */
    List<Ne> nesByOwner() {
        List<Ne> out = new ArrayList<>(nes.values());
        out.sort((a, b) -> a.owner().equals(b.owner()) ? Integer.compare(a.neID(), b.neID())
                : a.owner().compareTo(b.owner()));
        return Collections.unmodifiableList(out);
    }
}
