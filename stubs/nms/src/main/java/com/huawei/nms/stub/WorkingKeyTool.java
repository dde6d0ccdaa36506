/* Stand-in for the platform's working-key tool, written for this project; not the platform's tool. */
package com.huawei.nms.stub;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the platform's tool that makes a working key and encrypts texts under it (e.g. the
 * key store passwords of certificateConfig.xml); it is NOT the platform's tool. The texts are what
 * the stand-in {@code com.huawei.wrap.WrapUtil.decryptByWorkingKey} reverses: Base64(12-byte IV +
 * AES/GCM ciphertext with a 128-bit tag) of the UTF-8 text, under the Base64 AES key that the process
 * gets as {@code -Dwrap.workingKey}.
 * <p>
 * Commands: {@code WorkingKeyTool newkey} prints a new 128-bit key;
 * {@code WorkingKeyTool encrypt <workingKey> <text>} prints the encrypted text;
 * {@code WorkingKeyTool rsakey <workingKey>} prints a new 2048-bit RSA key pair as the stand-in MC's
 * {@code "rsaKey"} value (public parts hex, private parts hex encrypted under the working key).
 */
public final class WorkingKeyTool {

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private WorkingKeyTool() {
    }

    /** A new random 128-bit AES key, Base64. */
    public static String newKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * Encrypts a text under a working key.
     *
     * @param workingKey Base64 AES key (16, 24 or 32 bytes)
     * @param text the plain text
     * @return Base64(IV + ciphertext)
     */
    public static String encrypt(String workingKey, String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(workingKey.trim()), "AES"),
                new GCMParameterSpec(TAG_BITS, iv));
        byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[IV_LENGTH + enc.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(enc, 0, out, IV_LENGTH, enc.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * Makes a new 2048-bit RSA key pair in the form of the stand-in MC's data ({@link McData}).
     *
     * @param workingKey Base64 AES key that encrypts the private parts
     * @return the JSON object {"publicKey": {...}, "privateKey": {...}}
     */
    public static String rsaKey(String workingKey) throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        RSAPrivateKey pri = (RSAPrivateKey) pair.getPrivate();
        return "{\"publicKey\": {\"modulus\": \"" + pub.getModulus().toString(16) + "\", \"exponent\": \""
                + pub.getPublicExponent().toString(16) + "\"},\n \"privateKey\": {\"modulus\": \""
                + encrypt(workingKey, pri.getModulus().toString(16)) + "\", \"exponent\": \""
                + encrypt(workingKey, pri.getPrivateExponent().toString(16)) + "\"}}";
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 1 && "newkey".equals(args[0])) {
            System.out.println(newKey());
        } else if (args.length == 2 && "rsakey".equals(args[0])) {
            System.out.println(rsaKey(args[1]));
        } else if (args.length == 3 && "encrypt".equals(args[0])) {
            System.out.println(encrypt(args[1], args[2]));
        } else {
            System.err.println("usage: WorkingKeyTool newkey | WorkingKeyTool encrypt <workingKey> <text>"
                    + " | WorkingKeyTool rsakey <workingKey>");
            System.exit(2);
        }
    }
}
