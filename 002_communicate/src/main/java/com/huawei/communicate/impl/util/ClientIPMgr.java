/*
 * Loads client IP addresses from a node-list JSON file under the IPMC_ROOT directory and serves
 * them from one shared instance. initClientIPList parses the file on a background single-thread
 * executor. getClientIPList parses it inline if no list exists yet. Both paths hold the same lock,
 * so a reader waits for a running load instead of seeing a partly filled list. clear shuts the
 * executor down and drops the list, so the next getClientIPList reads the file again.
 */
package com.huawei.communicate.impl.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.bsp.deploy.util.JsonFileUtil;
import com.huawei.bsp.deploy.util.SystemUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能简述: 用于获取Client IP地址
 *
 */
public class ClientIPMgr {
    private static Logger LOG = LoggerFactory.getLogger(ClientIPMgr.class.getName());

    /**
     * The path is built once, when the class loads, so later changes to the environment variable
     * are not seen.
     */
    private static final String IPMC_NODE_LISTS = SystemUtil.getenv("IPMC_ROOT") + File.separator + "etc"
            + File.separator + "sysconf" + File.separator + "nodelists.json";

    private static final ClientIPMgr INSTANCE = new ClientIPMgr();

    /**
     * Lock shared by the background load and by getClientIPList, so a load and a read never
     * overlap.
     */
    private static final Object SYNOBJ = new Object();

    /**
     * Null means not loaded yet. An empty list means a load ran but found no matching hosts or no
     * nodeList.
     */
    private List<String> clientIPList = null;

    private ScheduledExecutorService executor = null;

    /**
     * 私有构造函数
     */
    private ClientIPMgr() {
    }

    /**
     * <获得class对象的实例>
     * 
     * @return ClientIPMgr实例
     */
    public static ClientIPMgr getInstance() {
        return INSTANCE;
    }

    /**
     * 功能描述：异步加载节点列表文件中的Client IP
     */
    public void initClientIPList() {
        // Each call creates a new executor. The field keeps only the latest one, and that is the
        // one clear shuts down.
        executor = Executors.newSingleThreadScheduledExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (SYNOBJ) {
                    initNodeListFile();
                }
            }
        });
    }

    /**
     * 获取Client IP地址
     * <p/>
     * 
     * @return List<String> ClientIP
     */
    public List<String> getClientIPList() {
        synchronized (SYNOBJ) {
            // Lazy load on first read, or after clear has reset the list to null.
            if (null == clientIPList) {
                initNodeListFile();
            }
            return clientIPList;
        }
    }

    private JsonNode getNodeListObject(String filePath) {
        String jsonStr = JsonFileUtil.getJsonString(filePath);
        return JsonFileUtil.getJsonObject("nodeList", jsonStr);
    }

    private void initNodeListFile() {
        long startTime = System.currentTimeMillis();
        // The list is created before the file is read. A missing nodeList therefore leaves an
        // empty list rather than null, and later getClientIPList calls do not reread the file.
        clientIPList = new ArrayList<String>();
        JsonNode nodeList = getNodeListObject(IPMC_NODE_LISTS);
        if (nodeList == null) {
            LOG.warn("[ClientIPMgr] initNodeListFile: nodeList is null.");
            return;
        }
        Iterator<JsonNode> nodeIter = nodeList.iterator();
        while (nodeIter.hasNext()) {
            JsonNode node = nodeIter.next();
            String hostName = node.get("hostname").asText();

            // 填充client IP list列表
            if (hostName.startsWith("NMSWebServer") || hostName.startsWith("NMS_Server")) {
                JsonNode ipNodeList = node.get("IPAddresses");
                for (int i = 0; i < ipNodeList.size(); i++) {
                    clientIPList.add(ipNodeList.get(i).get("IP").asText());
                }
            }
        }
        LOG.warn("client IP list is :" + Arrays.toString(clientIPList.toArray(new String[0]))
                + " cost time:" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * 功能描述: 停止执行器并清空Client IP列表
     *
     */
    public void clear() {
        // The executor is shut down, not stopped immediately, so an already submitted load may
        // still finish and refill the list.
        if (null != executor) {
            executor.shutdown();
        }
        if (null != clientIPList) {
            clientIPList.clear();
            clientIPList = null;
        }
    }
}
