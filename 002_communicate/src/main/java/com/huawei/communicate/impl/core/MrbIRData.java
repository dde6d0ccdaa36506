/*
 * Converts between MRB binary packets and JSON bodies sent over REST, in both directions. Building
 * from a JSON string parses "msgtype" and dispatches to a from* handler that reads routing fields
 * and may read peer tracing data. Building from an MSGPacketExt picks REQ_MSG or DONE_MSG by
 * encoded size, writes the outgoing JSON, and derives the IR URL, forward header(s) and route ID
 * before adding tracing fields. The valid flag gates toJson and toMrb, and newOutTarget clones an
 * instance for forwarding. The static maxBodySize is shared by all instances and is loaded from
 * imap.cfg while it is still 0.
 */
package com.huawei.communicate.impl.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.wrap.WrapUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MrbIRData {
    /**
     * 基于MRB的传送请求
     */
    public static final int REQ_MSG = 0;
    /**
     * 基于REST的完成通知
     */
    public static final int DONE_MSG = 1;
    /**
     * 基于REST的结果查询
     */
    public static final int GET_RESULT = 2;
    /**
     * 扩展类型：获取进程名
     */
    public static final int GET_PROC_NAME = 3;
    /**
     * 无效类型
     */
    public static final int INVALID_MSG = -1;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MrbIRData.class);
    
    /**
     * genIRUri appends a process number and a slash to this, e.g. "/rest/mrb/v1/12/".
     */
    private static final String REST_MRB_V1_PREFIX = "/rest/mrb/v1/";
    	
	private static final String MSGTYPE = "msgtype";
	private static final String MSGBODY = "msg";		// MRB报文
	private static final String MSGKEY = "msgkey";
	private static final String SERVER_PROCID = "serverProcid";
	private static final String SERVER_PROCHANDLE = "serverProcHandle";
	private static final String FORWARD_HEADER = "forwardHeader";
	private static final String SERVER_GROUP_NAME = "serverGroupName";
	/**
	 * The five tracing keys are removed by deepCopy and written again by addMrbTrackerContext.
	 */
	private static final String SPANID = "id";
	private static final String TRACEID = "traceId";
	private static final String PARENTID = "parentId";
	private static final String SOLUTION_VERSION = "x-solution-version";
	private static final String SOLUTION_ORG = "x-solution-org";
	
	private static final String POLICY_LIMIT = "limit";
	/**
	 * Used only for type 34 packets; every other forward header uses POLICY_LIMIT.
	 */
	private static final String POLICY_PREFER = "prefer";
	
	/**
	 * Seconds-like counter that tickTimeout decrements; it is passed to the tracker context as its
	 * trace timeout.
	 */
	private static final int DEFAULT_TIMEOUT = 3600;

	/**
	 * Property key read from imap.cfg in isMsgBigger; if absent, DEFAULT_MAX_SIZE applies.
	 */
	private static final String IR_REQ_BODY_SIZE = "iIRClientRequestBodySize";
	private static final int DEFAULT_MAX_SIZE = 2 * 1024 * 1024; // 2M
	/**
	 * Allowance added to the encoded MRB size for the JSON fields around it.
	 */
	private static final int JSON_PACKET_SIZE = 2 * 1024;
	private static final Object MAX_BODY_SIZE_LOCK = new Object();
	
	/**
	 * 0 means not yet loaded, so isMsgBigger reloads the config whenever it still holds 0.
	 */
	private static Integer maxBodySize = 0;

	// 以下成员变量区分收发数据
	// 入参
	private int msgType = -1;
	/**
	 * Parsed input, kept only while fromJson runs and set to null before it returns.
	 */
	private JsonNode inJsonData = null;
	private ObjectNode outJsonData = null;
	private byte[] mrbData = null;
	private MrbTrackerContext mrbContext = null;
	/**
	 * Set to 1 (begin trace) or 3 (end trace) by fromMrb; 0 means no new span is started.
	 */
	private char mrbSpanType = 0;
	private MSGPacketExt mrbMsg = null;
	
	private String msgData;
	
	// 出参
	private String msgKey;
	private char serverProcId = 0;
	private char serverProcHandle = 0;	// 0作为无效值处理
	private String serverGroupName = "";
	private String irUrl;
	private String forwardHeader;
	/**
	 * Non-null only when genForwardHeader resolved a group list; curFHIndex is the cursor used by
	 * getForwardHeader, isSelfTarget and hasNext.
	 */
	private List<String> forwardHeaders = null;
	private String myForwardHeader;
	private int curFHIndex = -1;
	
	// 内部变量
	private String routeID;
	/**
	 * Gates toJson and toMrb; false until a handler or buildJson succeeds.
	 */
	private boolean valid = false;
	private int timeout = DEFAULT_TIMEOUT;
	
	/**
	 * 空构造函数
	 */
	MrbIRData() {
		reset();
	}
	
	/**
	 * 从JSON数据新建
	 * @param data JSON数据
	 */
	MrbIRData(String data) {
		// reset() does not touch timeout, so it is set here explicitly before parsing.
		timeout = DEFAULT_TIMEOUT;
		fromJson(data);
	}
	
	/**
	 * 从MRB消息包新建
	 * @param packet MRB消息包
	 * @param timeout 超时值
	 */
	MrbIRData(MSGPacketExt packet, int timeout) {
		// Set before fromMrb because addMrbTrackerContext passes timeout to the tracker.
		setTimeout(timeout);
		fromMrb(packet);
	}
	
	/**
	 * 构造默认值
	 */
	private void reset() {
		msgType = INVALID_MSG;
		inJsonData = null;
		outJsonData = null;
		mrbData = null;
		mrbContext = null;
		mrbSpanType = 0;
		mrbMsg = null;

		msgData = "";
		
		msgKey = "";
		serverProcId = 0;
		serverProcHandle = 0;	// 0作为无效值处理
		serverGroupName = "";
		irUrl = "";
		forwardHeader = "";
		forwardHeaders = null;
		// Header naming this process's own group from PROCESS_INSTANCE_ID; isSelfTarget compares
		// against it.
		myForwardHeader = genForwardHeader(System.getenv("PROCESS_INSTANCE_ID"), POLICY_LIMIT);
		curFHIndex = -1;
		
		routeID = "";
		valid = false;
	}

	/**
	 * 创建一个转发的目标对象，基于本对象实现转发
	 * @return 转发的目标对象
	 */
	public MrbIRData newOutTarget() {
		// inJsonData, mrbData and the forwardHeaders list are shared by reference, while
		// outJsonData and mrbMsg are copied so the target can be changed on its own. curFHIndex is
		// copied, so the target continues from the same header position.
		MrbIRData nData = new MrbIRData();
		nData.msgType = msgType;
		nData.inJsonData = inJsonData;
		nData.mrbData = mrbData;
		nData.mrbSpanType = mrbSpanType;

		nData.msgData = msgData;

		nData.msgKey = msgKey;
		nData.serverProcId = serverProcId;
		nData.serverProcHandle = serverProcHandle;
		nData.serverGroupName = serverGroupName;
		nData.irUrl = irUrl;
		nData.forwardHeader = forwardHeader;
		nData.forwardHeaders = forwardHeaders;
		nData.myForwardHeader = myForwardHeader;
		
		nData.curFHIndex = curFHIndex;
		
		nData.routeID = routeID;
		nData.valid = valid;
		nData.timeout = timeout;
			
		if (outJsonData != null) {
			//深度拷贝出参
			deepCopy(nData, outJsonData);
		}
		if (mrbMsg != null) {
			// Rebuilds the packet from its bytes so the copy owns a separate packet object.
			nData.mrbMsg = new MSGPacketExt(mrbMsg.toByte());
			nData.mrbMsg.setIsTrackerAble(mrbMsg.getIsTrackerAble());
		}
		
		// The tracker context is not shared; when the source has one, the copy gets its own
		// tracing fields through addMrbTrackerContext.
		nData.mrbContext = null;
		if (getMrbTrackerContext() != null) {
			nData.addMrbTrackerContext();
		}
		
		return nData;
	}

	/**
	 * 深度拷贝出参
	 * @param nData nData
	 * @param outJsonData outJsonData
	 */
	private static void deepCopy(MrbIRData nData, ObjectNode outJsonData) {
		try {
			// On failure the copy is left with no JSON body rather than a partial one.
			nData.outJsonData = outJsonData.deepCopy();
			// trackId 让addMrbTrackerContext()重新生成
			if (nData.outJsonData.has(SPANID)) {
				nData.outJsonData.remove(SPANID);
			}
			if (nData.outJsonData.has(TRACEID)) {
				nData.outJsonData.remove(TRACEID);
			}
			if (nData.outJsonData.has(PARENTID)) {
				nData.outJsonData.remove(PARENTID);
			}
			if (nData.outJsonData.has(SOLUTION_VERSION)) {
				nData.outJsonData.remove(SOLUTION_VERSION);
			}
			if (nData.outJsonData.has(SOLUTION_ORG)) {
				nData.outJsonData.remove(SOLUTION_ORG);
			}
		} catch (Exception e) {
			LOGGER.error("error deepCopy: ", e);
			nData.outJsonData = null;
		}
	}
	
	/**
	 * 从JSON数据生成
	 * @param data JSON数据
	 * @return 是否有效
	 */
	private boolean fromJson(String data) {
		// Clears any earlier state so a failed parse leaves valid false and the defaults.
		reset();
		
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			inJsonData = objectMapper.readTree(data);
		} catch (Exception e) {
			LOGGER.error("json parse failed: data.length{}", data.length());
			return valid;
		} 

		ObjectMapper objectMapper = new ObjectMapper();
		outJsonData = objectMapper.createObjectNode();
		
		try {
			// A missing "msgtype" throws here and is caught below, returning false.
			msgType = inJsonData.get(MSGTYPE).intValue();
			outJsonData.put(MSGTYPE, msgType);

			switch (msgType) {
			case REQ_MSG: // 基于MRB的传送请求
				valid = fromReqMsg();
				break;
			case DONE_MSG: // 基于REST的完成通知
				valid = fromDoneMsg();
				break;
			case GET_RESULT: // 基于REST的结果查询
				valid = fromGetResult();
				break;
			case GET_PROC_NAME: // 扩展类型：获取进程名
				valid = fromGetProcName();
				break;
			default:
				LOGGER.error("invalid msgType: {}", msgType);
			}
		} catch (Exception e) {
			LOGGER.error("invalid json data");
			return valid;
		}
		
		// Tracing data is read only for valid messages; a failure there is logged and does not
		// change validity.
		if (valid) {
			try {
				// 读取对端传来的追踪信息
				gotMrbTrackerContext();
			} catch (Exception e) {
				LOGGER.warn("got null trackId from peer");
			}
		}
		
		// Dropped after use, so every handler and gotMrbTrackerContext must run before this point.
		inJsonData = null;
		
		return valid;
	}

	/**
	 * JSON格式转换为REQ_MSG
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean fromReqMsg() throws IOException {
		// 直接保存为MRB
		String strData = inJsonData.get(MSGBODY).textValue();
		// Base64-decodes "msg"; bad input throws and fromJson's catch turns it into an invalid
		// result.
		mrbData = decodeMrb(strData);
		
		// The int is narrowed to a 16-bit char, matching the MRB header field types.
		serverProcId = (char)inJsonData.get(SERVER_PROCID).intValue();
		serverProcHandle = (char)inJsonData.get(SERVER_PROCHANDLE).intValue();
		serverGroupName = inJsonData.get(SERVER_GROUP_NAME).textValue();
		
		// Group info is cached only with a non-empty group name and process ID of at least 1;
		// otherwise the request is still accepted and only a warning is logged.
		if (!serverGroupName.isEmpty() && (1 <= serverProcId)) {
			CommonUtil.saveGroupInfo2Cache(serverProcId, serverProcHandle, serverGroupName);
		} else {
			LOGGER.warn("incomplete REQ_MSG: {},{},{}", serverProcId, serverProcHandle, serverGroupName);
		}
		
		return true;
	}

	/**
	 * JSON格式转换为DONE_MSG
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean fromDoneMsg() throws IOException {
		msgKey = inJsonData.get(MSGKEY).textValue();
		serverProcId = (char)inJsonData.get(SERVER_PROCID).intValue();
		serverProcHandle = (char)inJsonData.get(SERVER_PROCHANDLE).intValue();
		serverGroupName = inJsonData.get(SERVER_GROUP_NAME).textValue();
		// DONE_MSG needs a key and a process ID; the routing fields are built with type 0, so
		// genForwardHeader chooses by handle (group list when the handle is 0).
		if (!msgKey.isEmpty() && (1 <= serverProcId)) {
			CommonUtil.saveGroupInfo2Cache(serverProcId, serverProcHandle, serverGroupName);
			
			irUrl = genIRUrl(serverProcId);
			forwardHeader = genForwardHeader((byte) 0, serverProcId, serverProcHandle);
			routeID = genRouteID(msgKey);

			// Echoes the key into the outgoing JSON for the reply.
			outJsonData.put(MSGKEY, msgKey);
		} else {
			LOGGER.error("invalid DONE_MSG: {},{},{}", msgKey, serverProcId, serverProcHandle);
			return false;
		}

		return true;
	}

	/**
	 * JSON格式转换为GET_RESULT
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean fromGetResult() throws IOException {
		// GET_RESULT carries only the key and sets no routing fields.
		msgKey = inJsonData.get(MSGKEY).textValue();
		if (!msgKey.isEmpty()) {
			return true;
		} else {
			LOGGER.error("invalid GET_RESULT: {}", msgKey);
			return false;
		}
	}

	private boolean fromGetProcName() throws IOException {
		// The result of toGetProcName is ignored, so this type is always valid; msgData stays ""
		// when PROCESS_NAME is unset.
		toGetProcName();
		return true;
	}

	/**
	 * MRB消息包转换成REST数据体
	 * @param packet MRB数据包
	 * @return 是否有效
	 */
	private boolean fromMrb(MSGPacketExt packet) {
		reset();
		// Returns false with all defaults left by reset().
		if (null == packet) {
			return false;
		}
		mrbMsg = packet;
		
		// Types 1, 6 and 34 start a trace and 2 and 7 end one; any other type is sent as a request
		// with span type 0.
		switch(packet.mheader.msgType) {
		case 1:
		case 6:
		case 34:
			msgType = REQ_MSG;
			mrbSpanType = 1; // 发起追踪
			break;
		case 2:
		case 7:
			msgType = DONE_MSG;
			mrbSpanType = 3; // 结束追踪
			break;
		default:
			msgType = REQ_MSG;
			break;
		}
		
		// 保存到mrbData，以备需要时重新创建
		mrbData = packet.toByte();
		mrbContext = packet.getMrbTrackerContext();
		serverProcId = packet.mheader.senderProcID;
		serverProcHandle = packet.mheader.senderProcHandle;
		// The sender is reported as this process instance's group.
		serverGroupName = System.getenv("PROCESS_INSTANCE_ID");
		
		// The final type depends only on size: after this block msgType is DONE_MSG exactly when
		// the encoded body is too big, and REQ_MSG otherwise. The packet type above still decides
		// mrbSpanType.
		if (REQ_MSG == msgType) {
			if (isMsgBigger()) { // 请求消息太大，转换成完成通知
				LOGGER.debug("REQ_MSG is changed to DONE_MSG");
				msgType = DONE_MSG;
			}
		} else {
			if (!isMsgBigger()) { // 消息不太大，切换为请求通知
				LOGGER.debug("DONE_MSG is changed to REQ_MSG");
				msgType = REQ_MSG;
			}
		}

		// 生成JOSN
		if (!buildJson()) {
			return valid;
		}
		
		// 生成路由头
		irUrl = genIRUrl(packet.mheader.receiverProcID);
		forwardHeader = genForwardHeader(packet.mheader.msgType,
				packet.mheader.receiverProcID, packet.mheader.receiverProcHandle);
		
		// 生成路由ID
		StringBuilder sb = new StringBuilder(String.valueOf(packet.mheader.cmdCode));
		sb.append('-').append(String.valueOf(packet.mheader.cmdHandle));
		routeID = genRouteID(sb.toString());

		addMrbTrackerContext();
		
		return valid;
	}

	/**
	 * 根据消息类型生成对应的JSON消息体
	 * @return 是否有效
	 */
	private boolean buildJson() {
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			outJsonData = objectMapper.createObjectNode();
			outJsonData.put(MSGTYPE, msgType);
			
			switch (msgType) {
			case REQ_MSG:
				valid = toReqMsg();
				break;
			case DONE_MSG:
				valid = toDoneMsg();
				break;
			default:
				LOGGER.error("invalid msgType: {}", msgType);
			}
			
			return true;
		} catch (Exception e) {
			LOGGER.error("build json data error: {}", e.getMessage());
			valid = false;
			return false;
		}
	}

	/**
	 * 请求消息体是否超过最大限制
	 * @return true 大于 false 小于
	 */
	private boolean isMsgBigger() {
		final int base64Multiplier = 4; // 该数值和base64Divisor一起表示mrbData原始报文经过base64编码后的大小
		final int base64Divisor = 3;

		// The config is read outside the lock and only the assignment is synchronized; a
		// non-numeric value makes Integer.valueOf throw out of fromMrb.
		if (0 == maxBodySize) {
			String imapcfg = WrapUtil.getImapConfigPath("imap.cfg");
		    Properties imapPro = CommonUtil.getProperties(imapcfg);
		    
			String maxBodySizeStr = imapPro.getProperty(IR_REQ_BODY_SIZE);
			LOGGER.info("imap IR_REQ_BODY_SIZE : {}", maxBodySizeStr);
			synchronized (MAX_BODY_SIZE_LOCK) {
				maxBodySize = DEFAULT_MAX_SIZE;
				if (null != maxBodySizeStr) {
					maxBodySize = Integer.valueOf(maxBodySizeStr);
				}
			}
		}
		
		// Example: 3000 bytes gives 3000*4/3+3 = 4003, plus 2048 = 6051, well under the 2097152
		// default.
		int encodeMrbSize = (mrbData.length * base64Multiplier / base64Divisor) + 3;
		LOGGER.debug("encodeMrbSize : {}", encodeMrbSize);
		int httpPacketSize = encodeMrbSize + JSON_PACKET_SIZE;

		return (httpPacketSize > maxBodySize);
	}
	
	/**
	 * 生成REQ_MSG
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean toReqMsg() throws IOException {
		// The whole packet goes inline as base64, with this process's own header; sender fields
		// are added only when a sender process ID is known.
		outJsonData.put(MSGBODY, encodeMrb(mrbData));
		outJsonData.put(FORWARD_HEADER, myForwardHeader);
		if (serverProcId > 0) {
			outJsonData.put(SERVER_PROCID, serverProcId);
			outJsonData.put(SERVER_PROCHANDLE, serverProcHandle);
			outJsonData.put(SERVER_GROUP_NAME, serverGroupName);
		}
		
		return true;
	}

	/**
	 * 生成DONE_MSG
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean toDoneMsg() throws IOException {
		// A fresh 32-character key is generated on every call; fromDoneMsg reads the key back from
		// the JSON instead.
		msgKey = genMsgKey();
		outJsonData.put(MSGKEY, msgKey);
		
		outJsonData.put(SERVER_PROCID, serverProcId);
		outJsonData.put(SERVER_PROCHANDLE, serverProcHandle);
		outJsonData.put(SERVER_GROUP_NAME, serverGroupName);
		
		return true;
	}

	/**
	 * 生成GET_PROC_NAME消息
	 * @return 是否有效
	 * @throws IOException IOException
	 */
	private boolean toGetProcName() throws IOException {
		String process = System.getenv("PROCESS_NAME");
		if ((null != process) && !process.isEmpty()) {
			msgData = process;
			return true;
		} else {
			LOGGER.error("get PROCESS_NAME null");
			return false;
		}
	}
	
	/**
	 * 实现集中调测追踪埋点
	 */
	private void addMrbTrackerContext() {
        // Instances built from JSON have no packet, so they never add tracing fields here.
        if (mrbMsg == null) {
            return;
        }
        
        if (CommonUtil.isMRBTalcEnableTracker()) {

			// Only span type 1 opens a new client span; other types reuse the context carried in
			// the packet, and with none no tracing fields are written.
			if (1 == mrbSpanType) {
				LOGGER.info("begin CS tracker");
				mrbContext = mrbMsg.beginTrackerContext(isClientTracker(), genIRUri(mrbMsg.mheader.receiverProcID), "POST", timeout);
			}
			
			if (null == mrbContext) {
				return;
			}
			mrbContext.setTraceTimeout(timeout);
			
			if (1 == mrbSpanType) {
				mrbContext.addTrackerHandle(mrbMsg.mheader.cmdHandle);
			}
			// outJsonData is always set by buildJson before this runs in fromMrb.
			outJsonData.put(SPANID, mrbContext.getSpanID());
			outJsonData.put(TRACEID, mrbContext.getTraceID());
			outJsonData.put(PARENTID, mrbContext.getParentID());
			outJsonData.put(SOLUTION_VERSION, mrbContext.getSolutionVersion());
			outJsonData.put(SOLUTION_ORG, mrbContext.getSolutionOrg());

		}
	}
	
	/**
	 * 从JSON数据读取集中调测追踪信息
	 * @throws IOException
	 */
	private void gotMrbTrackerContext() throws IOException {
		if (CommonUtil.isMRBTalcEnableTracker()) {

			// A missing span or trace key throws here, and fromJson logs that as a warning.
			String spanID = inJsonData.get(SPANID).textValue();
			String traceID = inJsonData.get(TRACEID).textValue();

			boolean isTrackIdNull = (null == spanID) || spanID.isEmpty() || (null == traceID) || traceID.isEmpty();
			
			String solutionVersion;
			String solutionOrg;
			// The solution fields are optional: if they are missing, both become null.
			try {
				solutionVersion = inJsonData.get(SOLUTION_VERSION).textValue();
				solutionOrg = inJsonData.get(SOLUTION_ORG).textValue();
			} catch (Exception e) {
				solutionVersion = null;
				solutionOrg = null;
			}

			if (isTrackIdNull) {
				return;
			}
			
			if (null == mrbContext) {
				mrbContext = new MrbTrackerContext();
			}

			// parentID is read only after the span and trace IDs pass the check; it may be null.
			String parentID = inJsonData.get(PARENTID).textValue();
			
			mrbContext.setTraceID(traceID);
			mrbContext.setSpanID(spanID);
			mrbContext.setParentID(parentID);
			
			// Incoming traced requests are always marked as sampled.
			mrbContext.setSampling(true);

			mrbContext.setSolutionVersion(solutionVersion);
			mrbContext.setSolutionOrg(solutionOrg);
		}
	}

	/**
	 * 获取消息上下文追踪
	 * @return MrbTrackerContext
	 */
	public MrbTrackerContext getMrbTrackerContext() {
		return mrbContext;
	}
	
	/**
	 * 设置消息上下文追踪
	 * @param context context
	 */
	public void setMrbTrackerContext(MrbTrackerContext context) {
		mrbContext = context;
	}

    /**
     * Value 4 is also treated as a client span, though fromMrb never sets it.
     */
    private boolean isClientTracker() {
        return mrbSpanType == 1 || mrbSpanType == 4;
    }
	
	/**
	 * 超时值减一
	 * @return 更新后的超时值
	 */
	public int tickTimeout() {
		// The field keeps decreasing below zero; only the return value is floored. Example:
		// timeout 0 becomes -1 and 0 is returned.
		if (--timeout < 0) {
			return 0;
		}
		return timeout;
	}
	
	/**
	 * 获取JSON格式表示
	 * @return JSON字符串
	 */
	public String toJson() {
		if (valid) {
			// Invalid instances yield "" rather than a partial body.
			return outJsonData.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * 获取MRB格式表示
	 * @return MRB报文数据
	 */
	public byte[] toMrb() {
		if (valid) {
			// Returns a copy so callers cannot change the stored packet bytes.
			return (null == mrbData) ? null : mrbData.clone();
		} else {
			return null;
		}
	}

	/**
	 * Filled only for GET_PROC_NAME, with the PROCESS_NAME environment value; otherwise "".
	 */
	public String toData() {
		return msgData;
	}

	/**
	 * 设置原始消息类型
	 * @param msgType 消息类型
	 */
	public void setMsgType(int msgType) {
		this.msgType = msgType;
		// Keeps the JSON "msgtype" in step with the field when a body exists.
		if (null != outJsonData) {
			outJsonData.put(MSGTYPE, msgType);
		}
	}
	
	/**
	 * 获取当前转发头
	 * @return forwardHeader
	 */
	public String getForwardHeader() {
		// Uses the list entry at the cursor when it is in range, and the single header otherwise.
		if ((null != forwardHeaders) 
				&& !forwardHeaders.isEmpty()
				&& (curFHIndex >= 0)
				&& (curFHIndex < forwardHeaders.size())) {
			return forwardHeaders.get(curFHIndex);
		} else {
			return forwardHeader;
		}
	}

	public boolean isSelfTarget() {
		if ((null != forwardHeaders) 
				&& !forwardHeaders.isEmpty()
				&& (curFHIndex >= 0)
				&& (curFHIndex < forwardHeaders.size())) {
			// True when the current target header is this process's own group header.
			return forwardHeaders.get(curFHIndex).equals(myForwardHeader);
		} else {
			return forwardHeader.equals(myForwardHeader);
		}
	}

	public int size() {
		if ((null != forwardHeaders) && !forwardHeaders.isEmpty()) {
			// Number of targets: the list length, or 1 for a single header.
			return forwardHeaders.size();
		} else {
			return 1;
		}
	}

	public boolean hasNext() {
		if ((null != forwardHeaders) && !forwardHeaders.isEmpty()) {
			// Advances the cursor before testing. genForwardHeader sets it to 0, so with 3 headers
			// the calls give 1 true, 2 true, then 3 false. Callers therefore read entry 0 before
			// the first hasNext.
			return (++curFHIndex < forwardHeaders.size());
		}

		return false;
	}

	/**
	 * base64编码
	 * @param data 原始字节数组
	 * @return 编码后的字符串
	 */
	public static String encodeMrb(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
	
	/**
	 * base64解码
	 * @param data 编码过的字符串
	 * @return 解码后的字节数组
	 */
	public static byte[] decodeMrb(String data) {
		return Base64.getDecoder().decode(data);
	}
	
	/**
	 * 生成表达消息的全路由
	 * @param procID 进程ID
	 * @return IR全路由
	 */
	private static String genIRUrl(char procID) {
		StringBuilder sb = new StringBuilder(WrapUtil.getIRBaseURL());
		sb.append(genIRUri(procID));
		return sb.toString();
	}
	
	/**
	 * 生成表达消息的IR路径
	 * @param procID 进程ID
	 * @return IR Uri路由
	 */
	private static String genIRUri(char procID) {
		StringBuilder sb = new StringBuilder(REST_MRB_V1_PREFIX);
		// Legacy processes that are not GUI clients share path 255; e.g. non-legacy ID 12 gives
		// "/rest/mrb/v1/12/".
		if (CommonUtil.isLegencyProc(procID) && !CommonUtil.isGUIClient(procID)) {
			sb.append(255);
		} else {
			sb.append((int)procID);
		}
		sb.append("/");
		return sb.toString();
	}
	
	/**
	 * 生成转发头
	 * @param type 消息原始类型
	 * @param procID 进程ID
	 * @param procHandle 线程ID
	 * @return 转发头
	 */
	private String genForwardHeader(byte type, char procID, char procHandle) {
		// Type 34 targets a named tuning group with policy prefer, e.g. process 12 handle 3 gives
		// "filter=group,value=TuningMsg-to-12-3,policy=prefer".
		if (34 == type) {
			StringBuilder sb = new StringBuilder("TuningMsg-to-");
			sb.append((int)procID).append('-').append((int)procHandle);
			return genForwardHeader(sb.toString(), POLICY_PREFER);
		}
	
		// procID is an unsigned char, so this branch catches only 0 and yields an empty group
		// value.
		if (procID <= 0) {
			return genForwardHeader("", POLICY_LIMIT);
		}
		
	    char targetProcID = procID;
        if (CommonUtil.isLegencyProc(procID)) {
            targetProcID = 255;
        }
		
		// Type 1 or handle 0 fans out to every REST group of the process; this sets forwardHeaders
		// and curFHIndex as a side effect. "INVALID_NAME" becomes an empty group value, empty
		// names are skipped, and an empty result returns "" with the list cleared.
		if ((1 == type) || (0 == procHandle)) {
            List<String> groups = CommonUtil.getRestGroupsByMRBProcID(targetProcID);
			forwardHeaders = new ArrayList<>(groups.size());
			for (String v : groups) {
				if (v.isEmpty()) {
					continue;
				}
				if ("INVALID_NAME".equals(v)) {
					forwardHeaders.add(genForwardHeader("", POLICY_LIMIT));
				} else {
					forwardHeaders.add(genForwardHeader(v, POLICY_LIMIT));
				}
			}
			
			if (!forwardHeaders.isEmpty()) {
				curFHIndex = 0;
				return forwardHeaders.get(curFHIndex);
			} else {
				forwardHeaders = null;
				return "";
			}
		}

		// A legacy process with a specific handle is routed to the group for its handle range.
		if (CommonUtil.isLegencyProc(procID)) {
			return genForwardHeader(genMRBServiceGroupName(procHandle), POLICY_LIMIT);
		}
		
        String groupId = CommonUtil.getRestGroupByMRBProcHandle(targetProcID, procHandle);
        // An unknown handle gives an empty header, while "INVALID_NAME" gives an empty group
        // value.
        if (groupId.isEmpty()) {
            return "";
        } else if ("INVALID_NAME".equals(groupId)) {
            return genForwardHeader("", POLICY_LIMIT);
        }
		
		return genForwardHeader(groupId, POLICY_LIMIT);
	}
	
	/**
	 * 生成转发头
	 * @param groupId 组名
	 * @param policy 转发策略
	 * @return 转发头
	 */
	private String genForwardHeader(String groupId, String policy) {
		// Example: group "g1" with limit gives "filter=group,value=g1,policy=limit".
		StringBuilder sb = new StringBuilder("filter=group,value=");
		sb.append(groupId).append(",policy=").append(policy);
		return sb.toString();
	}

	private String genMRBServiceGroupName(char procHandle) {
		// Integer division groups handles by 2000, e.g. handle 4500 falls in range 2.
		int handleRange = procHandle / 2000;
        return CommonUtil.getMRBRestGroupByHandleRange(handleRange);
	}
	
	/**
	 * 生成路由ID
	 * @param tag 关键标记
	 * @return 路由ID
	 */
	private String genRouteID(String tag) {
		StringBuilder sb = new StringBuilder("RouteID-");
		sb.append(WrapUtil.getProcessName()).append("-")
		  .append(msgTypeName(msgType)).append("-")
		  .append(tag);
		return sb.toString();
	}
	
	/**
	 * 生成消息的唯一表达
	 * @return 消息ID
	 */
	private String genMsgKey() {
		// Produces 32 uppercase hex characters, since the UUID dashes are removed.
		return UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH).replace("-", "");
	}
	
	/**
	 * 消息名转字符串描述
	 * @param type 消息类型
	 * @return 字符串描述
	 */
	private String msgTypeName(int type) {
		// Numeric values outside the five constants map to "UNKNOWN".
		switch (type) {
		case INVALID_MSG: return "INVALID_MSG";
		case REQ_MSG: return "REQ_MSG";
		case DONE_MSG: return "DONE_MSG";
		case GET_RESULT: return "GET_RESULT";
		case GET_PROC_NAME: return "GET_PROC_NAME";
		default: return "UNKNOWN";
		}
	}

	/**
	 * 获取消息类型
	 * @return 字符串
	 */
	public String msgTypeName() {
		return msgTypeName(msgType);
	}
	
	/**
	 * 原始消息类型
	 * @return msgType
	 */
	public int getMsgType() {
		return msgType;
	}
	
	/**
	 * 获取消息ID
	 * @return msgKey
	 */
	public String getMsgKey() {
		return msgKey;
	}
	
	/**
	 * 获取IR下发的URL
	 * @return irUrl
	 */
	public String getIrUrl() {
		return irUrl;
	}
	
	/**
	 * 获取路由ID
	 * @return routeID
	 */
	public String getRouteID() {
		return routeID;
	}
	
	/**
	 * JSON数据是否有效
	 * @return valid
	 */
	public boolean isValid() {
		return valid;
	}
	
	/**
	 * 获取超时值
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * 设置超时值
	 * @param timeout 超时值
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}
