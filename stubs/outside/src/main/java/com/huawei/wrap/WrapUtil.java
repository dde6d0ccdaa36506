/*
 * Stand-in replacement for the platform's outside code (com.huawei.wrap), written from the
 * project's call sites; the real platform library is not available to this build.
 */
package com.huawei.wrap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform's paths, switches and working-key decryption. Every value is read from a system
 * property at each call, so a process (or a test) sets them with {@code -D} or
 * {@code System.setProperty}:
 * <ul>
 * <li>{@code wrap.appRoot} (default: {@code user.dir}), {@code wrap.sslRoot} (default:
 * appRoot/ssl), {@code wrap.imapConfigDir} (default: appRoot/conf), {@code wrap.appLogDir}
 * (default: none, null);</li>
 * <li>{@code wrap.irBaseUrl} (default: {@code http://<irAddress>[:<irPort>]}), {@code wrap.irAddress}
 * (default 127.0.0.1), {@code wrap.irPort} (default 0), {@code wrap.processLocalPort} (default 0);</li>
 * <li>{@code wrap.processName} (default: environment PROCESS_NAME, else ""), {@code wrap.cloudSOP},
 * {@code wrap.imap} (booleans, default false);</li>
 * <li>{@code wrap.workingKey}: Base64 of a 128, 192 or 256-bit AES key.</li>
 * </ul>
 * Texts for {@link #decryptByWorkingKey(char[])} are Base64(12-byte IV + AES/GCM ciphertext with a
 * 128-bit tag) of the UTF-8 plain text.
 */
public final class WrapUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(WrapUtil.class);

    private static final String CIPHER = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private WrapUtil() {
    }

    /**
     * Returns the application root directory ({@code wrap.appRoot}, default the working directory).
     *
     * @return the application root
     */
    public static String getAppRoot() {
        return System.getProperty("wrap.appRoot", System.getProperty("user.dir"));
    }

    /**
     * Returns the SSL root directory ({@code wrap.sslRoot}, default appRoot/ssl).
     *
     * @return the SSL root
     */
    public static String getSSLRoot() {
        return System.getProperty("wrap.sslRoot", getAppRoot() + File.separator + "ssl");
    }

    /**
     * Returns the path of a file or directory in the configuration directory
     * ({@code wrap.imapConfigDir}, default appRoot/conf).
     *
     * @param name file or directory name, e.g. "imap.cfg" or "ssl"
     * @return dir + "/" + name
     */
    public static String getImapConfigPath(String name) {
        String dir = System.getProperty("wrap.imapConfigDir", getAppRoot() + File.separator + "conf");
        return dir + "/" + name;
    }

    /**
     * Returns the log directory of the application ({@code wrap.appLogDir}), or null if none is set.
     *
     * @return the log directory or null
     */
    public static String getAppLogDir() {
        return System.getProperty("wrap.appLogDir");
    }

    /**
     * Returns the base URL of the IR (scheme://host[:port]); never null, never with a trailing slash.
     *
     * @return the IR base URL
     */
    public static String getIRBaseURL() {
        String url = System.getProperty("wrap.irBaseUrl");
        if (url == null || url.trim().isEmpty()) {
            int port = getIRPort();
            url = "http://" + getIRAddress() + (port > 0 ? ":" + port : "");
        }
        url = url.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * Returns the IR address ({@code wrap.irAddress}, default 127.0.0.1).
     *
     * @return the IR address
     */
    public static String getIRAddress() {
        return System.getProperty("wrap.irAddress", "127.0.0.1");
    }

    /**
     * Returns the IR port ({@code wrap.irPort}, default 0).
     *
     * @return the IR port
     */
    public static int getIRPort() {
        return intProperty("wrap.irPort", 0);
    }

    /**
     * Returns the local port of this process's HTTP service ({@code wrap.processLocalPort}, default 0).
     *
     * @return the local port
     */
    public static int getProcessLocalPort() {
        return intProperty("wrap.processLocalPort", 0);
    }

    /**
     * Returns the process name ({@code wrap.processName}, else environment PROCESS_NAME, else "").
     *
     * @return the process name
     */
    public static String getProcessName() {
        String name = System.getProperty("wrap.processName");
        if (name == null) {
            name = System.getenv("PROCESS_NAME");
        }
        return name == null ? "" : name;
    }

    /**
     * Tells whether the process runs in a CloudSOP environment ({@code wrap.cloudSOP}).
     *
     * @return true in CloudSOP
     */
    public static boolean isCloudSOPEnv() {
        return Boolean.parseBoolean(System.getProperty("wrap.cloudSOP", "false").trim());
    }

    /**
     * Tells whether the process runs in an iMAP environment ({@code wrap.imap}).
     *
     * @return true in iMAP
     */
    public static boolean isIMAPEnv() {
        return Boolean.parseBoolean(System.getProperty("wrap.imap", "false").trim());
    }

    /**
     * Sets the working key up for later decryptions. The key comes from {@code wrap.workingKey} and is
     * read at each decryption, so there is nothing to set here.
     */
    public static void setDynKeyDir() {
    }

    /**
     * Decrypts a text encrypted under the working key.
     *
     * @param cipherText Base64(12-byte IV + AES/GCM ciphertext with a 128-bit tag)
     * @return the plain text (UTF-8 decoded)
     * @throws WrapCipherException on a missing or wrong key or a malformed text
     */
    public static char[] decryptByWorkingKey(char[] cipherText) throws WrapCipherException {
        try {
            byte[] key = Base64.getDecoder().decode(System.getProperty("wrap.workingKey", ""));
            byte[] raw = Base64.getDecoder().decode(new String(cipherText));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(TAG_BITS, raw, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8).toCharArray();
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WrapCipherException("decryption under the working key failed", e);
        }
    }

    private static int intProperty(String name, int def) {
        String value = System.getProperty(name);
        if (value == null || value.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            LOGGER.warn("system property {} is not an int: {}", name, value);
            return def;
        }
    }
}
