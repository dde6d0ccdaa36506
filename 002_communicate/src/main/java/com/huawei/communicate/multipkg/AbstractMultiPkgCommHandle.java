/*
 * Runs one request that is split into sub-requests. A subclass sends them through sendRequest.
 * Replies come in through handleToApplication, or through exceptionHandleToApplication on a pool
 * thread. Each reply is queued by receiveRsp, the receiver is asked whether the data is complete,
 * and the matching sub-request is marked finished. Callers take replies one by one through
 * getCurrRsp. Two monitors are shared: rsps guards the reply queue and wakes readers, and counters
 * guards the one-time completion notice and wakes a synchronous sender. When every sub-request has
 * finished, or when there are none, callMessageReceived runs receiver.messageReceived exactly once
 * on the thread pool.
 */
package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.impl.multipkg.MultiPkgDataPacket;
import com.huawei.communicate.proxy.ICommServiceAdapter;
import com.huawei.communicate.util.asn.AsnCoder;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.commustru.fstru.FStruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 通信句柄基类,主要实现的功能有状态子请求发送
 * 子请求应答分析和汇总结果给应用程序
 */
public abstract class AbstractMultiPkgCommHandle {
    /**
     * Turns the timeout, which is counted in seconds, into the milliseconds that Object.wait
     * expects.
     */
    protected static final long ONE_SECOND = 1000;
    protected static final Logger logger = LoggerFactory.getLogger(AbstractMultiPkgCommHandle.class);
    /**
     * These two values are used both as a wait strategy and as a send type.
     */
    public static final int SYNCHRONIZED = 0;
    public static final int ASYNCHRONIZED = 1;
    /** ICommServiceAdapter接口 */
    protected ICommServiceAdapter commService = null;
    /** 子请求列表 */
    protected List<MultiPkgRequest> subReqList = null;
    /** 子请求个数 */
    protected int subReqCount = 0;
    /** 已完成的子请求个数 */
    protected int finishedReqCount = 0;
    /** 子请求返回结果列表 */
    protected List<MultiPkgDataPacket> rsps = null;
    /** 完成情况的计数器 */
    private List<Counter> counters = null;
    /** messageReceived是否已通知 */
    private boolean messageReceivedCalled = false;
    /** 当前已处理完成(可能没有完成)的子请求的请求处 */
    private ProcessInfo currProcessInfo = null;
    /** 当前子请求的结果MSGHead */
    protected MSGHead currMSGHead = null;
    /**
     * Request header that send may change: it overwrites cmdHandle when one is set, and msgType
     * when the send type is not SYNCHRONIZED.
     */
    protected MSGHead msgHead = null;
    /** MultiPkgReceiver */
    protected AbstractMultiPkgReceiver receiver = null;
    /** 当前已处理完成的若请求结果的网元集合 */
    private List<Integer> currOperIDList = null;
    /** 通信的业务码 */
    private int currCmd = -1;
    /** 当前状态子请求的个数 */
    private int currDealCount = -1;
    /**
     * SYNCHRONIZED makes send block in syncWait; any other value makes send return right after
     * sendRequest.
     */
    private int waitStrategy = -1;
    /**
     * Only stored and returned here; no logic in this class reads it.
     */
    private int rspStrategy = -1;
    /**
     * Any value other than SYNCHRONIZED is copied into msgHead.msgType as a byte before sending.
     */
    protected int sendType = SYNCHRONIZED;
    /**
     * Timeout in seconds. send() uses it, and waitForReceiveResponse always waits for this value
     * rather than the timeout passed to send.
     */
    private int timeout = 9;
    /**
     * Zero means msgHead.cmdHandle is left as it came in.
     */
    private char cmdHandle = 0;
    
