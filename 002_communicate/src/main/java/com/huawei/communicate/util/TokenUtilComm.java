/*
 * Validates client session tokens against the calling IP and keeps the outcomes in static maps.
 * isValid decrypts the token unless it is plain, checks that the IP matches the token's ACL, asks
 * a remote component whether the token exists, and on success records the IP with a timestamp in
 * tokens; later calls with a cached token skip those checks. Two modes are chosen by
 * WrapUtil.isCloudSOPEnv(): in cloud mode session data comes as JSON over HTTP and IP results are
 * cached per token and IP, otherwise the IP is read from a semicolon-separated token. A daemon
 * timer, created on the first isValid call, evicts idle IPs and drops tokens with no IPs left from
 * all three maps. The admin check and getUserInfo reuse the same session lookup.
 */
package com.huawei.communicate.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.IRWebClient;
import com.huawei.communicate.core.IRWebResponse;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.impl.util.ClientIPMgr;
import com.huawei.communicate.proxy.IProxyService;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.proxy.MsgProxy;
import com.huawei.communicate.security.RSACipherMgrComm;
import com.huawei.communicate.util.asn.AsnInAdminsReq;
import com.huawei.communicate.util.asn.AsniMapRightCheckReq;
import com.huawei.communicate.util.asn.AsniMapRightCheckRsp;
import com.huawei.communicate.util.asn.SMResultRsp;
import com.huawei.wrap.WrapUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.util.IPAddressUtil;

/**
 * token工具
 *
 */
public final class TokenUtilComm {
    /**
     * token 有效期一小时
     */
    private static final long MAX_VALID_PERIOD = 1000 * 60 * 60;

    /**
     * token check interval which is half hour.
     */
    private static final long DETECT_INTERVAL = 1000 * 60 * 30;

    /**
     * token 有效性校验命令字
     */
    private static final int CMDCODE_IS_TOKEN_VALID = 0x48B;

    /**
     * Security Procid
     */
    private static final char SECURITY_PROCID = '4';

    /**
     * UM ProcID first byte
     */
    private static final char PROC_ID_UM = '\u0bce';

    /**
     * TERMINAL IP
     */
    private static final int TERMINAL_IP = 2;

    /**
     * tokens is a Map to store user token
     */
    private static Map<Object, Map<String, Long>> tokens = new ConcurrentHashMap<Object, Map<String, Long>>();
    /**
     * Cloud-mode session JSON keyed by token string, filled by getInfoFromCloudsop and read first
     * by getVerifyInfo; TimeoutScan removes an entry only when the same key leaves tokens.
     */
    private static Map<Object, JsonNode> tokensCloudMap = new ConcurrentHashMap<Object, JsonNode>();

    /**
     * tokensVerifyMsgMap 存储token和客户端ip的校验信息映射
     */
    private static Map<String, Map<String, Boolean>> tokenVerifyResultMap =
            new ConcurrentHashMap<String, Map<String, Boolean>>();

    /**
     * logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenUtilComm.class.getName());

    /**
     * timer
     */
    private static Timer timer = null;

    /**
     * token长度
     */
    private static final int TOKEN_ITEM_COUNT = 7;

    /**
     * "terminal"
     */
    private static final String TERMINAL = "terminal";

    /**
     * "roles"
     */
    private static final String ROLES = "roles";

    /**
     * Administrators group
     */
    private static final Set<String> ADMIN_SET = new HashSet<String>();

    static {
        // The only group name isAdminGroupCloud accepts; HashSet.contains makes the match exact
        // and case-sensitive.
        ADMIN_SET.add("Administrators");
    }

    /**
     * IMAP 重试次数
     */
    private static final int RETRY_COUNT = 3;

    /**
     * IP地址所在的token的索引值
     */
    private static final int IP_INDEX = 2;

    /**
     * 安全管控 命令字
     */
    private static final int SECURITY_CMD_RIGHT_CHECK = 0x0405;

    /**
     * "::"
     */
    private static final String DEFAULT_IPV6_PREFIX = "::";

    /**
     * "::ffff:"
     */
    private static final String DEFAULT_IPV6_PREFIX_FFFF = "::ffff:";

    /**
     * 默认构造函数
     */
    private TokenUtilComm() {

    }

