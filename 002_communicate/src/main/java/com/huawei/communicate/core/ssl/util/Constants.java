/*
 * Holds the constants of the SSL code in nested holder classes: protocol version names, cipher
 * levels, configuration item and attribute keys, and internal error codes. All values are
 * compile-time constants, so callers copy them in when compiled, and a changed value reaches only
 * classes that are compiled again. The nested classes carry only static fields and are used by
 * name, not instantiated.
 */
package com.huawei.communicate.core.ssl.util;

/**
 * 此类为常量类
 */
public final class Constants {
    
    /**
     * Protocol names in the form the standard Java SSL API uses; TLSv1_2 equals the "TLSv1.2" that
     * CipherMapping substitutes for "TLSvx".
     */
    public static final class SSLVersion {
        
        public static final String SSLv2 = "SSLv2";
        
        public static final String SSLv3 = "SSLv3";
        
        public static final String TLSv1 = "TLSv1";
        
        public static final String TLSv1_1 = "TLSv1.1";
        
        public static final String TLSv1_2 = "TLSv1.2";
    }

    /**
     * CipherMapping.getCipherList treats only HIGH as a separate list; MEDIUM and LOW both fall
     * through to the "all" list there.
     */
    public static final class EncryptLevel {
        
        public static final String HIGH = "high";
        
        public static final String MEDIUM = "medium";
        
        public static final String LOW = "low";
    }
    
    /**
     * Names of configuration items; the values are case-sensitive keys, for example "keyStore"
     * with a capital S.
     */
    public static final class SSLConfigItems {
        
        public static final String TRUST = "trust";
        
        public static final String CRL = "crl";
        
        public static final String KEYSTORE = "keyStore";
        
        public static final String SSL_ROOT_PATH = "sslRootPath";
    }

    /**
     * STOREPASSWORD and STOREPASS, and KEYPASSOWRD and KEYPASS, hold different strings, so a
     * lookup by one key does not find a value stored under the other.
     */
    public static final class SSLConfigNames {
        
        public static final String FILE = "file";
        
        public static final String TYPE = "type";
        
        public static final String STOREPASSWORD = "storePassword";
        
        public static final String STOREPASS = "storePass";
        
        public static final String KEYPASSOWRD = "keyPassword";
        
        public static final String KEYPASS = "keyPass";
        
        public static final String PATH = "path";
        
        public static final String STORETYPE = "storeType";
        
        public static final String FORMAT = "format";
    }

    /**
     * 
     * Description: 错误码定义，都是内部错误码
     */
    public static final class ErrorCode {
        
        /** 不支持的密钥库类型 */
        public static final int UNSUPPORTED_KEYSTORE_TYPE = 0x01;

        /** 密钥库防篡改校验失败 或者 密码错误 */
        public static final int TAMPERED_KEYSTORE_OR_WRONG_PWD = 0x02;

        /** 密钥库文件不存在 */
        public static final int KEYSTORE_FILE_NOT_EXIST = 0x03;

        /** 不支持的证书类型 */
        public static final int UNSUPPORTED_CERT_TYPE = 0x04;

        /** 根证书文件不存在 */
        public static final int TRUST_CERT_FILE_NOT_EXIST = 0x05;

        /** CRL文件不存在 */
        public static final int CRL_FILE_NOT_EXIST = 0x06;

        /** 不支持的CRL类型 */
        public static final int UNSUPPORTED_CRL_TYPE = 0x07;

        /** CRL被篡改 */
        public static final int TAMPERED_CRL = 0x08;

        /** 初始化密钥管理器异常 */
        public static final int KEY_MANAGER_INIT_ERROR = 0x09;

        /** 从密钥库中读取私钥时，提供的密码错误 */
        public static final int WRONG_PRIVATE_KEY_PWD = 0x0a;

        
        /**
         * Codes are numbered one apart from 0x01; this one is 0x0b, decimal 11.
         */
        public static final int NO_TRUSTED_CERT = 0x0b;

        
        public static final int UNSUPPORTED_PROTOCOL_VERSION = 0x0c;

        /** 对端证书过期 */
        public static final int PEER_CERT_EXPIRIED = 0x0d;

        /** 对端证书被吊销 */
        public static final int PEER_CERT_REVOKED = 0x0e;

        /** 对端根证书不合法 */
        public static final int ID_CERT_NOT_TRUSTED = 0x0f;

        /** 证书链校验失败 */
        public static final int PEER_CERT_VERIFY_FAILED = 0x10;
        
        /**
         * 0x11, decimal 17, is the highest code defined here, and no two codes share a value.
         */
        public static final int CRL_INVALID = 0x11;
    }
}
