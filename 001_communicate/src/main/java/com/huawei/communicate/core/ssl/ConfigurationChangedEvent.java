/*
 * Fixed set of four configuration-change events (PFX password, PFX file, trusted certificates,
 * CRL), each a shared constant carrying a numeric ID from 0 to 3. Because the constructor is
 * private, these four constants are the only instances, so events can be compared by reference or
 * by getEventID.
 */
package com.huawei.communicate.core.ssl;

/**
 * 配置变更事件.
 */
public final class ConfigurationChangedEvent {
    /**
     * pfx密码变更.
     */
    public static final int PFX_PASSWORD_CHANGED_ID = 0x00;

    /**
     * pfx密码变更.
     */
    public static final ConfigurationChangedEvent PFX_PASSWORD_CHANGED
    = new ConfigurationChangedEvent(PFX_PASSWORD_CHANGED_ID);

    /**
     * pfx证书变更.
     */
    public static final int PFX_CHANGED_ID = 0x01;

    /**
     * pfx变更.
     */
    public static final ConfigurationChangedEvent PFX_CHANGED
    = new ConfigurationChangedEvent(PFX_CHANGED_ID);

    /**
     * 信任证书变更.
     */
    public static final int TRUST_CERTS_CHANGED_ID = 0x02;
    
    /**
     * 信任证书变更.
     */
    public static final ConfigurationChangedEvent TRUST_CERTS_CHANGED
    = new ConfigurationChangedEvent(TRUST_CERTS_CHANGED_ID);

    /**
     * CRL变更.
     */
    public static final int CRL_CHANGED_ID = 0x03;
    
    /**
     * CRL变更.
     */
    public static final ConfigurationChangedEvent CRL_CHANGED
    =   new ConfigurationChangedEvent(CRL_CHANGED_ID);

    /**
     * 事件ID.
     */
    private int eventID = 0;

    /**
     * 构造事件.
     * @param id 事件ID.
     */
    private ConfigurationChangedEvent(int id) {
        eventID = id;
    }

    /**
     * 返回事件ID
     * @return 事件ID
     */
    public int getEventID() {
        return eventID;
    }
}
