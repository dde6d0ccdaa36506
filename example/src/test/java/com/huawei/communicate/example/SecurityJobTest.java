package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.security.IRSACipherOper;
import com.huawei.communicate.security.RSACipherMgrComm;
import com.huawei.communicate.util.TokenUtilComm;
import com.huawei.nms.stub.NmsStub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Outside the cloud: the RSA key pair fetched from the stand-in MC (made at run time, its
 * private part encrypted under a working key this test sets), token checks and the admin-group check
 * answered by the stand-in security process (procID 52). RSACipherMgrComm and TokenUtilComm keep
 * their keys and tokens JVM-wide, so the tests share one router, MC, security process and caller.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Timeout(60)
class SecurityJobTest {

    private static final String IP = "127.0.0.1";

    /**
     * The third semicolon-separated field equals IP; refusals() shows the same token is rejected
     * when checked against another terminal address.
     */
    private static final String ADMIN_TOKEN = "1;admin;127.0.0.1;1700000000;web;a1b2c3d4;0";

    private static final String OPERATOR_TOKEN = "2;operator;127.0.0.1;1700000000;web;e5f6a7b8;0";

    private final List<String> stubLog = new CopyOnWriteArrayList<>();

    /**
     * The value wrap.workingKey had before this class ran, null if it was unset, so stop() can
     * restore or clear it.
     */
    private String savedKey;

    /**
     * Kept so the RSA test can compare the modulus the library loaded with the one generated here.
     */
    private RSAPublicKey mcPublicKey;

    private NmsStub stub;

    private ProcessInfo caller;

