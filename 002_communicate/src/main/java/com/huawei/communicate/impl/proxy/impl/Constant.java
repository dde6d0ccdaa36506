package com.huawei.communicate.impl.proxy.impl;

/**
 * 常量类
 * 
 */
public class Constant
{
    /**用户工作目录*/
    public static final String USER_DIR_PATH = System.getProperty("user.dir");
    
    /**进程ID*/
    public static final int PROC_ID = 4032;
    
    /**
     * <超时错误码：-1(0xFFFFFFFF)>
     */
    public static final int ERROR_CODE_TIME_OUT = -1;
    
    /**字符集名称*/
    public static final String CHARSET_NAME = "ISO-8859-1";
    
    /**
     * MC的MML消息类型
     */
    public static class AsnChnMsgType
    {
        /**AsnChnMsgType_NECmdReq*/
        public static final int AsnChnMsgType_NECmdReq = 0;
        
        /**AsnChnMsgType_NECmdRsp*/
        public static final int AsnChnMsgType_NECmdRsp = 1;
        
        /**AsnChnMsgType_NormalCmdReq*/
        public static final int AsnChnMsgType_NormalCmdReq = 2;
        
        /**AsnChnMsgType_NormalCmdRsp*/
        public static final int AsnChnMsgType_NormalCmdRsp = 3;
        
        /**AsnChnMsgType_SetTimeOut*/
        public static final int AsnChnMsgType_SetTimeOut = 4;
        
        /**AsnChnMsgType_ReleaseTask*/
        public static final int AsnChnMsgType_ReleaseTask = 5;
        
        /**AsnChnMsgType_PreQuerySplitReq*/
        public static final int AsnChnMsgType_PreQuerySplitReq = 6;
        
        /**AsnChnMsgType_PreQuerySplitRsp*/
        public static final int AsnChnMsgType_PreQuerySplitRsp = 7;
        
        /**AsnChnMsgType_SubscribeEventReq*/
        public static final int AsnChnMsgType_SubscribeEventReq = 8;
        
        /**AsnChnMsgType_SubscribeEventRsp*/
        public static final int AsnChnMsgType_SubscribeEventRsp = 9;
        
        /**<心跳请求*/
        public static final int AsnChnMsgType_HeartBeatReq = 10;
        
        /**<心跳应答*/
        public static final int AsnChnMsgType_HeartBeatRsp = 11;
        
        //MMl命令执行结果回报
        public static final int AsnChnMsgType_MMLNotifyRpt = 50;
        
        //ASN命令执行信息回报
        public static final int AsnChnMsgType_ASNNotifyRpt = 51;
        
        //多点录入的serial update消息
        public static final int AsnChnMsgType_SerialUpdateRpt = 52;
        
        public static final int AsnChnMsgType_ASNEvtRpt = 53;
        
    }
    
    /**
     * Spring的bean名称
     */
    public static class BeanNames
    {
        /**ABS主代理的bean名称*/
        public static final String ABS_MAIN = "absAgentMain";
    }
    
    /**
     * 网管返回的错误码
     */
    public static class MRBErrorCode
    {
        /**IMAP_MDP_DISP_SUCC*/
        public static final char IMAP_MDP_DISP_SUCC = '\u0000';
        
        /**IMAP_MDP_DISP_TIMEOUT*/
        public static final char IMAP_MDP_DISP_TIMEOUT = '\u0001';
        
        /**IMAP_MDP_DISP_DATAERR*/
        public static final char IMAP_MDP_DISP_DATAERR = '\u0002';
        
        /**IMAP_MDP_DISP_ERROR*/
        public static final char IMAP_MDP_DISP_ERROR = '\u0003';
        
        /**IMAP_TMGR_DISP_ERROR*/
        public static final char IMAP_TMGR_DISP_ERROR = '\u0004';
        
        /**IMAP_MDP_DISP_BADREQUEST*/
        public static final char IMAP_MDP_DISP_BADREQUEST = '\u0005';
    }
}
