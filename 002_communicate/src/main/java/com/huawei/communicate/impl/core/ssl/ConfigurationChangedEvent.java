/*
 * Fixed set of four SSL configuration change events: PFX password, PFX file, trust certificates
 * and CRL. Each event is a shared constant wrapping a numeric ID. Since the class is final and its
 * constructor private, these constants are the only instances, so listeners can compare events by
 * reference or by getEventID.
 */
package com.huawei.communicate.impl.core.ssl;

/**
 * SSL配置更改事件
 *
 * 
 */
public final class ConfigurationChangedEvent
{
    /**
     * 证书密码变化的唯一标识
     */
    public static final int PFX_PASSWORD_CHANGED_ID = 0;
    
    public static final ConfigurationChangedEvent PFX_PASSWORD_CHANGED = new ConfigurationChangedEvent(PFX_PASSWORD_CHANGED_ID);
    
    public static final int PFX_CHANGED_ID = 1;
    
    public static final ConfigurationChangedEvent PFX_CHANGED = new ConfigurationChangedEvent(PFX_CHANGED_ID);
    
    public static final int TRUST_CERTS_CHANGED_ID = 2;
    
    public static final ConfigurationChangedEvent TRUST_CERTS_CHANGED = new ConfigurationChangedEvent(TRUST_CERTS_CHANGED_ID);
    
    public static final int CRL_CHANGED_ID = 3;
    
    public static final ConfigurationChangedEvent CRL_CHANGED = new ConfigurationChangedEvent(CRL_CHANGED_ID);
    
    /**
     * 事件ID
     */
    private int eventID = 0;
    
    /**
     * Private, so IDs 0 to 3 belong only to the four constants declared above.
     */
    private ConfigurationChangedEvent(int id)
    {
        eventID = id;
    }
    
    /**
     * 获取事件ID
     * 
     * @return 事件ID
     */
    public int getEventID()
    {
        return eventID;
    }
    
}