    @BeforeAll
    void start(@TempDir Path dir) throws IOException, GeneralSecurityException {
        savedKey = System.getProperty("wrap.workingKey");
        // 16 random bytes make an AES-128 key; it travels Base64-encoded in the property, and
        // encrypt() decodes it back.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String workingKey = Base64.getEncoder().encodeToString(key);
        System.setProperty("wrap.workingKey", workingKey);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        // 2048 bits means 256-byte RSA blocks, or 512 hex characters each, which
        // rsaKeyFromMcEncryptsAndDecrypts counts on.
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        mcPublicKey = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey priv = (RSAPrivateKey) pair.getPrivate();
        // BigInteger.toString(16) gives hex without a 0x prefix; the public parts stay readable
        // while the private modulus and exponent become Base64 strings from encrypt().
        Path mcData = Files.writeString(dir.resolve("mc-data.json"), "{\"rsaKey\": {"
                + "\"publicKey\": {\"modulus\": \"" + mcPublicKey.getModulus().toString(16) + "\", \"exponent\": \""
                + mcPublicKey.getPublicExponent().toString(16) + "\"}, "
                + "\"privateKey\": {\"modulus\": \"" + encrypt(workingKey, priv.getModulus().toString(16))
                + "\", \"exponent\": \"" + encrypt(workingKey, priv.getPrivateExponent().toString(16)) + "\"}}}");
        // Only the admin user holds the Administrators role, which is what
        // adminGroupTellsAdministratorFromOperator relies on.
        Path secData = Files.writeString(dir.resolve("security-data.json"), "{\"users\": ["
                + "{\"userId\": 1, \"userName\": \"admin\", \"roles\": [{\"id\": 1, \"name\": \"Administrators\"}]},"
                + "{\"userId\": 2, \"userName\": \"operator\", \"roles\": [{\"id\": 3, \"name\": \"Operators\"}]}],"
                + " \"tokens\": [{\"token\": \"" + ADMIN_TOKEN + "\", \"user\": \"admin\"},"
                + " {\"token\": \"" + OPERATOR_TOKEN + "\", \"user\": \"operator\"}]}");

        // Port 0 lets the stub pick a free port, read back later through mdpPort().
        stub = NmsStub.start(0, -1, line -> {
            stubLog.add(line);
            System.out.println("[nms-stub] " + line);
        });
        stub.startMc(mcData).startSecurity(-1, secData);
        // Must match ProcID 2100 and ProcHandle 0 below, since stop() uses this object to remove
        // the caller's proxy and stop its CommManager.
        caller = new ProcessInfo((char) 2100, (char) 0, "caller");
        Properties p = new Properties();
        p.setProperty("ProcID", "2100");
        p.setProperty("ProcHandle", "0");
        p.setProperty("MDPIP", IP);
        p.setProperty("MDPPort", String.valueOf(stub.mdpPort()));
        Configuration.getInstance().configure(p, true);
        // Getting a proxy service for the default process shows the caller connected to the router
        // before any test runs.
        assertNotNull(MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()), "caller connected");
    }

    @AfterAll
    void stop() {
        // JUnit still calls @AfterAll when start() fails partway, so caller and stub may be null
        // here.
        if (caller != null) {
            MsgProxy.removeProxyService(caller);
            CommManager.getInstance(caller).stop();
        }
        if (stub != null) {
            stub.close();
        }
        if (savedKey == null) {
            System.clearProperty("wrap.workingKey");
        } else {
            System.setProperty("wrap.workingKey", savedKey);
        }
    }

    @Test
    void rsaKeyFromMcEncryptsAndDecrypts() {
        IRSACipherOper oper = RSACipherMgrComm.getInstance().getCipherOper();
        // The 34-character phrase repeated 8 times is 272 bytes, more than one 256-byte block
        // holds, so the output has two 256-byte blocks: 2 × 512 = 1024 hex characters.
        byte[] text = "a text longer than one RSA block. ".repeat(8).getBytes(StandardCharsets.UTF_8);
        String hex = oper.encrypt(text);
        assertEquals(2 * 512, hex.length(), "two 2048-bit blocks as hex");
        // Getting back the same bytes checks the private half as well as the public one.
        assertArrayEquals(text, oper.decrypt(hex));
        assertEquals(mcPublicKey.getModulus(), RSACipherMgrComm.getInstance().getPubKeySpec().getModulus(),
                "the key pair made for the MC's data");
    }

    @Test
    void knownTokenFromItsTerminalIsValid() {
        // isValid takes the token in its encrypted client form with the terminal address, while
        // isTokenInCache takes the plain token; a valid check leaves the token cached for that
        // address.
        assertTrue(TokenUtilComm.isValid(clientToken(ADMIN_TOKEN), null, IP));
        assertTrue(TokenUtilComm.isTokenInCache(ADMIN_TOKEN, IP));
    }

    @Test
    void adminGroupTellsAdministratorFromOperator() {
        assertTrue(TokenUtilComm.isAdminGroup(ADMIN_TOKEN));
        assertFalse(TokenUtilComm.isAdminGroup(OPERATOR_TOKEN));
    }

    @Test
    void refusals() {
        // User 9 appears nowhere in security-data.json, so the security process has no such token.
        String unknown = "9;nobody;127.0.0.1;1700000000;web;00000000;0";
        assertFalse(TokenUtilComm.isValid(clientToken(unknown), null, IP), "token the security process does not know");
        assertFalse(TokenUtilComm.isTokenInCache(unknown, IP));
        // The stub log shows the refusal came from the security process, not from a local check.
        assertTrue(stubLog.stream().anyMatch(l -> l.contains("0x48b") && l.contains("token not logged in")));

        // A known token is still refused when the terminal differs from the address in its third
        // field.
        assertFalse(TokenUtilComm.isValid(clientToken(OPERATOR_TOKEN), null, "10.9.9.9"), "from another terminal");
        assertFalse(TokenUtilComm.isTokenInCache(OPERATOR_TOKEN, "10.9.9.9"));
    }

    /** A token as a client sends it: encrypted under the public key. */
    private static String clientToken(String token) {
        // Uses the library's own cipher, so the public key is the one loaded from the MC.
        return RSACipherMgrComm.getInstance().getCipherOper().encrypt(token.getBytes(StandardCharsets.UTF_8));
    }

    /** Base64(12-byte IV + AES/GCM ciphertext) of text, as WrapUtil.decryptByWorkingKey reads it. */
    private static String encrypt(String workingKey, String text) throws GeneralSecurityException {
        // A fresh 12-byte IV per call; doFinal appends a 16-byte GCM tag. The 512-hex-character
        // private modulus becomes 12 + 512 + 16 = 540 bytes, which is 720 Base64 characters.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(workingKey), "AES"),
                new GCMParameterSpec(128, iv));
        byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }
}