    /**
     * 解密
     *
     * @param decryByteStr 加密的字节码字符串
     * @return 解密后的字节码
     */
    private static byte[] dencrypt(String decryByteStr) {
        // Delegates to the shared RSA cipher; isValid treats a null result as a token that was
        // never encrypted and falls back to the raw string.
        return RSACipherMgrComm.getInstance().getCipherOper().decrypt(decryByteStr);
    }

    /**
     * 判断client的token是否有效
     *
     * @param token 用户token
     * @param clientIP 客户端IP
     * @return 如果客户端的token有效则返回true, 反之返回false
     */
    public static boolean isValid(Object token, String clientIP) {
        // Converts the token with toString and passes no proxy service, so isExist must look one
        // up itself; a null token still goes to the full overload, which logs and returns false.
        if (token != null) {
            return isValid(token.toString(), null, clientIP);
        }
        return isValid(null, null, clientIP);
    }

    /**
     * 判断client的token是否有效
     *
     * @param token 用户token
     * @param proxyService MSGHead中的代理类对象
     * @param clientIP 客户端的ip
     * @return 如果client的token可用则返回true, 反之返回false
     */
    public static boolean isValid(String token, IProxyService proxyService, String clientIP, boolean... isFromClient) {
        // isFromClient is an optional varargs flag: only its first element is read and an empty
        // array means false, so the token is decrypted unless the cloud rule below applies.
        boolean isFromClientFlag = false;
        if (isFromClient.length > 0) {
            isFromClientFlag = isFromClient[0];
        }
        //客户端没有传token
        if (token == null) {
            LOGGER.error("token is null, return false");
            return false;
        }

        // 每半小时启动一次定时任务检测缓存token是否过期。
        synchronized (TokenUtilComm.class) {
            // Check-and-create runs under the class lock so concurrent first calls start only one
            // timer; the daemon flag keeps it from holding the JVM open. The first scan runs 30
            // minutes after creation, then every 30 minutes.
            if (timer == null) {
                timer = new Timer("token expired detection: " + System.currentTimeMillis(), true);
                timer.schedule(new TimeoutScan(), DETECT_INTERVAL, DETECT_INTERVAL);
            }
        }
        // 对接行业云时token是明文的，不需要解密
        String tokenStr = null;
        // A token is used as is when the caller flags it as from the client, or in cloud mode when
        // it starts with "x-" (indexOf returns 0). Example: "x-abc" in cloud mode skips
        // decryption; the same string outside cloud mode is passed to dencrypt.
        if (isFromClientFlag || (WrapUtil.isCloudSOPEnv() && 0 == token.indexOf("x-"))) {
            tokenStr = token;
        } else {
            byte[] tokenByte = dencrypt(token);
            tokenStr =
                    null == tokenByte ? null : new String(tokenByte, StandardCharsets.UTF_8);
            // A failed decrypt does not reject the token; the raw string goes on to the ACL and
            // existence checks, which decide the result.
            if (null == tokenStr) {
                tokenStr = token;
                LOGGER.error("token dencrypt failed! reason:token is not encrypted, no need to encrypt");
            }
        }

        // Cache miss: the ACL check runs first, then the remote existence check, and only when
        // both pass is the token stored with this IP. A failure stores nothing in tokens, so the
        // next call with this token repeats both checks.
        if (!tokens.containsKey(tokenStr)) {
            Map<String, Long> clientIps = new ConcurrentHashMap<String, Long>();
            if (!verifyTokenACL(tokenStr.getBytes(StandardCharsets.UTF_8), clientIP)) {
                return false;
            }
            if (isExist(tokenStr, proxyService)) {
                clientIps.put(clientIP, System.currentTimeMillis());
                tokens.put(tokenStr, clientIps);
                return true;
            } else {
                return false;
            }
        }

        // Cache hit: no ACL or existence check is repeated; the given IP is added or its timestamp
        // refreshed, which postpones its eviction by TimeoutScan.
        Map<String, Long> clientIps = tokens.get(tokenStr);
        clientIps.put(clientIP, System.currentTimeMillis());
        return true;
    }