    /**
     * 除了创建句柄对象,还初始化了它其它属性
     * @param commService ICommServiceAdapter
     * @param msgHead MSGHead
     * @param subReqList 子请求列表
     * @param receiver MultiPkgReceiver
     * @param waitStrategy 请求状态子请求应答的等待方式,同步和异步
     */
    protected AbstractMultiPkgCommHandle(ICommServiceAdapter commService, MSGHead msgHead,
                                         List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver, int waitStrategy) {
        this.commService = commService;
        this.subReqList = subReqList;
        // A null list counts as no sub-requests, so send will notify the receiver at once without
        // sending anything.
        if (subReqList == null) {
            this.subReqCount = 0;
        } else {
            this.subReqCount = subReqList.size();
        }
        this.receiver = receiver;
        this.rsps = new ArrayList<MultiPkgDataPacket>();
        // msgHead is dereferenced here, so a null header fails construction.
        this.currCmd = msgHead.cmdCode;
        setWaitStrategy(waitStrategy);
        // The argument is the field itself, which is still -1, so rspStrategy stays -1 until
        // setRspStrategy is called.
        setRspStrategy(rspStrategy);
        this.msgHead = msgHead;
        // Needs subReqList and subReqCount to be set first, because it builds one Counter per
        // sub-request from them.
        initCounter();
        // Links the receiver back to this handle, so receiver must not be null.
        receiver.commHandle = this;
    }

