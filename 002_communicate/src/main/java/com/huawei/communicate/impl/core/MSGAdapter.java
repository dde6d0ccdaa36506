/*
 * Redirects outgoing request messages to another receiving process according to a properties file
 * that is read once when the class loads. The static initializer builds an instance whose
 * constructor fills two static tables under the write lock. One table is the set of receiver
 * process IDs that need redirection; the other maps "sender-cmdCode" keys to the target process.
 * adaptMSG reads these tables under the read lock. For a message bound to a listed receiver, it
 * saves the old receiver and the timeout in the header's reserved bytes and then rewrites the
 * receiver fields. When the file lists no sender for a route, keys use sender 0 and every sender
 * shares the same routes.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.wrap.WrapUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MSGAdapter {

    private static Logger logger = LoggerFactory.getLogger(MSGAdapter.class);

    /**
     * Property key whose value is a comma-separated list of receiver process IDs to redirect;
     * every other key describes a route.
     */
    private static final String IMAP_PROCESS = "ImapProcess";

    private static final String PROCESS_SEPARATOR = ",";

    private static final String MODULE_SEPARATOR = "-";

    private static final String CMD_SEPARATOR = ";";

    /**
     * Resolved under the application root when the class loads.
     */
    private static final String CONFIG_FILE = WrapUtil.getAppRoot()+ "/rtsp/SptFrame/cbb/frame/conf/adapter_processes.cfg";

    /**
     * Receiver process IDs, as ints, whose messages adaptMSG redirects.
     */
    private static Set<Integer> imapProcesses = new HashSet<Integer>(0);

    /**
     * Maps "senderProcID-cmdCode" to the target. cmdCode 0 acts as a sender's default route, and
     * sender 0 stands for every sender when isSingleRecvProc is set.
     */
    private static ConcurrentMap<String, MSGProcesserInfo> adapterProcesses = new ConcurrentHashMap<String, MSGProcesserInfo>(
            0);

    /**
     * The write lock is held while the tables are rebuilt and the read lock while adaptMSG
     * consults them.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * True once a route entry names no sender (empty or 0); adaptMSG then ignores the real sender
     * and looks up keys that start with 0.
     */
    private static volatile boolean isSingleRecvProc = false;

    /**
     * Loading the class runs the constructor once, which reads the configuration file.
     */
    static
    {
        new MSGAdapter();
    }
    
    private MSGAdapter() {
        init();
    }

    private void init()
    {
        initAdapterProcessCache();
    }

    /**
     * Does nothing when WrapUtil.isCloudSOPEnv is false, for message types 2, 7 and 27, which the
     * code logs as responses, or for receivers not in imapProcesses. Example: sender 5 with
     * cmdCode 12 looks up "5-12", then "5-0"; with no match it logs and leaves the message
     * unchanged.
     */
    public static void adaptMSG(MSGPacketExt msg, int timeout)
    {
    	if (!WrapUtil.isCloudSOPEnv()) {
            return;
        }

        byte msgType = msg.mheader.msgType;
        if (2 == msgType
                || 7 == msgType
                || 27 == msgType)
        {
            logger.info("Msg {} is response message, no need adapt.", msg.mheader);
            return;
        }
        try {
            // Every return below, including the early ones, passes through the finally that
            // releases this read lock.
            lock.readLock().lock();

            // receiverProcID is a char, cast to int to match the Integer elements of the set.
            if (!imapProcesses.contains((int)msg.mheader.receiverProcID)) {
                logger.debug("Msg {} is not need adapt.", msg.mheader);
                return;
            }
            MSGProcesserInfo info = null;
            if (isSingleRecvProc)
            {
                String cmd = "0-" + msg.mheader.cmdCode;
                info = adapterProcesses.get(cmd);
                
                if (null == info)
                {
                    String defaultKey = "0-0";
                    info = adapterProcesses.get(defaultKey);
                }
            } else
            {
                String cmd = "" + (int) msg.mheader.senderProcID + MODULE_SEPARATOR
                        + msg.mheader.cmdCode;
                info = adapterProcesses.get(cmd);
                if (null == info)
                {
                    String defaultKey = "" + (int) msg.mheader.senderProcID + MODULE_SEPARATOR
                            + 0;

                    info = adapterProcesses.get(defaultKey);
                }
            }
            

            if (null == info) {  //比如发送cmdcode=2的命令，senderprocid=1，在配置文件中只能处理cmdcode=4的命令; 或者sendprocid不在配置文件中
                logger.error("the sender ProcID {} is not in config file.", msg.mheader.senderProcID);
                return;
            }

            logger.info("Msg {} is adapted to ProcID {}.",msg.mheader, (int) info.getProcID());

            // The original receiver ID goes into reserved bytes 4 and 5 and the original module
            // into byte 6 before those fields are overwritten.
            byte[] oldRecvProcID=CommUtil.charToBytes(msg.mheader.receiverProcID);   //暂存旧的接收端信息ProcID、module和timeout
            msg.mheader.reserved[4]=oldRecvProcID[0];
            msg.mheader.reserved[5]=oldRecvProcID[1];
            msg.mheader.reserved[6]=msg.mheader.receiverModule;

            // The timeout arrives in milliseconds and is stored as whole seconds in reserved bytes
            // 0 and 1, so 30000 becomes 30; the char cast keeps only the low 16 bits.
            byte[] timeoutBytes=CommUtil.charToBytes((char)(timeout/1000));
            msg.mheader.reserved[0]= timeoutBytes[0];
            msg.mheader.reserved[1]= timeoutBytes[1];

            // 对msg进行适配
            msg.mheader.receiverProcID = info.getProcID();
            msg.mheader.receiverProcHandle = info.getProcHandle();
            msg.mheader.receiverModule = info.getTaskMgrID();

            logger.info("Forward Msg {}.",msg.mheader);

        } catch (Exception e) {
            // Failures are logged rather than thrown to the caller.
            logger.error("adapt msg error, msg is {}, exception is ", msg.mheader, e);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Each route key has the form procID-procHandle-taskMgrID, and its value is senders;cmdCodes,
     * each a comma-separated list. Example: key 10-3-2 with value 5,6;12,0 maps 5-12, 5-0, 6-12
     * and 6-0 to the target (10, 3, 2). A sender list that is empty or a single 0 maps 0-cmdCode
     * instead and sets isSingleRecvProc.
     */
    private void initAdapterProcessCache() {
        try {
            logger.info("start init msg adapter process cache.");
            lock.writeLock().lock();
            // A missing or unreadable file gives empty properties, so both tables end up empty and
            // no message is adapted.
            Properties properties = loadPropertiesFromFile();
            imapProcesses.clear();
            adapterProcesses.clear();
            setStaticValue(false);
            for (Map.Entry<Object, Object> propertiesEntrySet : properties.entrySet()) {

                Object value = propertiesEntrySet.getValue();
                if (null == value) {
                    logger.error("the value of key {} is null.", propertiesEntrySet.getKey());
                    continue;
                }
                String strValue = value.toString().trim();
                String strKey = propertiesEntrySet.getKey().toString().trim();
                if (IMAP_PROCESS.equals(strKey)) {
                    imapProcesses.addAll(strings2Chars(strValue.split(PROCESS_SEPARATOR)));
                    continue;
                }
                String[] strs = strKey.split(MODULE_SEPARATOR);
                // Keys that do not split into exactly three parts are skipped.
                if (strs.length != 3) {
                    logger.error("the config file is invalid.");
                    continue;
                }
                int procID = 0;
                int procHandle = 0;
                // If procID or procHandle fails to parse, the error is logged and that value stays
                // 0. A bad taskMgrID throws instead and ends the whole load, leaving the tables
                // partly filled.
                try
                {
                    procID = Integer.parseInt(strs[0]);
                    procHandle = Integer.parseInt(strs[1]);
                }
                catch (Exception e)
                {
                    logger.error("parseint failed." + e.toString());
                }

                Integer taskMgrID=Integer.valueOf(strs[2]);
                // procID and procHandle are narrowed to 16-bit chars and taskMgrID to its low
                // byte.
                MSGProcesserInfo info = new MSGProcesserInfo((char)procID,(char)procHandle,taskMgrID.byteValue());

                logger.info("taskmgr iD is "+taskMgrID.byteValue());
                String[] strValues = strValue.split(CMD_SEPARATOR);

                //对配置文件的第一个字段ProcID进行特殊处理
                try
                {
                    // An exception in this block, such as a non-numeric single-character sender,
                    // is logged and the entry falls through to the per-sender loop below.
                    if (strValues[0].isEmpty() || ((1 == strValues[0].length()) && (0 == Integer.parseInt(strValues[0]))) )
                    {
                        setStaticValue(true);

                        String cmd;
                        String[] strCmds = strValues[1].split(PROCESS_SEPARATOR);
                        for (int i = 0; i < strCmds.length; i++) {
                            cmd = "0" + MODULE_SEPARATOR + strCmds[i];
                            logger.info("process is "+cmd);
                            adapterProcesses.put(cmd, info);
                        }

                        logger.warn("there is only one recv process in config file.");
                        continue;
                    }
                }
                catch (Exception e)
                {
                    logger.error("parseint failed." + e.toString());
                }
                 
                // Each sender is paired with each cmdCode, giving one key per combination, and all
                // of them share the same info object.
                for (int c : strings2Chars(strValues[0].split(PROCESS_SEPARATOR)))
                {
                    String[] strCmd = strValues[1].split(PROCESS_SEPARATOR);
                    for (int i = 0; i < strCmd.length; i++) {
                        String proc = "" + c + MODULE_SEPARATOR + strCmd[i];
                        adapterProcesses.put(proc, info);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("init msg adapter error, ", e);
        } finally {
            // Unlock runs even when the load stops partway, and the log shows whatever the tables
            // hold at that point.
            lock.writeLock().unlock();
            logger.info("finish init msg adapter process cache, imapProcesses={} adapterProcesses={}",
                    imapProcesses, adapterProcesses);
        }

    }

    private static void setStaticValue(boolean b)
    {
        isSingleRecvProc = b;
    }

    /**
     * Parses each string as a decimal Integer; a non-numeric entry throws NumberFormatException to
     * the caller.
     */
    private List<Integer> strings2Chars(String[] strs) {
        if (null == strs || strs.length ==0) {
            logger.error("the input strs is null.");
            return Collections.emptyList();
        }

        List<Integer> chars = new ArrayList<Integer>(strs.length);
        for (String str : strs) {
            chars.add(Integer.valueOf(str));
        }
        return chars;
    }

    /**
     * Closes the stream it opened. On an I/O error it logs and returns whatever was loaded,
     * possibly nothing.
     */
    private Properties loadPropertiesFromFile() {
        InputStream inStream = null;
        Properties properties = new Properties();
        try {
            inStream = Files.newInputStream(Paths.get(CONFIG_FILE));
            properties.load(inStream);
        } catch (IOException ex) {
            logger.error("load file error");
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    logger.error("close file error, ", e);
                }
            }
        }
        return properties;
    }

    /**
     * Target of a route: the process ID, handle and task manager ID copied into the message
     * header. equals and hashCode both use all three fields.
     */
    static class MSGProcesserInfo {
        private char procID = (char) 0;

        private char procHandle = (char) 0;

        private byte taskMgrID = (byte) 0;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + procID;
            result = prime * result + procHandle;
            result = prime * result + taskMgrID;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof MSGProcesserInfo) {
                MSGProcesserInfo that = (MSGProcesserInfo) obj;
                return (this.procID == that.getProcID()
                        && this.taskMgrID == that.getTaskMgrID() && this.procHandle == that.getProcHandle());
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("(procID=%d, procHandle=%d, taskMgrID=%d)", (int) this.procID,
                    (int) this.procHandle, (int) this.taskMgrID);
        }

        public MSGProcesserInfo(char procID, char procHandle, byte taskMgrID)
        {
            this.procID = procID;
            this.procHandle = procHandle;
            this.taskMgrID = taskMgrID;
        }

        public char getProcID() {
            return procID;
        }

        public char getProcHandle() {
            return procHandle;
        }

        public byte getTaskMgrID() {
            return taskMgrID;
        }

        public void setProcID(char procID)
        {
            this.procID = procID;
        }

        public void setProcHandle(char procHandle)
        {
            this.procHandle = procHandle;
        }

        public void setTaskMgrID(byte taskMgrID)
        {
            this.taskMgrID = taskMgrID;
        }
    }

}