    /**
     * 校验Token的ACL列表是否包含当前访问的IP
     *
     * @param token 需要校验的token
     * @param terminalIP 所访问的ip地址
     * @return 如果token的ACL列表是否包含当前访问的IP则返回true, 反之返回false
     */
    public static boolean verifyTokenACL(byte[] token, String terminalIP) {
        // A null IP fails before the mode branch, so neither the cloud path nor the split path
        // ever sees null.
        if (terminalIP == null) {
            LOGGER.error("token ACL verify fail, terminalIP is null");
            return false;
        }
        //smp场景
        if (WrapUtil.isCloudSOPEnv()) {
            return verifyCloudTokenACL(new String(token, StandardCharsets.UTF_8), terminalIP);
        }
        //sop适配
        String tokenStr = new String(token, StandardCharsets.UTF_8);
        String globalStr = Normalizer.normalize(tokenStr,
                java.text.Normalizer.Form.NFC);
        String split = ";";
        split = Normalizer.normalize(split,
                java.text.Normalizer.Form.NFC);
        String[] items = globalStr.split(split);
        if (items.length != TOKEN_ITEM_COUNT) {
            LOGGER.error("token ACL verify fail, items.length is {}, It is not {}. (split is :{})", items.length,
                    TOKEN_ITEM_COUNT, split);
            return false;
        }

        // Plain string equality: unlike the cloud path through verifyAddress, "::1" and
        // "0:0:0:0:0:0:0:1" do not match here.
        boolean matchResult = terminalIP.equals(items[IP_INDEX]);
        if (!matchResult) {
            LOGGER.error("token ACL verify fail, clientIp and tokenIp is different, tokenIP = {}, clientIp = {}",
                    items[IP_INDEX], terminalIP);
        }
        return matchResult;
    }
    
    /**
     * A cached result for this token and IP is returned first, including a cached false. Otherwise
     * the session must exist (a missing one caches false), then the session's terminal IP is
     * tried, then the website whitelist; each of those records its own outcome in
     * tokenVerifyResultMap.
     */
    private static boolean verifyCloudTokenACL(String token, String terminalIP) {
        if (tokenVerifyResultMap.containsKey(token) && tokenVerifyResultMap.get(token).containsKey(terminalIP)) {
            return tokenVerifyResultMap.get(token).get(terminalIP);
        }
        //isValidToken
        if (!isValidToken(token)) {
            Map<String, Boolean> clientVrifyInfo = tokenVerifyResultMap.get(token);
            if (clientVrifyInfo == null) {
                clientVrifyInfo = new ConcurrentHashMap<String, Boolean>();
                tokenVerifyResultMap.put(token, clientVrifyInfo);
            }
            clientVrifyInfo.put(terminalIP, false);
            return false;
        }
        // The || short-circuits, so the whitelist is fetched only when the session's terminal IP
        // differs; in that case the false stored by the platform check is overwritten by the
        // whitelist result whenever the list is non-null.
        boolean result = (verifyIPFromCloudsopPlatform(token, terminalIP) || verifyIPFromWebsite(token, terminalIP));
        LOGGER.info("verifyCloudTokenACL result is = {}", result);
        return result;
    }

    /**
     * 校验token的有效性
     *
     * @param token token
     * @return true:token有效 false:token无效
     */
    private static boolean isValidToken(String token) {
        // A JSON null or an empty object counts as invalid; getInfoFromCloudsop caches any body
        // parsed from a 200 response, so an empty session stays cached and keeps failing here.
        JsonNode jsonObj = getVerifyInfo(token);
        if (null == jsonObj || jsonObj.isNull() || jsonObj.size() == 0) {
            LOGGER.info("invalid token");
            return false;
        }
        return true;
    }

    /**
     * 解析token 从云sop平台校验ip
     *
     * @param token token
     * @param terminalIP ip
     * @return true:校验通过 false:校验失败
     */
    private static boolean verifyIPFromCloudsopPlatform(String token, String terminalIP) {
        LOGGER.info("verifyIPFromCloudsopPlatform terminalIP={}", terminalIP);
        JsonNode jsonObj = getVerifyInfo(token);
        if (null != jsonObj) {
            // Exact string compare with the session's "terminal" field; both a match and a
            // mismatch are cached for this token and IP.
            String ip = jsonObj.get(TERMINAL).textValue();
            Map<String, Boolean> terminalIPs = tokenVerifyResultMap.get(token);
            if (terminalIPs == null) {
                terminalIPs = new ConcurrentHashMap<String, Boolean>();
                tokenVerifyResultMap.put(token, terminalIPs);
            }
            if (ip.equals(terminalIP)) {
                terminalIPs.put(terminalIP, true);
                return true;
            } else {
                terminalIPs.put(terminalIP, false);
            }
        }
        return false;
    }
    
