/*
 * Relays messages between the mrb side and IR web endpoints over HTTP. Outgoing mrb packets become
 * MrbIRData and are posted to an IR URL, either to one target or, when the data holds several, in
 * parallel on a thread pool. Async calls (type 1) are also parked in a shared static map keyed by
 * message key until a later result query removes them. Incoming HTTP bodies are parsed into
 * MrbIRData and handled by message type: pushed to mrb through the default process's CommHandleIR,
 * resolved by querying the target, answered from the map, or returned as data. A timer started in
 * the static initializer evicts parked entries once their tickTimeout reaches zero.
 */
package com.huawei.communicate.impl.core;

import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.IRWebClient;
import com.huawei.communicate.core.IRWebResponse;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.proxy.MsgProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * mrb data accessing service
 */
public class MrbIRDataProcessor {
    private static Logger logger = LoggerFactory.getLogger(MrbIRDataProcessor.class);

    /**
     * Shared by three paths: sentMrbIRData adds type-1 data, recvMrbMessage type 2 removes it, and
     * the timer sweep evicts it; ConcurrentHashMap lets the sweep remove entries while other
     * threads put and remove.
     */
    private static volatile Map<String, MrbIRData> mrbDataMap = new ConcurrentHashMap<String, MrbIRData>();

    private static volatile Timer tickTimer = null;

    private final static long TICK_INTERVAL = 60000;
    /**
     * The first sweep runs 600000 ms (10 minutes) after class load, then every TICK_INTERVAL (60
     * s).
     */
    private final static long DELAY_INTERVAL = 600000;
    /**
     * Debug logs of request bodies are cut to this many characters.
     */
    private final static int  LOG_MAX_LEN = 58000;