    private void initCounter() {
        // Counters are added in list order, so counters index i pairs with subReqList index i.
        this.counters = new ArrayList<Counter>(subReqCount);
        MultiPkgRequest subReq;
        ProcessInfo procID;
        Counter counter;
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            procID = subReq.getProcessInfo();
            counter = new Counter(procID);
            counters.add(counter);
        }
    }

    /**
     * 使用默认超时时间发送请求
     */
    public void send() {
        send(timeout);
    }

    /**
     * 状态子请求发送,如果等待方式是同步则进行等待
     * 如果请求为空,直接通知接收者
     * 请求发送支持同步和异步发送
     * @param timeout int
     */
    public void send(int timeout) {
        if (logger.isDebugEnabled()) {
            logger.debug("AbstractMultiPkgCommHandle:Start the comm with cmdCode->"
                    + this.currCmd + ", timeout->" + timeout + ", reqCounts->" + subReqCount);
        }
        // With no sub-requests, nothing is sent and no synchronous wait happens; the receiver is
        // still told that everything has finished.
        if (subReqCount <= 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("AbstractMultiPkgCommHandle:The reqList with cmdCode->" + this.currCmd
                        + " is empty! Return directory!");
            }
            callMessageReceived();
            return;
        }
        if (0 != getCmdHandle()) {
            msgHead.cmdHandle = getCmdHandle();
        }
        
        if (SYNCHRONIZED != this.sendType) {
            msgHead.msgType = (byte) this.sendType;
        }
        // 发送请求
        sendRequest(timeout);
        
        // 如果是同步等待方式，则等待
        if (SYNCHRONIZED == getWaitStrategy()) {
            // Blocks for at most timeout seconds. It returns sooner when the pool task started by
            // callMessageReceived calls counters.notifyAll.
            syncWait(timeout);
        }
    }

    /**
     * 同步接收
     * @param timeout timeout
     */
    private void syncWait(int timeout) {
        synchronized (counters) {
            // If every sub-request is already finished, it skips the wait, which would otherwise
            // run until the timeout because the notify may already have happened.
            if (finishedReqCount != subReqCount) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AbstractMultiPkgCommHandle:This is a command! wait for the receiver!");
                }
                try {
                    // This is a single wait, not a loop, so an interrupt ends it early and the
                    // interrupt is only logged.
                    counters.wait(timeout * ONE_SECOND);
                } catch (InterruptedException ex) {
                    logger.error("AbstractMultiPkgCommHandle: wait", ex);
                }
            } else {
                logger.debug("AbstractMultiPkgCommHandle"
                        + ":Thie is a command!But the incept has finished!Don't wait!");
            }
        }
    }

    /**
     * 判断是否有剩余的应答信息
     * @return boolean
     */
    public boolean hasNextRsp() {
        //只要还有未完成的子请求,就认为有返回应答
        if (hasReqUnfinished()) {
            return true;
        }
        // Reads the queue under the same lock that receiveRsp uses when adding to it.
        synchronized (rsps) {
            //有已到未返回的应答信息
            if (!rsps.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获得网元ID列表的map
     * @return HashMap<Integer,List<Integer>> Integer为ProcessInfo->int
     */
    public HashMap<Integer, List<Integer>> getNEIDListMap() {
        HashMap<Integer, List<Integer>> neIDListMap = new HashMap<Integer, List<Integer>>(subReqCount);
        MultiPkgRequest subReq;
        ProcessInfo processInfo;
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            if (null != subReq) {
                processInfo = subReq.getProcessInfo();
                // Puts procID in the upper bits and procHandle in the lower 16 bits; for example
                // procID 3 with procHandle 5 gives (3<<16)+5 = 196613.
                int key = (processInfo.getProcID() << 16) + processInfo.getProcHandle();
                neIDListMap.put(key, subReq.getNEIDList());
            }
        }
        return neIDListMap;
    }

    /**
     * 获得加权平均后的子任务权值,只支持网元级别的
     * @return HashMap<MSGHead,Float>
     */
    public HashMap<MSGHead, Float> getSubTaskWeightMap() {
        HashMap<MSGHead, Float> weightMap = new HashMap<MSGHead, Float>(subReqCount);
        MultiPkgRequest subReq;
        ProcessInfo processInfo;
        // Reads only the first sub-request, so the list needs at least one entry here.
        boolean isNullNEReq = isNullNEReq();
        int totalNECount = isNullNEReq ? 0 : getTotalNECount();
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            if (null != subReq) {
                processInfo = subReq.getProcessInfo();
                // Each key is a fresh MSGHead that carries only the receiver fields taken from the
                // sub-request's ProcessInfo.
                MSGHead msgHead = new MSGHead();
                msgHead.receiverProcID = processInfo.getProcID();
                msgHead.receiverProcHandle = processInfo.getProcHandle();
                msgHead.receiverModule = processInfo.getReserved();
                float weight;
                if (isNullNEReq) { //子请求没有指定网元,按子请求个数平分
                    // Splits the weight evenly; for example, 4 sub-requests get 0.25 each.
                    weight = 1F / subReqCount;
                } else {
                    // Weight follows each sub-request's share of network elements; for example,
                    // lists of 2 and 6 IDs give 2/8 = 0.25 and 6/8 = 0.75.
                    weight = (float) subReq.getNEIDList().size() / totalNECount;
                }
                weightMap.put(msgHead, weight);
            }
        }
        return weightMap;
    }
    
    /**
     * 获得当前已完成的网元个数
     * @return int
     */
    public int getCurrCount() {
        // Stays -1 until getCurrRsp takes the first reply. After that, it is how many replies have
        // been taken so far from the same process as the latest one.
        return this.currDealCount;
    }
    
    /**
     * 获得应答的cmdCode
     * @return int
     */
    public int getCurrCmdCode() {
        return this.currCmd;
    }
    
    /**
     * 返回当前子请求的结果MSGHead
     * @return MSGHead
     */
    public MSGHead getCurrMSGHead() {
        synchronized (this.rsps) {
            return this.currMSGHead;
        }
    }
    
    /**
     * 获得当前的子请求的操作ID
     * @return List
     */
    public List<Integer> getCurrOpIDList() {
        return this.currOperIDList;
    }
    
    /**
     * 返回一个联合的ProcID,这个ProcID是由ProcID和ProcHandle组成
     * @return int
     */
    public int getCurrProcID() {
        // Uses the same packing as the keys of getNEIDListMap. currProcessInfo is null until
        // getCurrRsp has taken a reply.
        return (this.currProcessInfo.getProcID() << 16) + this.currProcessInfo.getProcHandle();
    }
    
    /**
     * 获得已返回的结果码
     * 如果当前没有返回的子结果,则进行等待,
     * 取出一个子结果后将其数据解码到rsp中,返回结果码
     * @param rsp 接收解码数据的结构体
     * @return int
     */
    public int getCurrRsp(FStruct rsp) {

        MultiPkgDataPacket multiPkgData;
        ProcessInfo processInfo;
        synchronized (this.rsps) {
            //已完成的结果为空,将等待最新的子请求到来
            while (this.rsps.isEmpty() && hasReqUnfinished()) {
                waitForReceiveResponse();
            }
            // Reached with an empty queue only when every sub-request has finished and all replies
            // have been taken.
            if (this.rsps.isEmpty()) {
                throw new IllegalStateException("AbstractMultiPkgCommHandle:No response available with cmdCode->"
                        + this.currCmd);
            }
            //移除当前已到达的子请求,返回,同时记录下请求处
            multiPkgData = (MultiPkgDataPacket) this.rsps.remove(0);
            if (logger.isDebugEnabled()) {
                logger.debug("AbstractMultiPkgCommHandle:Receive the dataPackage from the buffer with cmdCode->"
                        + this.currCmd + ", And the size of buffer is " + this.rsps.size());
            }
            processInfo = multiPkgData.getProcessInfo();
            //记录下满足当前相同请求类型的请求数
            count(processInfo);
            //记录当前子请求的操作网元ID
            recordCurrOperIDList(processInfo);
            //记录当前子请求应答MSGHead
            currMSGHead = multiPkgData.getMSGHead();
            //判断是否汇总完毕
            if (this.rsps.isEmpty() && !hasReqUnfinished()) {
                callMessageReceived();
            }
            //解析数据包
            return getASNData(multiPkgData, rsp);
        }
    }

    /**
     * 等待直到收到子请求的应答消息
     */
    private void waitForReceiveResponse() {
        // 请求未完成时才等待
        if (hasReqUnfinished()) {
            if (logger.isDebugEnabled()) {
                logger.debug("AbstractMultiPkgCommHandle:This is a command! wait for the rsps!");
            }
            try {
                // Called while rsps is held; wait releases that lock so receiveRsp can add a reply
                // and call notifyAll.
                this.rsps.wait(timeout * ONE_SECOND);
            } catch (InterruptedException ex) {
                logger.error("getCurrRsp", ex);
            }
        }
    }

    /**
     * 计算已返回且请求处相同的子请求
     * @param processInfo ProcessInfo
     */
    private void count(ProcessInfo processInfo) {
        if (null == counters) {
            return;
        }
        // Recorded before the search, so currProcessInfo updates even if no counter matches.
        currProcessInfo = processInfo;
        ProcessInfo pInfo;
        Counter counter;
        for (int i = 0; i < subReqCount; i++) {
            counter = (Counter) counters.get(i);
            pInfo = currProcessInfo;
            // The first counter whose ProcessInfo equals the reply's takes the hit; for example,
            // three replies from one process make currDealCount 1, then 2, then 3.
            if (pInfo.equals(counter.getProcessInfo())) {
                counter.addDealCounter();
                currDealCount = counter.getDealCounter();
                return;
            }
        }
    }

    /**
     * 记录当前子请求应答对应的网元ID列表
     * @param processInfo ProcessInfo
     */
    private void recordCurrOperIDList(ProcessInfo processInfo) {
        MultiPkgRequest subReq;
        ProcessInfo pInfo;
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            pInfo = processInfo;
            // Takes the network-element list of the first matching sub-request; if none matches,
            // currOperIDList keeps its earlier value.
            if (pInfo.equals(subReq.getProcessInfo())) {
                currOperIDList = subReq.getNEIDList();
                break;
            }
        }
    }
    
    /**
     * 判断子请求是否没有指定网元ID,只检查第一个子请求,
     * 它没有指定网元ID就认为所有的子请求都没有指定网元
     * @return boolean
     */
    private boolean isNullNEReq() {
        MultiPkgRequest teReq = (MultiPkgRequest) subReqList.get(0);
        if (teReq.getNEIDList().isEmpty()) { //子请求没有指定网元
            return true;
        }
        return false;
    }

    /**
     * 获得请求要操作的网元总个数
     * @return int
     */
    private int getTotalNECount() {
        int totalNECount = 0;
        MultiPkgRequest subReq;
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            if (null != subReq) {
                // Counts every ID in every non-null sub-request, so the same network element
                // listed under two sub-requests counts twice.
                totalNECount += subReq.getNEIDList().size();
            }
        }
        return totalNECount;
    }
    
    /**
     * 判断请求是否还有未完成的子请求
     * @return boolean
     */
    public boolean hasReqUnfinished() {
        //只有所有的子请求均返回,才完成了所有的子请求
        if (finishedReqCount < subReqCount) {
            return true;
        }
        return false;
    }

    /**
     * 通信过程中记录请求已完成的子请求列表
     * @param processInfo ProcessInfo
     */
    protected void setRequestFinish(ProcessInfo processInfo) {
        MultiPkgRequest subReq;
        ProcessInfo pInfo;
        for (int i = 0; i < subReqCount; i++) {
            subReq = (MultiPkgRequest) subReqList.get(i);
            pInfo = processInfo;
            //找到接收到正确的子请求,并纪录
            if (pInfo.equals(subReq.getProcessInfo()) && !subReq.isFinish()) {
                subReq.setFinish(true);
                finishedReqCount++;
                if (logger.isDebugEnabled()) {
                    logger.debug("AbstractMultiPkgCommHandle:TotalReq->" + subReqCount
                            + ", FinishedReq->" + finishedReqCount + ", cmdCode->" + this.currCmd);
                }
                break;
            }
        }
    }

    /**
     * 将接收到的数据暂时保存待返回给用户,并通知等待的用户
     * @param processInfo ProcessInfo
     * @param data MSGPacketExt
     * @param result 结果码
     */
    protected void receiveRsp(ProcessInfo processInfo, MSGPacketExt data, int result) {
        if (logger.isDebugEnabled()) {
            logger.debug("Add the package from procID->" + (int) processInfo.getProcID()
                    + ", procHandle->" + (int) processInfo.getProcHandle() + ", cmdCode=" + this.currCmd);
        }
        // Adds the reply and notifies under the same lock that getCurrRsp waits on.
        synchronized (this.rsps) {
            MultiPkgDataPacket multiPkgData = new MultiPkgDataPacket();
            multiPkgData.setProcessInfo(processInfo);
            multiPkgData.setResult(result);
            // The packet is queued even when data is null, so a failed sub-request still reaches
            // getCurrRsp with its reason code as the result.
            multiPkgData.setData(data);
            
            this.rsps.add(multiPkgData);
            this.rsps.notifyAll();
        }
    }

    /** 
     * 处理业务层的方法
     * 所有子请求都完成后才通知接收者
     * @param processInfo ProcessInfo 子请求的请求处,用于区别子请求
     * @param data MSGPacketExt
     * @param result 结果码
     * @return boolean
     */
    protected synchronized boolean handleToApplication(ProcessInfo processInfo,
                                                       MSGPacketExt data, int result) {
        // The method is synchronized on the handle, so replies from different threads update
        // currCmd and finishedReqCount one at a time.
        if (logger.isDebugEnabled()) {
            logger.debug("AbstractMultiPkgCommHandle:FROMMDP procID->" + (int) processInfo.getProcID()
                    + ", procHandle->" + (int) processInfo.getProcHandle() + ", cmdCode->"
                    + this.currCmd + ", result->" + result);
        }
        // A reply's cmdCode replaces currCmd; a null packet from exceptionHandleToApplication
        // leaves it unchanged.
        if (null != data) {
            this.currCmd = data.mheader.cmdCode;
        }
        receiveRsp(processInfo, data, result);
        //检查失败时按已完成处理
        boolean hasFinishRec = true; //真为已完成,假为未完成
        try {
            hasFinishRec = this.receiver.checkDataIntegrity();
        } catch (Exception ex) {
            logger.error("invoke checkDataIntegrity() failed", ex);
        }
        //已完成
        if (hasFinishRec) {
            logger.info("AbstractMultiPkgCommHandle:The incept from procID->"
                    + (int) processInfo.getProcID() + ", procHandle->"
                    + (int) processInfo.getProcHandle() + ", cmdCode->"
                    + this.currCmd + " has finished!");
            //记录下完成的子请求
            setRequestFinish(processInfo);
            // This notice does not wait for the queue to drain, so the receiver can be told before
            // the caller has read every reply.
            if (!hasReqUnfinished()) {
                callMessageReceived();
            }
            return true;
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("AbstractMultiPkgCommHandle:The incept from procID->"
                        + (int) processInfo.getProcID() + ", procHandle->"
                        + (int) processInfo.getProcHandle() + ", cmdCode->" + this.currCmd
                        + " has not finished!");
            }
            return false;
        }
    }
    
    /**
     * 在线程池中异步通知接收者所有应答已收到
     */
    public void callMessageReceived() {
        // The flag is tested and set under the counters lock, so only the first caller goes on to
        // submit the task.
        synchronized (counters) {
            if (messageReceivedCalled) {
                return;
            }
            messageReceivedCalled = true;
        }
        ThreadPool threadPool = ThreadPool.getInstance();
        //提交一个Runnable
        threadPool.execute(new Runnable() {
            /**
             * 覆写下面:实际工作
             */
            public void run() {
                if (logger.isDebugEnabled()) {
                    logger.debug("AbstractMultiPkgCommHandle:All the incept with cmdCode->" + currCmd
                            + " has finished!Call the messageReceived()");
                }
                try {
                    // Exceptions are caught so that notifyAll below still runs and releases a
                    // sender blocked in syncWait.
                    receiver.messageReceived();
                } catch (Exception ex) {
                    logger.error("invoke messageReceived() failed", ex);
                }
                synchronized (counters) {
                    // Wakes a thread blocked in syncWait.
                    counters.notifyAll();
                }
            }
        });
    }

    /**
     * 在线程池中异步处理子请求异常
     * @param processInfo ProcessInfo
     * @param reason 异常原因
     */
    protected void exceptionHandleToApplication(final ProcessInfo processInfo, final int reason) {
        //获得线程池
        ThreadPool threadPool = ThreadPool.getInstance();
        //提交一个Runnable
        threadPool.execute(new Runnable() {
            /**
             * 覆写下面:实际工作
             */
            public void run() {
                // Passes a null packet with the reason as the result code; getCurrRsp later
                // returns that code if it is not zero.
                handleToApplication(processInfo, null, reason);
            }
        });
    }
    
    /**
     * 将数据包中的数据解码到ASN1结构体中
     * @param dataPackage DataPackage
     * @param asnData FStruct
     * @return int
     */
    public static final int getASNData(MultiPkgDataPacket dataPackage, FStruct asnData) {
        //执行结果不为零,直接进行返回
        if (0 != dataPackage.getResult()) {
            // A non-zero result is returned without any decoding.
            return dataPackage.getResult();
        }
        boolean result = AsnCoder.deserialize(dataPackage.getData(), asnData);
        //如果解码失败,返回错误原因
        if (!result) {
            // -2 marks a failed decode; the code is stored in the packet and returned.
            dataPackage.setResult(-2);
        }
        return dataPackage.getResult();
    }

    /**
     * 发送子请求
     */
    protected abstract void sendRequest(int timeout);

    /**
     * 请求计数器类
     */
    private static class Counter {
        /**
         * Per-process tally: dealCount grows by one for each reply that getCurrRsp takes whose
         * ProcessInfo matches procID.
         */
        private ProcessInfo procID = null;
        private int dealCount = 0;

        Counter(ProcessInfo procID) {
            this.procID = procID;
        }
        
        void addDealCounter() {
            this.dealCount++;
        }
        
        int getDealCounter() {
            return this.dealCount;
        }
        
        ProcessInfo getProcessInfo() {
            return this.procID;
        }
    }
    
    /**
     * 返回当前子请求的请求处
     * @return ProcessInfo
     */
    public ProcessInfo getCurrProcessInfo() {
        return currProcessInfo;
    }
    
    public int getWaitStrategy() {
        return waitStrategy;
    }
    
    public void setWaitStrategy(int waitStrategy) {
        this.waitStrategy = waitStrategy;
    }
    
    public int getRspStrategy() {
        return rspStrategy;
    }
    
    public void setRspStrategy(int rspStrategy) {
        this.rspStrategy = rspStrategy;
    }
    
    public void setSendType(int sendType) {
        this.sendType = sendType;
    }
    
    public int getTimeout() {
        return timeout;
    }
    
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public char getCmdHandle() {
        return cmdHandle;
    }
    
    public void setCmdHandle(char cmdHandle) {
        this.cmdHandle = cmdHandle;
    }
}
