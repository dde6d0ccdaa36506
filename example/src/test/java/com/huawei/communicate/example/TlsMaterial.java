package com.huawei.communicate.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test key material made at run time with the JDK's keytool and KeyStore API: a CA, one key pair
 * signed by it (CN and SAN 127.0.0.1, for server and client use) in PKCS12, the CA certificate in
 * PEM, and {@code <root>/internal/certificateConfig.xml} pointing at them. The passwords in the XML are
 * encrypted as {@code WrapUtil.decryptByWorkingKey} expects, under {@link #workingKey()}.
 * <p>
 * Layout under {@code <root>/internal}: {@code keyStore/PKCS12/peer.p12}, {@code trust/X509/ca.pem};
 * the CA's own store is {@code <root>/ca.p12}. Use {@code <root>} as {@code wrap.sslRoot}.
 */
public final class TlsMaterial {

    /** Password of every store and key made here. */
    public static final String PASSWORD = "changeit-test";

    private static final String CA_ALIAS = "ca";

    private static final String PEER_ALIAS = "peer";

    private final Path root;

    private final String workingKey;

    private TlsMaterial(Path root, String workingKey) {
        this.root = root;
        this.workingKey = workingKey;
    }

    /**
     * Makes the CA, the signed key pair and the configuration under root.
     *
     * @param root directory to write into (created if missing)
     * @return the material
     * @throws IOException if keytool fails
     */
    public static TlsMaterial create(Path root) throws IOException {
        // 16 random bytes: an AES-128 key, new for each call, so no two materials share a working
        // key.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        TlsMaterial m = new TlsMaterial(root, Base64.getEncoder().encodeToString(key));
        m.make();
        return m;
    }

    /** The SSL root to give as {@code wrap.sslRoot}. */
    public Path root() {
        return root;
    }

    /** The directory {@code <root>/internal} that the library reads. */
    public Path internal() {
        return root.resolve("internal");
    }

    /** Base64 AES key to give as {@code wrap.workingKey}. */
    public String workingKey() {
        return workingKey;
    }

    /** The CA's PKCS12 store (alias "ca"), e.g. for signing more material. */
    public Path caStore() {
        return root.resolve("ca.p12");
    }

    /** The signed key pair's PKCS12 store (alias "peer", with the chain). */
    public Path peerStore() {
        return internal().resolve("keyStore/PKCS12/peer.p12");
    }

    /** The CA certificate in PEM. */
    public Path caPem() {
        return internal().resolve("trust/X509/ca.pem");
    }

    /**
     * Encrypts a text under the working key: Base64(12-byte IV + AES/GCM ciphertext).
     *
     * @param plain the text
     * @return the encrypted text
     */
    public String encrypt(String plain) {
        try {
            // A fresh 12-byte IV each call, so encrypting the same text twice gives different
            // output; the 128-bit tag ends up at the end of enc.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(workingKey), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV, ciphertext, tag. PASSWORD (13 bytes) gives 12 + 13 + 16 = 41 bytes, 56
            // Base64 characters.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes {@code <root>/internal/certificateConfig.xml}: the keyStore and trust entries, then the
     * given DESC elements (e.g. a crl entry) in the same ssl area.
     *
     * @param extraDescs more DESC elements, may be empty
     * @throws IOException on a write error
     */
    public void writeCertificateConfig(String... extraDescs) throws IOException {
        // Rewrites the whole file; extra DESCs from an earlier call are gone, which is how a test
        // swaps one CRL for another.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n<AREADESC areaname=\"ssl\">\n");
        // Only file names; peer.p12 and ca.pem lie in keyStore/PKCS12 and trust/X509 under
        // internal. Store and key password are the same, as keytool makes them for PKCS12.
        xml.append("<DESC descname=\"keyStore\">\n")
                .append(para("file", "peer.p12")).append(para("type", "PKCS12"))
                .append(para("storePassword", encrypt(PASSWORD))).append(para("keyPassword", encrypt(PASSWORD)))
                .append("</DESC>\n");
        xml.append("<DESC descname=\"trust\">\n")
                .append(para("file", "ca.pem")).append(para("type", "X509"))
                .append("</DESC>\n");
        for (String desc : extraDescs) {
            xml.append(desc).append('\n');
        }
        xml.append("</AREADESC>\n</CONFIG>\n");
        Files.writeString(internal().resolve("certificateConfig.xml"), xml.toString());
    }

    private static String para(String name, String value) {
        return "<PARA name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    private void make() throws IOException {
        Files.createDirectories(peerStore().getParent());
        Files.createDirectories(caPem().getParent());
        Path csr = root.resolve("peer.csr");
        Path cert = root.resolve("peer.pem");
        String ca = caStore().toString();
        String peer = peerStore().toString();
        // Both key pairs are made at once, in different stores; the CSR needs the peer's and the
        // signing needs the CA's, so both are awaited first. bc:c marks the CA certificate as a
        // CA.
        Process caGen = keytoolStart("-genkeypair", "-alias", CA_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=Test CA", "-ext", "bc:c", "-keystore", ca, "-storetype", "PKCS12");
        Process peerGen = keytoolStart("-genkeypair", "-alias", PEER_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "30", "-dname", "CN=127.0.0.1", "-keystore", peer, "-storetype", "PKCS12");
        await(caGen, "-genkeypair");
        await(peerGen, "-genkeypair");
        keytool("-certreq", "-alias", PEER_ALIAS, "-keystore", peer, "-file", csr.toString());
        // -rfc writes PEM. Both EKUs let the one key pair serve as the stub's server key and as
        // each process's client key.
        keytool("-gencert", "-rfc", "-alias", CA_ALIAS, "-keystore", ca, "-infile", csr.toString(),
                "-outfile", cert.toString(), "-validity", "30", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-ext", "ku=digitalSignature,keyEncipherment", "-ext", "eku=serverAuth,clientAuth");
        try {
            // the CA certificate in PEM, and the peer's key with its chain (peer, CA) in its store
            char[] pwd = PASSWORD.toCharArray();
            Certificate caCert = KeyStore.getInstance(caStore().toFile(), pwd).getCertificate(CA_ALIAS);
            Files.writeString(caPem(), "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(caCert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n");
            Certificate signed;
            try (InputStream in = Files.newInputStream(cert)) {
                signed = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            KeyStore ks = KeyStore.getInstance(peerStore().toFile(), pwd);
            // Replaces the self-signed chain that -genkeypair left with (signed, CA); the key
            // itself is unchanged and keeps the same password.
            ks.setKeyEntry(PEER_ALIAS, ks.getKey(PEER_ALIAS, pwd), pwd, new Certificate[] {signed, caCert});
            // The CA also goes in as a trusted entry.
            ks.setCertificateEntry(CA_ALIAS, caCert);
            // ks was loaded in full, so writing over its source file loses nothing.
            try (OutputStream out = Files.newOutputStream(peerStore())) {
                ks.store(out, pwd);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot build the peer's key store", e);
        }
        // Last, so the configuration names files that already exist.
        writeCertificateConfig();
    }

    private static void keytool(String... args) throws IOException {
        await(keytoolStart(args), args[0]);
    }

    private static Process keytoolStart(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        // Every call here gets the store password; for PKCS12 keytool uses it as key password too.
        cmd.addAll(List.of("-storepass", PASSWORD));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static void await(Process p, String what) throws IOException {
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // If waitFor times out, the IOException is thrown before exitValue, which would throw
            // on a running process.
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool " + what + " failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }
}