    static {
        tickTimer = new Timer();

        tickTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, MrbIRData>> iter = mrbDataMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, MrbIRData> entry = iter.next();

                    // tickTimeout() is called once per entry on every sweep, and the entry is
                    // dropped when it returns zero or less.
                    if (entry.getValue().tickTimeout() <= 0) {
                        logger.warn("remove outdated rsp data: {}", entry.getKey());
                        iter.remove();
                    }
                }
            }
        }, DELAY_INTERVAL, TICK_INTERVAL);
        logger.warn("start tickTimer for {}ms", TICK_INTERVAL);
    }

    private MrbIRDataProcessor() {
        //nothing to do
    }

    //msg from mrb, IRWeb -> IRWeb
    public static String sentHttpRequest(MrbIRData mrbData) throws IOException {
        // Headers are built once here; the broadcast path copies them per target, while the
        // single-target path posts them as they are.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Request-Id", mrbData.getRouteID());

        // An empty forward header is left out, and the send method then logs the filter as
        // "default".
        if (!mrbData.getForwardHeader().isEmpty()) {
            headers.put("XX-Forward-Filter", mrbData.getForwardHeader());
        }

        //optional for tracker inject
        MrbTrackerContext context = mrbData.getMrbTrackerContext();
        if (context != null) {
            String solutionVersion = context.getSolutionVersion();
            if (solutionVersion != null && !solutionVersion.isEmpty()) {
                headers.put("x-solution-version", solutionVersion);
            }
            String solutionOrg = context.getSolutionOrg();
            if (solutionOrg != null && !solutionOrg.isEmpty()) {
                headers.put("x-solution-org", solutionOrg);
            }
        }

        //first reference body then json body
        String body = mrbData.toData();
        if (body.isEmpty()) {
            body = mrbData.toJson();
        }

        if (mrbData.size() > 1) {
            return sendBroadcastHttpRequest(mrbData, headers);
        }

        return sentHttpRequest(mrbData.getIrUrl(), headers, body);
    }

    //post the body to the given IR url
    public static String sentHttpRequest(String irUrl, Map<String, String> headers, String body) throws IOException {
        // Returns the response body on status 200 or 204 and null on any other status; a client
        // exception or a null response becomes an IOException, so callers can tell a rejected
        // request (null) from a failed one (exception).
        IRWebResponse rsp = null;
        String filter = headers.get("XX-Forward-Filter");
        if (filter == null || filter.isEmpty()) {
            filter = "default";
        }
        logger.info("send to IR {}, XX-Forward-Filter: {}", irUrl, filter);

        //mask msg fields before logging the body
        if (logger.isDebugEnabled()) {
            // The non-greedy pattern masks every msg value, e.g. {"msg":"abc","k":1} is logged as
            // {"msg":***,"k":1}; the work is done only when debug is enabled.
            String msgSub = body.replaceAll("\"msg\":\".*?\"", "\"msg\":***");
            String subStr = msgSub.substring(0, Math.min(msgSub.length(), LOG_MAX_LEN));
            logger.debug("send body {}", subStr);
        }

        try {
            rsp = IRWebClient.post(irUrl, headers, body);
        } catch (Exception e) {
            throw new IOException("sentHttpRequest", e);
        }

        if (rsp == null) {
            throw new IOException("rsp is null");
        }

        int status = rsp.getStatusLine().getStatusCode();
        if (200 != status && 204 != status) {
            logger.error(" IR to {}, rsp status {}, sender is OK, pls check target process' status",
                    irUrl, status);
            return null;
        }

        String rBody = rsp.getContent();

        logger.info(" IR rsp status {}", status);
        logger.debug(" IR rsp body {}", rBody);
        return rBody;
    }

    //send REQUESTBROADCAST, data's tasks is not null
    private static String sendBroadcastHttpRequest(MrbIRData data,
            final Map<String, String> headers) throws IOException {
        // One entry is added per failed target; the list is locked because pool threads add to it
        // concurrently, and only its size is read at the end.
        final List<Integer> errStatus = new ArrayList<Integer>(data.size());

        // One thread per target, so all posts can run at the same time.
        ExecutorService pool = Executors.newFixedThreadPool(data.size());

        logger.warn("sent REQUESTBROADCAST size: {}", data.size());
        boolean first = true;
        do {
            // The forward header is read from data before newOutTarget() is called, so each task
            // captures the header data holds at that point.
            final String nFH = data.getForwardHeader();
            final MrbIRData nData = first ? data : data.newOutTarget();
            // In a do-while, continue jumps to the hasNext() check, so a null target is skipped
            // without ending the loop.
            if (nData == null) {
                continue;
            }

            String sbody = nData.toData();
            if (sbody.isEmpty()) {
                sbody = nData.toJson();
            }
            final String fbody = sbody;
            first = false;

            pool.execute(new Runnable() {
                @Override
                public void run() {
                    // Each task gets its own header map so setting XX-Forward-Filter does not
                    // touch the shared headers or other tasks.
                    Map<String, String> nheaders = new HashMap<String, String>();
                    nheaders.putAll(headers);
                    nheaders.put("XX-Forward-Filter", nFH);

                    try {
                        logger.warn("sent REQUESTBROADCAST to {}", nFH);
                        // A null result means a non-2xx status; turning it into an exception puts
                        // it into the same failure count as transport errors.
                        if (null == sentHttpRequest(data.getIrUrl(), nheaders, fbody)) {
                            throw new IOException("REQUESTBROADCAST rsp status not OK");
                        }
                    } catch (Exception e) {
                        logger.error("sent REQUESTBROADCAST to {} error: {}", nFH, e);

                        synchronized (errStatus) {
                            errStatus.add(500);
                        }
                    }
                }
            });

        } while (data.hasNext());

        // shutdown lets queued tasks finish but accepts no new ones; awaitTermination then waits
        // at most tickTimeout() seconds, and tasks still running when the wait ends add nothing to
        // errStatus before the count below.
        pool.shutdown();
        try {
            pool.awaitTermination(data.tickTimeout(), TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException("REQUESTBROADCAST timeout", e);
        }

        // Failure needs every target to have failed: with 3 targets and 2 failures the method
        // still returns "".
        if (errStatus.size() == data.size()) {
            throw new IOException("REQUESTBROADCAST all target fail");
        }

        //fails only if every target failed
        return "";
    }

    //msg from mrb,
    public static String sentMrbIRData(MSGPacketExt packet, int timeoutSec)
            throws IOException {
        // The packet is wrapped with the caller's timeout before validation; invalid data is
        // rejected before any send.
        MrbIRData data = new MrbIRData(packet, timeoutSec);
        if (!data.isValid()) {
            throw new IOException("invald mrb data");
        }

        //sent data into self if process self BC
        if (data.isSelfTarget()) {
            logger.warn("sentMrbIRData: self BC msg loopback");

            // Self-targeted broadcasts go straight back into the local mrb and return "" without
            // any HTTP call.
            forwardToMrb(packet);
            return "";
        }

        String rsp = null;
        switch (data.getMsgType()) {
        case 0: //receive reqresp message from mrb, forward to IR
            rsp = sentHttpRequest(data);
            break;

        case 1: //async call, keep the data in the buffer until the result is fetched
            // The entry is stored before the send and stays even if the send throws, until a
            // type-2 query removes it or the timer evicts it.
            mrbDataMap.put(data.getMsgKey(), data);
            rsp = sentHttpRequest(data);
            break;
        default:
            throw new IOException("wrong msgtype from mrb " + data.msgTypeName());
        }
        return rsp;
    }

    //recv2send IR data, self url filter
    public static String recvMrbMessage(HttpServletRequest request) throws IOException {
        //read the whole http body
        final InputStream iStream = request.getInputStream();
        // The whole body is collected as bytes and decoded as UTF-8 only at the end, so a
        // multi-byte character split across two 1 KB reads is still decoded correctly.
        final ByteArrayOutputStream bOutStream = new ByteArrayOutputStream();
        byte[] inBuffer = new byte[1024];

        int length = -1;

        for (length = iStream.read(inBuffer); length != -1; length = iStream.read(inBuffer)) {
            bOutStream.write(inBuffer, 0, length);
        }

        inBuffer = bOutStream.toByteArray();

        // The request URI stands in as irUrl, which the handler uses only for logging and the
        // tracker context.
        return recvMrbMessage(request.getRequestURI(),
                new String(inBuffer, StandardCharsets.UTF_8));
    }

    //recv2send IR
    public static void recvMrbMessage(HttpServletRequest request,
            HttpServletResponse response) throws IOException {

        // A null result writes no body, but the status is still set to 200.
        String rsp = recvMrbMessage(request);
        if (null != rsp) {
            response.getWriter().write(rsp);
        }

        response.setStatus(HttpServletResponse.SC_OK);

    }

    //recv2send IR adapter with url
    public static String recvMrbMessage(String irUrl, String jsonData) throws IOException {
        logger.info("receive from IR to me {}", irUrl);

        // Validation happens before any branch, so malformed JSON never reaches the type switch.
        MrbIRData mrbData = new MrbIRData(jsonData);
        if (!mrbData.isValid()) {
            throw new IOException("invalid json data");
        }

        //for tracer
        MrbTrackerContext trackerCtx = mrbData.getMrbTrackerContext();
        if (trackerCtx != null) {
            trackerCtx.setTraceBusiness(irUrl);
        }

        String rsp = null;
        logger.info(" recv msgType {}", mrbData.msgTypeName());

        //different msg type different process
        switch (mrbData.getMsgType()) {
        case 0: //receive reqresp message from IR, forward to mrb
            forwardToMrb(mrbData.toMrb(), trackerCtx);
            break;

        case 1: //async call, query the result from the target and forward it to mrb
            try {
                // Switching to type 2 before sending back makes the receiving side treat it as a
                // result query, which the type-2 branch below answers from its buffer.
                mrbData.setMsgType(2);

                String resultRsp = sentHttpRequest(mrbData);
                if (null != resultRsp) {
                    // The text response is decoded back to raw mrb bytes before being pushed to
                    // mrb with the same tracker context.
                    forwardToMrb(MrbIRData.decodeMrb(resultRsp), trackerCtx);
                } else {
                    logger.error("get GET_RESULT from target fail, msgKey {}, check target",
                            mrbData.getMsgKey());
                }
            } catch (Exception e) {
                // Failures here are only logged, so the caller still gets a null response rather
                // than an exception.
                logger.error("get GET_RESULT from target fail: {}", e.getMessage());
            }
            break;

        case 2: //return the buffered async result
            // remove makes each buffered result fetchable once; a repeated query finds nothing,
            // logs an error and returns null.
            MrbIRData rspData = mrbDataMap.remove(mrbData.getMsgKey());
            if (null == rspData || null == rspData.toMrb()) {
                logger.error("send GET_RESULT fail, {} missing in my buffer",
                        mrbData.getMsgKey());
            } else {
                rsp = MrbIRData.encodeMrb(rspData.toMrb());
            }
            break;

        case 3:
            rsp = mrbData.toData();
            break;

        default:
            throw new IOException("invalid msgType");
        }

        // A null response is logged as size 0.
        int respSize = rsp == null ? 0 : rsp.length();
        logger.info(" send response to IR size {}", respSize);

        return rsp;
    }

    private static void forwardToMrb(byte[] bMessage, MrbTrackerContext trackerCtx) throws IOException {
        try {
            MSGPacketExt packet;
            // Null bytes still produce an empty packet, which is forwarded with the tracker
            // context attached.
            if (bMessage == null) {
                logger.warn("forwardToMrb：data is null");
                packet = new MSGPacketExt();
            } else {
                packet = new MSGPacketExt(bMessage);
            }
            packet.setTrackerContext(trackerCtx);

            forwardToMrb(packet);
        } catch (Exception e) {
            // Any failure, including packet parsing, is rethrown as an IOException carrying only
            // the original message text.
            throw new IOException("forwardToMrb fail: " + e.getMessage());
        }
    }

    //real recv from IR to inner data
    private static void forwardToMrb(MSGPacketExt packet) throws IOException {
        // A null packet is ignored rather than treated as an error.
        if (null == packet) {
            return;
        }

        CommHandleIR commHandle = (CommHandleIR) MsgProxy.getCommService(
                Configuration.getInstance().getDefaultProcessInfo());

        // When no comm service exists yet, getCommServiceAdapter is called to set one up and the
        // lookup is retried once; a second miss throws.
        if (null == commHandle) {
            //no comm service yet, init MsgProxy
            logger.warn("init MsgProxy");
            MsgProxy.getCommServiceAdapter(
                    Configuration.getInstance().getDefaultProcessInfo());

            commHandle = (CommHandleIR) MsgProxy.getCommService(
                    Configuration.getInstance().getDefaultProcessInfo());
            if (null == commHandle) {
                throw new IOException("forwardToMrb: getCommService fail");
            }
        }

        // Only the packet's inner byte form is handed to the comm handle.
        commHandle.sendRawRespone(packet.toByteInner());
    }

}
