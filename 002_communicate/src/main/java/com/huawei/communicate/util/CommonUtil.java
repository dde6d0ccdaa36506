/*
 * Reads the communication switches from imap.cfg, keeps an in-process map of MRB resource groups,
 * and looks up the EM UUID of network elements in ne2em.cfg. The settings and the NE table are
 * read from disk again on every call, so there is no loaded state to refresh. The group methods
 * hand the call to the MRB interface once MrbInterfaceMgr reports it registered; until then they
 * use GROUP_CACHE, which only saveGroupInfo2Cache and registerMRBRestGroup fill.
 */
package com.huawei.communicate.util;

import com.huawei.communicate.util.mrbtalc.config.TalcConfigure;
import com.huawei.wrap.WrapUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通信公共工具类: 读取imap.cfg中的通信开关, MRB资源组缓存, 网元所属EM的查询
 * 
 */
public final class CommonUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtil.class);

    /**
     * 通信配置文件
     */
    private static final String IMAP_CFG = "imap.cfg";

    /**
     * 网元到EM UUID的对应表, 格式 neID=emUUID
     */
    private static final String NE2EM_CFG = "ne2em.cfg";

    /**
     * 已知的资源组, key为"procID-procHandle"
     */
    private static final Map<String, String> GROUP_CACHE = new ConcurrentHashMap<String, String>();

    private CommonUtil() {
    }

    /**
     * 是否通过MDP的Socket通信, 否则通过IR(HTTP)通信
     * @return imap.cfg中UseMDP的值, 缺省为true
     */
    public static boolean isUseMDP() {
        // The value is trimmed before parsing, and any text other than a case-insensitive "true"
        // gives false, e.g. "yes" or "1".
        return Boolean.parseBoolean(getImapProperty("UseMDP", "true"));
    }

    /**
     * 进程是否通过MDP的Socket通信
     * @param procID 进程ID
     * @return imap.cfg中UseMDP的值, 缺省为true
     */
    public static boolean isUseMDP(char procID) {
        // procID is not used, so every process gets the global switch.
        return isUseMDP();
    }

    /**
     * 与MDP的连接是否使用SSL
     * @return imap.cfg中MDPUseSSL的值, 缺省为false
     */
    public static boolean isMDPUseSSL() {
        return Boolean.parseBoolean(getImapProperty("MDPUseSSL", "false"));
    }

    /**
     * MRB调用链跟踪是否打开
     * @return 打开返回true
     */
    public static boolean isMRBTalcEnableTracker() {
        // True only when talcmon_enable in talc.cfg is "1" or "2".
        return TalcConfigure.getInstance().enableTracker();
    }

    /**
     * 内部通信证书目录
     * @return 证书目录
     */
    public static String getInternalSslPath() {
        return WrapUtil.getSSLRoot() + "/internal";
    }

    /**
     * 读取属性文件
     * @param path 文件路径
     * @return 属性, 文件不存在或读取失败时为空
     */
    public static Properties getProperties(String path) {
        Properties props = new Properties();
        // A null path, a missing file or a directory gives empty properties, so callers fall back
        // to their defaults.
        if (path == null || !new File(path).isFile()) {
            return props;
        }
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            // The read error is logged and not rethrown, so callers still get a Properties object.
            LOGGER.error("load properties file error: {}", path, e);
        }
        return props;
    }

    private static String getImapProperty(String key, String def) {
        // The default is never null here, so trim cannot fail.
        return getProperties(WrapUtil.getImapConfigPath(IMAP_CFG)).getProperty(key, def).trim();
    }

    /**
     * 缓存对端进程所在的资源组, 用于应答时路由
     * @param procId 进程ID
     * @param procHandle 进程句柄
     * @param group 资源组
     */
    public static void saveGroupInfo2Cache(char procId, char procHandle, String group) {
        // A null or empty group is ignored so it cannot replace a known one; a new non-empty group
        // for the same key replaces the old one.
        if (group != null && !group.isEmpty()) {
            GROUP_CACHE.put(groupKey(procId, procHandle), group);
        }
    }

    /**
     * 是否老的进程(按句柄范围分资源组)
     * @param procID 进程ID
     * @return 是返回true
     */
    public static boolean isLegencyProc(char procID) {
        return false;
    }

    /**
     * 是否GUI客户端进程
     * @param procID 进程ID
     * @return 是返回true
     */
    public static boolean isGUIClient(char procID) {
        return false;
    }

    /**
     * 注册本进程的MRB资源组
     * @param procId 进程ID
     * @param procHandle 进程句柄
     * @param group 资源组
     * @return 0表示成功
     */
    public static int registerMRBRestGroup(int procId, int procHandle, String group) {
        if (MrbInterfaceMgr.INSTANCE().isRegMrb()) {
            return MrbInterfaceMgr.INSTANCE().getInterface().registerMRBRestGroup(procId, procHandle, group);
        }
        // Without MRB the ids are cast to char, keeping the low 16 bits, e.g. 70000 becomes 4464;
        // the result is always 0.
        saveGroupInfo2Cache((char) procId, (char) procHandle, group);
        return 0;
    }

    /**
     * 获取进程ID的所有资源组
     * @param procID 进程ID
     * @return 资源组列表, 没有时为空列表
     */
    public static List<String> getRestGroupsByMRBProcID(char procID) {
        if (MrbInterfaceMgr.INSTANCE().isRegMrb()) {
            return MrbInterfaceMgr.INSTANCE().getInterface().getRestGroupsByMRBProcID(procID);
        }
        List<String> groups = new ArrayList<String>();
        // The dash keeps procID 1 from matching keys of procID 12, such as "12-3".
        String prefix = (int) procID + "-";
        for (Map.Entry<String, String> entry : GROUP_CACHE.entrySet()) {
            // Groups shared by several handles are listed once; the order follows the map's
            // iteration, not insertion.
            if (entry.getKey().startsWith(prefix) && !groups.contains(entry.getValue())) {
                groups.add(entry.getValue());
            }
        }
        return groups;
    }

    /**
     * 获取进程句柄所在的资源组
     * @param procID 进程ID
     * @param procHandle 进程句柄
     * @return 资源组, 没有时为""
     */
    public static String getRestGroupByMRBProcHandle(char procID, char procHandle) {
        if (MrbInterfaceMgr.INSTANCE().isRegMrb()) {
            return MrbInterfaceMgr.INSTANCE().getInterface().getRestGroupByMRBProcHandle(procID, procHandle);
        }
        // An unknown pair gives "" rather than null.
        String group = GROUP_CACHE.get(groupKey(procID, procHandle));
        return group == null ? "" : group;
    }

    /**
     * 获取句柄范围对应的资源组
     * @param handleRange 句柄范围
     * @return 资源组, 没有时为""
     */
    public static String getMRBRestGroupByHandleRange(int handleRange) {
        if (MrbInterfaceMgr.INSTANCE().isRegMrb()) {
            return MrbInterfaceMgr.INSTANCE().getInterface().getMRBRestGroupByHandleRange(handleRange);
        }
        // Without MRB no handle range has a group.
        return "";
    }

    private static String groupKey(char procId, char procHandle) {
        // Both chars are written as decimal numbers, e.g. 'A' and 3 give "65-3".
        return (int) procId + "-" + (int) procHandle;
    }

    /**
     * 查询网元所属EM的UUID
     * @param neID 网元ID
     * @return EM UUID, 未知网元为null
     */
    public static String getEMUUIDByNEID(int neID) {
        // The key is the decimal NE id; an id missing from ne2em.cfg, or a missing file, gives
        // null.
        return getNe2EmTable().getProperty(String.valueOf(neID));
    }

    /**
     * 批量查询网元所属EM的UUID
     * @param neIDList 网元ID列表
     * @return 网元ID到EM UUID的映射, 不含未知网元
     */
    public static Map<Integer, String> getEMUUIDByNEID(List<Integer> neIDList) {
        // The file is read once for the whole list; neIDList must not be null, and duplicate ids
        // collapse into one entry.
        Properties table = getNe2EmTable();
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (Integer neID : neIDList) {
            String emID = table.getProperty(String.valueOf(neID));
            if (emID != null) {
                result.put(neID, emID);
            }
        }
        return result;
    }

    private static Properties getNe2EmTable() {
        return getProperties(WrapUtil.getImapConfigPath(NE2EM_CFG));
    }
}
