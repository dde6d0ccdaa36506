/*
 * Checks that, with wrap.cloudSOP set to true, TokenUtilComm.getUserInfo builds a UserInfo from
 * the session service found through wrap.irBaseUrl. The test writes a security data file holding
 * one user and one token, and starts an NmsStub that serves it. It then points the two properties
 * at that stub and compares every field of the result with the file. Because system properties are
 * shared by the whole JVM, their earlier values are saved first and restored after each test.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.communicate.util.TokenUtilComm;
import com.huawei.communicate.util.UserInfo;
import com.huawei.nms.stub.NmsStub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * In the cloud ({@code wrap.cloudSOP=true}): TokenUtilComm.getUserInfo asks the stand-in
 * session service at {@code <wrap.irBaseUrl>/i/unisess/v1/sessions/self} for the token's session.
 */
@Timeout(30)
class CloudUserInfoJobTest {

    /**
     * These are the system properties the test overrides; stop puts each of them back.
     */
    private static final String[] PROPERTIES = {"wrap.cloudSOP", "wrap.irBaseUrl"};

    private final Map<String, String> saved = new HashMap<>();

    private NmsStub stub;

    @Test
    void userInfoOfTheSession(@TempDir Path dir) throws IOException {
        for (String name : PROPERTIES) {
            // An unset property is stored as null, which tells stop to clear it rather than set
            // it.
            saved.put(name, System.getProperty(name));
        }
        Path data = Files.writeString(dir.resolve("security-data.json"), "{\"users\": ["
                + "{\"userId\": 7, \"userName\": \"admin\", \"type\": \"local\","
                + " \"roles\": [{\"id\": 1, \"name\": \"Administrators\"}, {\"id\": 4, \"name\": \"Monitors\"}]}],"
                + " \"tokens\": [{\"token\": \"x-session-7\", \"user\": \"admin\", \"terminal\": \"10.0.0.5\"}]}");
        stub = NmsStub.start(0, -1, line -> System.out.println("[nms-stub] " + line));
        stub.startSecurity(0, data);
        System.setProperty("wrap.cloudSOP", "true");
        // The base URL uses the port the stub reports from sessionPort, so the test does not
        // depend on a fixed port.
        System.setProperty("wrap.irBaseUrl", "http://127.0.0.1:" + stub.sessionPort());

        UserInfo info = TokenUtilComm.getUserInfo("x-session-7");
        assertNotNull(info);
        assertEquals("admin", info.getUserName());
        assertEquals(7, info.getUserID());
        assertEquals("local", info.getUserType());
        assertEquals("10.0.0.5", info.getTerminalIp());
        // The expected role map is made from the user's roles array in the data file: ID 1 is
        // Administrators and ID 4 is Monitors.
        assertEquals(Map.of(1, "Administrators", 4, "Monitors"), info.getRoleMap());
    }

    @AfterEach
    void stop() {
        if (stub != null) {
            stub.close();
        }
        saved.forEach((name, value) -> {
            // A null value means the property was unset before the test. System.setProperty
            // rejects a null value, so the property is cleared instead.
            if (value == null) {
                System.clearProperty(name);
            } else {
                System.setProperty(name, value);
            }
        });
    }
}