    /**
     * 从行业云官网获取ip并校验
     *
     * @param token token
     * @param terminalIP  terminalIP
     * @return true:校验通过 false:校验失败
     */
    private static boolean verifyIPFromWebsite(String token, String terminalIP) {
        try {
            // A null list caches nothing, so the next call fetches it again; an exception is
            // logged and also leaves no cached result.
            List<String> clientIPList = ClientIPMgr.getInstance().getClientIPList();
            if (null != clientIPList) {
                Map<String, Boolean> terminalIPs = tokenVerifyResultMap.get(token);
                if (terminalIPs == null) {
                    terminalIPs = new ConcurrentHashMap<String, Boolean>();
                    tokenVerifyResultMap.put(token, terminalIPs);
                }
                for (String ip : clientIPList) {
                    LOGGER.info("ip in whiteList:{}", ip);
                    // verifyAddress lets IPv4 and IPv6 spellings of one address match, unlike the
                    // exact compare in the platform check.
                    if (verifyAddress(terminalIP, ip)) {
                        LOGGER.info("equal ip{}", ip);
                        terminalIPs.put(terminalIP, true);
                        return true;
                    }
                }
                // No whitelist entry matched, so false is cached for this token and IP.
                terminalIPs.put(terminalIP, false);
            } else {
                LOGGER.error("verify ip from website failed.");
            }
        } catch (Exception e) {
            LOGGER.error("verify ip from website Exception{}", e.getMessage());
        }
        return false;
    }

    /**
     * Cache first, HTTP otherwise; failed fetches return null and are not cached, so each later
     * call tries the endpoint again.
     */
    private static JsonNode getVerifyInfo(String token) {
        if (tokensCloudMap.keySet().contains(token)) {
            return tokensCloudMap.get(token);
        } else {
            return getInfoFromCloudsop(token);
        }
    }

    /**
     * 获取Token发出的TerminalIP
     * @param token token
     * @return tokenTerminalIP
     */
    public static String getTokenTerminalIP(byte[] token) {
        // Cloud mode returns the session's "terminal" field, or null when no session is found.
        // Otherwise the token is split as in verifyTokenACL but the field count is not checked: it
        // needs at least three fields, or the index throws ArrayIndexOutOfBoundsException.
        if (WrapUtil.isCloudSOPEnv()) {
            JsonNode jsonObj = getVerifyInfo(new String(token, StandardCharsets.UTF_8));
            if (null == jsonObj) {
                return null;
            }
            return jsonObj.get(TERMINAL).textValue();
        } else {
            String tokenStr = new String(token, StandardCharsets.UTF_8);
            String split = ";";
            String globalStr = Normalizer.normalize(tokenStr, Normalizer.Form.NFC);
            split = Normalizer.normalize(split, Normalizer.Form.NFC);
            String[] items = globalStr.split(split);
            return items[IP_INDEX];
        }
    }

    /**
     * 从云sop平台获取token对应的会话信息
     * @param token token
     * @return 会话信息, 失败返回null
     */
    public static JsonNode getInfoFromCloudsop(String token) {
        try {
            // The token is sent in the X-Uni-Session-Id header. Only a 200 response is parsed and
            // cached; any other status, a null response or any exception, including a JSON parse
            // failure, returns null.
            String url = WrapUtil.getIRBaseURL() + "/i/unisess/v1/sessions/self";
            Map<String, String> headers = new HashMap<String, String>(1);
            headers.put("X-Uni-Session-Id", token);
            IRWebResponse response = IRWebClient.get(url, headers);
            if (null == response) {
                LOGGER.error("get verify tocken from cloudsop response is null");
                return null;
            }
            if (response.getStatusLine().getStatusCode() == 200) {
                String verifyStr = response.getContent();
                ObjectMapper objectMapper = new ObjectMapper();
                JsonNode jsonObj = objectMapper.readTree(verifyStr);
                tokensCloudMap.put(token, jsonObj);
                return jsonObj;
            } else {
                LOGGER.error("get verify tocken from cloudsop failed and resqponse satuts is {}",
                        response.getStatusLine().getStatusCode());
            }
        } catch (Exception e) {
            LOGGER.error("get verify tocken from cloudsop Exception", e);
        }
        return null;
    }

