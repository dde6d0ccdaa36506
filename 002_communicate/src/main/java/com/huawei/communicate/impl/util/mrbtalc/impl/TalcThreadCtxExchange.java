package com.huawei.communicate.impl.util.mrbtalc.impl;

/**
 * Talc thread context switch.
 * 
 */
public class TalcThreadCtxExchange
{
    private String traceID = TalcExchangeIDConstant.INIT_ROOT_TRACE_ID;
    
    private String spanID = TalcExchangeIDConstant.INIT_ROOT_TRACE_ID;
    
    private String parentID = TalcExchangeIDConstant.INIT_ROOT_TRACE_ID;
    
    private String traceBusiness = "";
    
    private String solutionVersion = "";
    
    private String solutionOrg = "";
    
    private String traceBizID = "";
    
    private static int DEFALUT_TIMEOUT = 600;
    
    private int traceTimeout = DEFALUT_TIMEOUT;
    
    private boolean sampling = false;
    
    /**
     * set TalcThreadCtxExchange to initial status for root traceId or nextspanId.
     */
    public void set2InitStatus()
    {
        setTraceID(TalcExchangeIDConstant.INIT_ROOT_TRACE_ID);
        setParentID(TalcExchangeIDConstant.INIT_ROOT_TRACE_ID);
        setSpanID(TalcExchangeIDConstant.INIT_ROOT_TRACE_ID);
        setSampling(false);
        setTraceBusiness("");
        setSolutionVersion("");
        setSolutionOrg("");
        setTraceBizID("");
        setTraceTimeout(DEFALUT_TIMEOUT);
    }
    
    public void clean()
    {
        set2InitStatus();
    }
    
    /**
     * check is the status init.
     * 
     * @return Is the status init
     */
    public boolean isInitStatus()
    {
        
        return getTraceID() == null
            || "".equals(getTraceID()) 
            || TalcExchangeIDConstant.INIT_ROOT_TRACE_ID.equals(getTraceID());
    }
    
    /**
     * Get the sampling status.
     * 
     * @return sampling
     */
    public boolean getSampling()
    {
        return sampling;
    }
    
    /**
     * Set the traceID.
     * 
     * @param traceID traceID
     */
    public void setTraceID(String traceID)
    {
        this.traceID = traceID;
    }
    
    /**
     * Set the spanID.
     * 
     * @param spanID spanID
     */
    public void setSpanID(String spanID)
    {
        this.spanID = spanID;
    }
    
    /**
     * Set the parentID.
     * 
     * @param parentID parentID
     */
    public void setParentID(String parentID)
    {
        this.parentID = parentID;
    }
    
    /**
     * Set the traceBusiness.
     * 
     * @param traceBusiness traceBusiness
     */
    public void setTraceBusiness(String traceBusiness)
    {
        this.traceBusiness = traceBusiness;
    }
    
    /**
     * Set the solutionVersion.
     * 
     * @param solutionVersion solutionVersion
     */
    public void setSolutionVersion(String solutionVersion)
    {
        this.solutionVersion = solutionVersion;
    }
    
    /**
     * Set the solutionOrg.
     * 
     * @param solutionOrg solutionOrg
     */
    public void setSolutionOrg(String solutionOrg)
    {
        this.solutionOrg = solutionOrg;
    }
    
    /**
     * Set the traceBizID.
     * 
     * @param traceBizID traceBizID
     */
    public void setTraceBizID(String traceBizID)
    {
        this.traceBizID = traceBizID;
    }
    
    /**
     * Set the traceTimeout.
     * 
     * @param traceTimeout traceTimeout
     */
    public void setTraceTimeout(int traceTimeout)
    {
        this.traceTimeout = traceTimeout;
    }
    
    /**
     * Set the sampling.
     * 
     * @param sampling sampling
     */
    public void setSampling(boolean sampling)
    {
        this.sampling = sampling;
    }
    
    /**
     * Get the traceID.
     * 
     * @return traceID
     */
    public String getTraceID()
    {
        return traceID;
    }
    
    /**
     * Get the spanID.
     * 
     * @return spanID
     */
    public String getSpanID()
    {
        return spanID;
    }
    
    /**
     * Get the parentID.
     * 
     * @return parentID
     */
    public String getParentID()
    {
        return parentID;
    }
    
    /**
     * Get the traceBusiness.
     * 
     * @return traceBusiness
     */
    public String getTraceBusiness()
    {
        return traceBusiness;
    }
    
    /**
     * Get the solutionVersion.
     * 
     * @return solutionVersion
     */
    public String getSolutionVersion()
    {
        return solutionVersion;
    }
    
    /**
     * Get the solutionOrg.
     * 
     * @return solutionOrg
     */
    public String getSolutionOrg()
    {
        return solutionOrg;
    }
    
    /**
     * Get the traceBizID.
     * 
     * @return traceBizID
     */
    public String getTraceBizID()
    {
        return traceBizID;
    }
    
    /**
     * Get the traceTimeout.
     * 
     * @return traceTimeout
     */
    public int getTraceTimeout()
    {
        return traceTimeout;
    }
}
