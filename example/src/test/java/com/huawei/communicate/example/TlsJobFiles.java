package com.huawei.communicate.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The TLS files that {@link TlsMaterial} does not make, for the TLS job tests: {@code imap.cfg},
 * {@code option.xml}, {@code cipherSuiteConfig.xml}, the stand-in settings service's data file, a
 * CRL signed by the test CA (DER written here, signed with the JDK), and a self-signed key store that
 * the trust material does not hold.
 */
final class TlsJobFiles {

    /** Settings keys that {@code impl.core.ssl.Option} asks the settings service for. */
    static final String SETTING_VERSION = "/imap/common/ssl_option/global/version";

    static final String SETTING_AUTH_PEER = "/imap/common/ssl_option/global/enableAuthPeer";

    /** DER of AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11, NULL). */
    private static final byte[] SHA256_WITH_RSA = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00};

    /**
     * UTCTime as DER wants it: two-digit year, seconds always present, Z suffix, 13 ASCII bytes.
     */
    private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'")
            .withZone(ZoneOffset.UTC);

    private TlsJobFiles() {
    }

    /** Writes {@code <dir>/imap.cfg} with the given MDPUseSSL switch. */
    static void writeImapCfg(Path dir, boolean mdpUseSsl) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("imap.cfg"), "UseMDP=true\nMDPUseSSL=" + mdpUseSsl + "\n");
    }

    /** Writes {@code <internal>/option.xml} (the ssl area's options) with the given encryptLevel. */
    static void writeOption(Path internal, String encryptLevel) throws IOException {
        Files.writeString(internal.resolve("option.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<CONFIG>\n<AREADESC areaname=\"ssl\">\n<DESC descname=\"options\">\n"
                + para("enableSSL", "true") + para("encryptLevel", encryptLevel)
                + para("enableSessionReuse", "true") + para("sessionTimeout", "300")
                + para("enableSSLPortAutoAdapt", "false") + para("secureDHLen", "2048")
                + "</DESC>\n</AREADESC>\n</CONFIG>\n");
    }

    /**
     * Writes {@code <internal>/cipherSuiteConfig.xml}: one DESC per version, each with its "high" and
     * "all" lists (JSSE names, ':'-separated).
     *
     * @param lists version, high, all; version, high, all; ...
     */
    static void writeCipherSuiteConfig(Path internal, String... lists) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
                + "<AREADESC areaname=\"cipherSuiteList\">\n");
        // Groups of three; a trailing group of one or two values is dropped.
        for (int i = 0; i + 2 < lists.length; i += 3) {
            xml.append("<DESC descname=\"").append(lists[i]).append("\">\n")
                    .append(para("high", lists[i + 1])).append(para("all", lists[i + 2])).append("</DESC>\n");
        }
        Files.writeString(internal.resolve("cipherSuiteConfig.xml"), xml.append("</AREADESC>\n</CONFIG>\n"));
    }

    /** Writes the settings service's data file with the protocol version and the peer check switch. */
    static void writeSettings(Path file, String version, boolean enableAuthPeer) throws IOException {
        Files.writeString(file, SETTING_VERSION + "=" + version + "\n" + SETTING_AUTH_PEER + "=" + enableAuthPeer
                + "\n");
    }

    /** The DESC element of certificateConfig.xml for a CRL at {@code <internal>/crl/X509/<file>}. */
    static String crlDesc(String file) {
        return "<DESC descname=\"crl\">\n" + para("file", file) + para("type", "X509") + "</DESC>";
    }

    /**
     * Writes a PEM CRL issued by the test CA, valid for a day, to {@code <internal>/crl/X509/<file>}.
     *
     * @param revoked serial numbers of the revoked certificates, may be empty
     * @return the CRL as the JDK reads it back
     */
    static X509CRL writeCrl(TlsMaterial m, String file, BigInteger... revoked) throws IOException,
            GeneralSecurityException {
        KeyStore ca = KeyStore.getInstance(m.caStore().toFile(), TlsMaterial.PASSWORD.toCharArray());
        X509Certificate caCert = (X509Certificate) ca.getCertificate("ca");
        PrivateKey caKey = (PrivateKey) ca.getKey("ca", TlsMaterial.PASSWORD.toCharArray());
        Instant now = Instant.now();

        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (BigInteger serial : revoked) {
            // Each entry is SEQUENCE { serial, revocation date a minute ago }. toByteArray gives
            // the minimal two's-complement form a DER INTEGER needs, with a leading 0 byte when
            // the top bit is set.
            entries.writeBytes(der(0x30, cat(der(0x02, serial.toByteArray()), utcTime(now.minusSeconds(60)))));
        }
        // TBSCertList in X.509 order: version 1 (v2), signature algorithm, issuer as the CA
        // certificate's encoded subject, thisUpdate an hour ago, nextUpdate a day ahead, and the
        // revoked list left out when empty rather than written as an empty SEQUENCE.
        byte[] tbs = der(0x30, cat(der(0x02, new byte[] {1}), SHA256_WITH_RSA,
                caCert.getSubjectX500Principal().getEncoded(), utcTime(now.minusSeconds(3600)),
                utcTime(now.plusSeconds(86400)), revoked.length == 0 ? new byte[0] : der(0x30, entries.toByteArray())));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(caKey);
        signer.update(tbs);
        byte[] sig = signer.sign();
        // CertificateList: the signed bytes, the algorithm again (it must match the one inside),
        // and a BIT STRING whose first byte 0 counts unused bits.
        byte[] crl = der(0x30, cat(tbs, SHA256_WITH_RSA, der(0x03, cat(new byte[] {0}, sig))));

        Path out = m.internal().resolve("crl/X509/" + file);
        Files.createDirectories(out.getParent());
        // The MIME encoder puts no separator after the last line, hence the newline before the END
        // line.
        Files.writeString(out, "-----BEGIN X509 CRL-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(crl)
                + "\n-----END X509 CRL-----\n");
        try (InputStream in = Files.newInputStream(out)) {
            // Parsing and verifying against the CA key here makes a mis-encoded or badly signed
            // CRL fail in this helper rather than inside the library.
            X509CRL read = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(in);
            read.verify(caCert.getPublicKey());
            return read;
        }
    }

    /** The certificate of an entry in a store made with the test password. */
    static X509Certificate certificate(Path keyStore, String alias) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), TlsMaterial.PASSWORD.toCharArray());
        return (X509Certificate) ks.getCertificate(alias);
    }

    /**
     * Makes a self-signed key pair (CN and SAN 127.0.0.1) in a PKCS12 store with the test password:
     * a server certificate that the test CA did not issue.
     */
    static Path makeSelfSigned(Path dir, String name) throws IOException {
        Files.createDirectories(dir);
        Path store = dir.resolve(name + ".p12");
        keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", TlsMaterial.PASSWORD);
        return store;
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        // Stderr is merged into the output read below, so a failure message includes it.
        // readAllBytes returns only when the output closes, so the 60 s limit bounds only the wait
        // after that.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try {
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + out);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    /**
     * The value goes in unescaped; it must not contain a quote, < or &.
     */
    private static String para(String name, String value) {
        return "<PARA name=\"" + name + "\" value=\"" + value + "\"/>\n";
    }

    private static byte[] utcTime(Instant t) {
        return der(0x17, UTC_TIME.format(t).getBytes(StandardCharsets.US_ASCII));
    }

    /** One DER element: tag, definite length, content. */
    private static byte[] der(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = content.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // Long form: 0x80 plus the count of length bytes, then the length big-endian. 200
            // gives 81 C8, 300 gives 82 01 2C. Content must stay under 2^24 bytes.
            int n = len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits.
                out.write(len >>> (8 * i));
            }
        }
        out.writeBytes(content);
        return out.toByteArray();
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }
}