    /**
     * 判断token是否属于Administrators组
     *
     * @param token 用户token
     * @return 如果token属于Administrators组则返回true, 反之返回false
     */
    public static boolean isAdminGroup(String token) {
        // Cloud mode reads roles from the session JSON; otherwise the question goes as a message
        // to the remote component.
        if (WrapUtil.isCloudSOPEnv()) {
            return isAdminGroupCloud(token);
        }
        else {
            return isAdminGroupImap(token);
        }
    }

    /**
     * Reads type, userName, userId, terminal and roles from the session JSON, whatever the mode.
     * userId is a decimal string parsed with Integer.parseInt. roles is a JSON array held in a
     * string, each element with "name" and an "id" string. Example: roles
     * "[{\"name\":\"Administrators\",\"id\":\"1\"}]" gives the map {1=Administrators}. Null or
     * empty roles gives an empty map.
     */
    public static UserInfo getUserInfo(String token) {
        if (null == token || token.isEmpty()) {
            LOGGER.error("Invalidate token.");
            return null;
        }
        JsonNode jsonObj = getVerifyInfo(token);
        if (null == jsonObj) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.setType(jsonObj.get("type").textValue());
        info.setUserName(jsonObj.get("userName").textValue());
        info.setUserID(Integer.parseInt(jsonObj.get("userId").textValue()));
        info.setTerminalIp(jsonObj.get(TERMINAL).textValue());
        String nodes = jsonObj.get(ROLES).textValue();
        Map<Integer, String> role = new HashMap<Integer, String>();
        if (null == nodes || 0 == nodes.length()) {
            info.setRoleMap(role);
            return info;
        }
        role = new HashMap<Integer, String>(nodes.length());
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode nodesArray = objectMapper.readTree(nodes);
            for (JsonNode node : nodesArray) {
                String name = node.get("name").textValue();
                String id = node.get("id").textValue();
                role.put(Integer.valueOf(id), name);
            }
        } catch (IOException e) {
            LOGGER.error("json parse failed");
        }
        info.setRoleMap(role);
        return info;
    }

    /**
     * 云sop平台鉴权接口
     *
     * @param token token
     * @return true-拥有该功能权限 false-拥没有该功能权限
     */
    private static boolean isAdminGroupCloud(String token) {
        // Uses the same roles string as getUserInfo and returns true at the first element whose
        // name is in ADMIN_SET; no match, empty roles or a parse failure gives false.
        if (null == token || token.isEmpty()) {
            LOGGER.error("Invalidate token.");
            return false;
        }
        JsonNode jsonObj = getVerifyInfo(token);
        if (null == jsonObj) {
            LOGGER.error("JsonObj  is null.");
            return false;
        }
        String nodes = jsonObj.get(ROLES).textValue();
        if (null == nodes || 0 == nodes.length()) {
            return false;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            JsonNode nodesArray = objectMapper.readTree(nodes);
            for (JsonNode info : nodesArray) {
                String name = info.get("name").textValue();
                if (ADMIN_SET.contains(name)) {
                    return true;
                }
            }
        } catch (IOException e) {
            LOGGER.error("json parse failed");
        }
        return false;
    }
    
    /**
     * 统一云sop和E9000的鉴权接口
     *
     * @param token token
     * @return true-拥有该功能权限 false-拥没有该功能权限
     */
    private static boolean isAdminGroupImap(String token) {
        // Sends the token bytes with command SECURITY_CMD_RIGHT_CHECK; a zero send code with
        // result 0 means the token is in the group, while a nonzero send code is logged and gives
        // false.
        if (null == token || token.isEmpty()) {
            LOGGER.error("Invalidate token.");
            return false;
        }
        AsnInAdminsReq req = new AsnInAdminsReq();
        req.strToken = token.getBytes(StandardCharsets.UTF_8);
        SMResultRsp rsp = new SMResultRsp();
        int error = sendMessageUseCmdCode(SECURITY_CMD_RIGHT_CHECK, req, rsp);
        if (error == 0) {
            LOGGER.info("InAdminGroup check Result: {}", rsp.result.intValue());
            return (rsp.result.intValue() == 0);
        } else {
            LOGGER.error("Send InAdminGroup check command fail: {}", error);
            return false;
        }
    }

    /**
     * 统一云sop和E9000的发消息接口
     *
     * @param cmdCode 命令字
     * @param req 消息体
     * @param rsp 消息响应
     * @return int 发送结果
     */
    private static int sendMessageUseCmdCode(int cmdCode, FStruct req, FStruct rsp) {
        // Receiver process and module follow the mode (module 1 in cloud mode, 0 otherwise) and
        // the handle is set to zero; the message goes through the default process's proxy from
        // ConnectManager, and callers treat a return of 0 as success.
        MSGHead msgHead = MSGHeadBuilder.createMSGHead(cmdCode);
        msgHead.receiverProcID = WrapUtil.isCloudSOPEnv() ? PROC_ID_UM : SECURITY_PROCID;
        msgHead.receiverProcHandle = '\0';
        msgHead.receiverModule = WrapUtil.isCloudSOPEnv() ? (byte) 1 : (byte) 0;
        return MsgProxy.getProxyService(ConnectManager.getDefaultProcessInfo()).sendMessage(msgHead, req, rsp);
    }

    /**
     * 判断该token以及ip组装的缓存中token是否有效
     *
     * @param token 用户token
     * @param clientIP 客户端ip
     * @return 如果该token以及ip的缓存中token有效则返回true, 反之返回false
     */
    public static boolean isTokenInCache(String token, String clientIP) {

        // Reads only the tokens map, with no decryption and no timestamp refresh, so the key must
        // be the same string isValid stored, the decrypted form when it decrypted.
        if (!tokens.containsKey(token)) {
            return false;
        }
        return tokens.get(token).containsKey(clientIP);
    }

    /**
     * 调security接口判断token是否存在
     *
     * @param token 用户token
     * @param proxyServiceTemp MSGHead中的代理类对象
     * @return 如果client的token可用则返回true, 反之返回false
     */
    private static boolean isExist(Object token, IProxyService proxyServiceTemp) {

        // The receiver module is always 0 here, unlike sendMessageUseCmdCode, which uses 1 in
        // cloud mode.
        MSGHead msgHead = MSGHeadBuilder.createMSGHead(CMDCODE_IS_TOKEN_VALID);
        msgHead.receiverProcID = WrapUtil.isCloudSOPEnv() ? PROC_ID_UM : SECURITY_PROCID;
        msgHead.receiverModule = 0;
        AsniMapRightCheckReq req = new AsniMapRightCheckReq();
        req.token = token.toString().getBytes(StandardCharsets.UTF_8);
        int nRetCode = -1;
        IProxyService proxyService = proxyServiceTemp;
        int reTryCount = RETRY_COUNT;
        // Up to RETRY_COUNT (3) immediate lookups of the default process's proxy from
        // Configuration, with no delay between them.
        while (proxyService == null && reTryCount > 0) {
            reTryCount--;
            proxyService =
                    MsgProxy.getProxyService(Configuration.getInstance()
                            .getDefaultProcessInfo());
        }
        if (proxyService == null) {
            LOGGER.error("communicate failed, the proxyService is null. cmdCode = {}", CMDCODE_IS_TOKEN_VALID);
            return false;
        }
        //云上没有安全部件
        if (WrapUtil.isCloudSOPEnv()) {
            return true;
        }
        AsniMapRightCheckRsp rsp = new AsniMapRightCheckRsp();
        nRetCode = proxyService.sendMessage(msgHead, req, rsp);

        if (nRetCode != 0) {
            LOGGER.error("communicate failed: cmdCode = {}, errorcode = {}", CMDCODE_IS_TOKEN_VALID, nRetCode);
            return false;
        }
        // The token exists only when the send code and the response result are both 0.
        if (rsp.result.intValue() != 0) {
            LOGGER.warn("invalid token");
        }
        return rsp.result.intValue() == 0;
    }

    /**
     * 超过一小时的tokens扫描并移除无效tokens
     */
    private static class TimeoutScan extends TimerTask {
        /**
         * Iterates over copies of the entry sets, so removals made while scanning do not change
         * what is being walked. Example: an IP last seen 61 minutes ago exceeds MAX_VALID_PERIOD
         * and is removed; since scans run every 30 minutes, an idle IP can stay up to about 90
         * minutes.
         */
        @Override
        public void run() {
            Set<Map.Entry<Object, Map<String, Long>>> set = new HashSet<Map.Entry<Object, Map<String, Long>>>(
                    tokens.entrySet());
            for (Map.Entry<Object, Map<String, Long>> entry : set) {
                Map<String, Long> clientIPs = entry.getValue();
                Set<Map.Entry<String, Long>> clientIPsSet = new HashSet<Map.Entry<String, Long>>(clientIPs.entrySet());
                for (Map.Entry<String, Long> clientIP : clientIPsSet) {
                    if (System.currentTimeMillis() - clientIP.getValue() > MAX_VALID_PERIOD) {
                        clientIPs.remove(clientIP.getKey());
                        tokens.get(entry.getKey()).remove(clientIP.getKey());
                        // 非云sop场景下不存在校验结果缓存
                        Map<String, Boolean> verifyResults = tokenVerifyResultMap.get(entry.getKey());
                        if (verifyResults != null) {
                            verifyResults.remove(clientIP.getKey());
                        }
                    }
                }

                // A token left with no IPs is removed from all three maps, so the next isValid
                // call for it runs the full checks again.
                if (clientIPs.isEmpty()) {
                    tokens.remove(entry.getKey());
                    tokensCloudMap.remove(entry.getKey());
                    tokenVerifyResultMap.remove(entry.getKey());
                }
            }

            if (LOGGER.isInfoEnabled()) {
                // The count is the snapshot size minus the current size, so tokens added during
                // the scan lower it.
                LOGGER.info("{} tokens expired and are removed", set.size() - tokens.size());
            }
            LOGGER.info("TokensCloudMap tokens remove end ,size is {}", tokensCloudMap.size());
        }
    }

    /**
     * 校验消息包是否不包含token
     *
     * @param msg 接收到的消息包
     * @return 是true, 否false
     */
    public static boolean checkMsgFromTrustDomain(MSGPacketExt msg) {
        // True only when the header exists and carries no token; a null packet or header gives
        // false.
        if (null == msg || null == msg.mheader) {
            LOGGER.error("this message packet is invalid!");
            return false;
        }
        return !msg.mheader.hasToken();
    }
    private static boolean verifyAddress(String clientIP, String sessionIP) {
        if (clientIP.equals(sessionIP)) {
            return true;
        }

        boolean isIPV4ClientIP = IPAddressUtil.isIPv4LiteralAddress(clientIP);
        boolean isIPV4SessionIP = IPAddressUtil.isIPv4LiteralAddress(sessionIP);
        if (isIPV4ClientIP && isIPV4SessionIP) {
            return false;
        }

        boolean isIPV6ClientIP = IPAddressUtil.isIPv6LiteralAddress(clientIP);
        boolean isIPV6SessionIP = IPAddressUtil.isIPv6LiteralAddress(sessionIP);
        String clientIPTemp;
        String sessionIPTemp;
        if (isIPV6ClientIP && isIPV6SessionIP) {
            return verifyAddress4IPV6(clientIP, sessionIP);
        } else if (isIPV4ClientIP && isIPV6SessionIP) {
            clientIPTemp = DEFAULT_IPV6_PREFIX + clientIP;
            if (IPAddressUtil.isIPv6LiteralAddress(clientIPTemp)
                    && verifyAddress4IPV6(clientIPTemp, sessionIP)) {
                return true;
            }

            clientIPTemp = DEFAULT_IPV6_PREFIX_FFFF + clientIP;
            return IPAddressUtil.isIPv6LiteralAddress(clientIPTemp)
                    && verifyAddress4IPV6(clientIPTemp, sessionIP);
        } else if (isIPV6ClientIP && isIPV4SessionIP) {
            sessionIPTemp = DEFAULT_IPV6_PREFIX + sessionIP;
            if (IPAddressUtil.isIPv6LiteralAddress(sessionIPTemp)
                    && verifyAddress4IPV6(sessionIPTemp, clientIP)) {
                return true;
            }

            sessionIPTemp = DEFAULT_IPV6_PREFIX_FFFF + sessionIP;
            return IPAddressUtil.isIPv6LiteralAddress(sessionIPTemp)
                    && verifyAddress4IPV6(sessionIPTemp, clientIP);
        } else {
            return false;
        }

    }

    /**
     * Compares parsed byte forms, so textual variants of one address such as "::1" and
     * "0:0:0:0:0:0:0:1" are equal.
     */
    private static boolean verifyAddress4IPV6(String ip1, String ip2) {
        byte[] bip1 = IPAddressUtil.textToNumericFormatV6(ip1);
        byte[] bip2 = IPAddressUtil.textToNumericFormatV6(ip2);
        return Arrays.equals(bip1, bip2);
    }
}
