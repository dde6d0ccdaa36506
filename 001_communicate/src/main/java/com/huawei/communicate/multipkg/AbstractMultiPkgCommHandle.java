package com.huawei.communicate.multipkg;

import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.info.ProcessInfo;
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
 * 
 * 多包通信抽象类。<br>
 * <br>
 * 实现了组包，接收响应线程。<br>
 * 
 */
public abstract class AbstractMultiPkgCommHandle
{

    // 保存静态日志跟踪器
    protected static final Logger logger = LoggerFactory.getLogger(AbstractMultiPkgCommHandle.class);
    
    /**
     * 一秒的毫秒值，1000
     */
    protected static final long ONE_SECOND = 1000;
    
    /**
     * 同步标示
     */
    public static final int SYNCHRONIZED = 0;
    
    /**
     * 异步标示
     */
    public static final int ASYNCHRONIZED = 1;
    
    /**
     * a reference to the CommService|对CommService的引用
     */
    protected ICommServiceAdapter commService = null;

    /**
     * a subRequest List|子请求列表
     */
    protected List<MultiPkgRequest> subReqList = null;

    /**
     * subTask number|子指令数量
     */
    protected int subReqCount = 0;

    /**
     * finishedTask number|已完成的子指令数量
     */
    private int finishedReqCount = 0;

    /**
     * messageReceived是否已通知
     */
    private boolean messageReceivedCalled = false;

    /**
     * Response cache|响应数据缓存
     */
    protected List<MultiPkgDataPacket> rsps = null;

    /**
     * Record the number of process|记录程序计数器的List
     */
    private List<Counter> counters = null;

    /**
     * the ProcessInfo of the recently received package|最近一次处理的数据包的进程信息
     */
    private ProcessInfo currProcessInfo = null;
    
    /**
     * The MSGHead of the recently received package
     * 最近一次处理的数据包的MSGHead
     */
    private MSGHead currMSGHead = null;

    /**
     * header information of package|包头
     */
    protected MSGHead msgHead = null;

    /**
     * a reference to receiver|receiver的引用
     */
    protected AbstractMultiPkgReceiver receiver = null;

    /**
     * the neID List of recently received subRequest|(记录子请求的neIDList)
     */
    private List<Integer> currOperIDList = null;

    // 当前的指令号
    private int currCmd = -1;

    /*
     * the number of package which has been received|(当前子请求已处理的包数)
     */
    private int currDealCount = -1;

    // the Strategy of waiting response|等待响应策略集
    private int waitStrategy = -1;

    // the Strategy of dealing response from multiSubRequest|处理子请求列表中响应的方式
    private int rspStrategy = -1;

    protected int sendType = SYNCHRONIZED;

    /**
     * 默认的超时时间|defaultTimeout-9s
     */
    private int timeout = 9;

    /**
     * cmdHandle
     */
    private char cmdHandle = 0x0;

    /**
     * 构造器|Constructor<br>
     * Many requests send at the same time.(多条指令多拨)<br>
     * so it is async. (因此该方式是异步的)<br>
     * 
     * @param commService a reference to the CommService|对CommService的引用
     * @param msgHead header information of package|包头
     * @param subReqList a subRequest List|子请求列表
     * @param receiver a reference to receiver|receiver的引用
     * @param waitStrategy the Strategy of waiting response|等待响应策略集
     */
    protected AbstractMultiPkgCommHandle(ICommServiceAdapter commService, MSGHead msgHead,
        List<MultiPkgRequest> subReqList, AbstractMultiPkgReceiver receiver,
        int waitStrategy)
    {
        this.commService = commService;
        this.subReqList = subReqList;
        // The count is fixed here, and every loop uses it instead of the list size. A null list
        // throws here.
        this.subReqCount = subReqList.size();
        this.receiver = receiver;

        this.rsps = new ArrayList<MultiPkgDataPacket>();

        // 从包头中获取指令号
        currCmd = msgHead.cmdCode;

        // 添加等待策略号和处理策略号
        setWaitStrategy(waitStrategy);
        setRspStrategy(rspStrategy);

        this.msgHead = msgHead;
        initCounter();
        // Links the receiver back to this handle, which calls receiver.checkDataIntegrity and
        // receiver.messageReceived later.
        receiver.commHandle = this;
    }

    /**
     * 初始化计数类
     */
    private void initCounter()
    {
        // One counter per sub request, built in the same index order as subReqList.
        this.counters = new ArrayList<Counter>(subReqCount);
        MultiPkgRequest subReq;
        Counter counter;
        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            counter = new Counter(subReq.getProcessInfo());
            this.counters.add(counter);
        }
    }

    /**
     * 异步方式调用该方法时需要要设置为异步标示
     * 
     * @param sendType
     */
    public void setSendType(int sendType)
    {
        this.sendType = sendType;
    }

    /**
     * 发送请求|Send request<br>
     * 使用默认超时值发送请求<br>
     */
    public void send()
    {
        send(timeout);
    }

    /**
     * 发送请求|Send request<br>
     * 发送所有子请求，同步等待策略下等待应答收齐或超时<br>
     * 
     * @param timeout the timeout value|超时值
     */
    public void send(int timeout)
    {
        int commTimeout = timeout;

        if (logger.isDebugEnabled())
        {
            logger.debug("AbstractMultiPkgCommHandle:"
                + "Start the comm with cmdCode->" + currCmd + ", timeout->"
                + commTimeout + ", reqCounts->" + subReqCount);
        }

        // If zero of the request in the List
        // 如果请求列表中请求数目为零
        if (subReqCount <= 0)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("AbstractMultiPkgCommHandle:"
                    + "The reqList with cmdCode->" + currCmd
                    + " is empty! Return directory!");
            }
            // An empty request list still notifies the receiver once, so callers waiting on
            // messageReceived are released. The synchronous wait is skipped.
            callMessageReceived();
            return;
        }

        // 如果设置了cmdHandle，则写入包头
        if (0x0 != getCmdHandle())
            msgHead.cmdHandle = getCmdHandle();
        
        //设置消息类型
        if(SYNCHRONIZED != sendType)
        {
            // Only a non-synchronous send type is written into the header, narrowed to a byte.
            msgHead.msgType = (byte)sendType;
        }
        
        // 开始指令通信，并做相应处理
        sendRequest(commTimeout);

        // 如果是同步且等待收齐应答，则进行同步等待
        if (SYNCHRONIZED == getWaitStrategy())
        {
            // The wait strategy is compared with the same 0/1 constants as sendType.
            syncWait(timeout);
        }
    }

    /**
     * 同步等待所有子请求完成或超时
     * 
     * @param timeout
     */
    private void syncWait(int timeout)
    {
        // Waits on the counters monitor, which callMessageReceived notifies from a pool thread.
        // The wait is in milliseconds, e.g. timeout 9 gives 9 * 1000 = 9000 ms, and a timeout of 0
        // waits with no limit. There is no loop, so the method returns after one wake-up, on
        // timeout or on interrupt, whether or not all sub requests finished.
        synchronized (counters)
        {
            // 判断是否在当前操作所在的线程中已经收完所有的应答，如果已经收完则直接返回
            if (finishedReqCount != subReqCount)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("AbstractMultiPkgCommHandle:"
                        + "This is a command! wait for the receiver!");
                }
                try
                {
                    // just wait for the counters
                    counters.wait(timeout * ONE_SECOND);
                }
                catch (InterruptedException ex)
                {
                    logger.error("AbstractMultiPkgCommHandle: wait", ex);
                }
            }
            else
            {
                logger.debug("AbstractMultiPkgCommHandle:Thie is a command!"
                    + "But the incept has finished!" + "Don't wait!");
            }
        }
    }

    /**
     * 是否还有下一个（未完成的）响应|Is there any next response<br>
     * 
     * @return 是否还有下一个（未完成的）响应
     */
    public synchronized boolean hasNextRsp()
    {
        // 如果有子请求未完成，那么可以接收下一个应答|
        // If there are subrequests unfinished，then receive the next one
        if (hasReqUnfinished())
        {
            return true;
        }

        // 如果队列中有应答缓存，那么可以从队列中取出继续接收|
        // If there has been response in buffer，then remove one

        if (! rsps.isEmpty())
        {
            return true;
        }

        return false;
    }

    /**
     * 取得NE列表|get NE list<br>
     * 
     * @return NE列表|NE list
     */
    public HashMap<Integer, List<Integer>> getNEIDListMap()
    {

        HashMap<Integer, List<Integer>> neIDListMap = new HashMap<Integer, List<Integer>>(
            subReqCount);
        MultiPkgRequest subReq;
        ProcessInfo processInfo;
        int key;
        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            if (null == subReq)
            {
                continue;
            }
            else
            {
                processInfo = subReq.getProcessInfo();
                // Packs the two 16-bit chars into one int, e.g. procID 0x0001 and procHandle
                // 0x0002 give 0x00010002 = 65538. A procID of 0x8000 or more gives a negative key.
                // Sub requests with the same pair overwrite each other, and the later entry wins.
                key = ((processInfo.getProcID().charValue() << 16) + processInfo
                    .getProcHandle().charValue());
                neIDListMap.put(key, subReq.getNEIDList());
            }
        }
        return neIDListMap;
    }

    /**
     * 取得子任务权重Map，key为子请求接收方的MSGHead
     * 
     * @return 子任务权重Map
     */
    public HashMap<MSGHead, Float> getSubTaskWeightMap()
    {

        HashMap<MSGHead, Float> weightMap = new HashMap<MSGHead, Float>(
            subReqCount);
        MSGHead msgHead;
        MultiPkgRequest subReq;
        ProcessInfo processInfo;
        float weight;
        boolean isNullNEReq = isNullNEReq();
        // Reads subReqList.get(0), so it needs at least one sub request. When the first NEIDList
        // is empty, weights are split evenly so totalNECount is never used as a zero divisor.
        int totalNECount = isNullNEReq? 0:getTotalNECount();

        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            if (null == subReq)
            {
                continue;
            }
            else
            {
                processInfo = subReq.getProcessInfo();
                msgHead = new MSGHead();
                msgHead.receiverProcID = processInfo.getProcID();
                msgHead.receiverProcHandle = processInfo.getProcHandle();
                msgHead.receiverModule = processInfo.getReserved();

                if(isNullNEReq)
                {
                    //空NEID请求则平均分配权重.避免分母为0，计算出异常权重
                    weight = 1.0f / subReqCount;
                }
                else
                {
                    //请求带NEID，则根据NE数量计算子任务权重
                    weight = ((float)subReq.getNEIDList().size()) / totalNECount;
                }
                weightMap.put(msgHead, weight);
            }
        }

        return weightMap;
    }

    /**
     * 取得当前接收到的包记录的计数|(得到子操作被处理的计数)<br>
     * 
     * @return 当前开始接收到的包记录的计数|(得到子操作被处理的计数)
     */
    public int getCurrCount()
    {
        return currDealCount;
    }

    /**
     * 取得当前包中指令号|get command number of current package<br>
     * 
     * @return command number of current package|当前包中指令号
     */
    public int getCurrCmdCode()
    {
        return currCmd;
    }

    /**
     * 取得当前包中MSGHead
     * 
     * @return 当前包中MSGHead
     */
    public MSGHead getCurrMSGHead()
    {
        return currMSGHead;
    }


    /**
     * cmdHandle
     * 
     * @return cmdHandle
     */
    public char getCmdHandle()
    {
        return cmdHandle;
    }

    /**
     * 设置cmdHandle
     * 
     * @param cmdHandle 要设置的 cmdHandle
     */
    public void setCmdHandle(char cmdHandle)
    {
        this.cmdHandle = cmdHandle;
    }

    /**
     * getCurrOpIDList
     * 
     * @return 当前处理的子请求的NeIDList
     */
    public List<Integer> getCurrOpIDList()
    {
        return currOperIDList;
    }

    /**
     * getProcessInfo
     * 
     * @return ProcessInfo
     */
    public ProcessInfo getCurrProcessInfo()
    {
        return currProcessInfo;
    }

    /**
     * 取得当前处理的进程ID
     * 
     * @return 当前处理的进程ID
     */
    public int getCurrProcID()
    {
        // Uses the same packing as getNEIDListMap, so the result can be used as a key into that
        // map. Valid only after getCurrRsp has taken a packet, because currProcessInfo is null
        // until then.
        return (currProcessInfo.getProcID().charValue() << 16)
            + currProcessInfo.getProcHandle().charValue();
    }

    /**
     * getCurrRsp
     * 
     * @param rsp
     * @return 解析结果
     */
    public int getCurrRsp(FStruct rsp)
    {
        // Call only when hasNextRsp() is true. With an empty buffer and no unfinished sub request,
        // waitForReceiveResponse returns at once and nothing will refill rsps.
        synchronized (this.rsps)
        {
            // Cache doesn't have any response
            while (rsps.isEmpty())
            {
                // rsps.wait() releases the rsps lock so that receiveRsp can add a packet and
                // notify. The while loop checks the buffer again after every wake-up.
                waitForReceiveResponse();
            }

            MultiPkgDataPacket multiPkgData = rsps.remove(0);

            if (logger.isDebugEnabled())
            {
                logger
                    .debug("AbstractMultiPkgCommHandle:Receive the dataPackage from the buffer with cmdCode->"
                        + currCmd + ", And the size of buffer is " + rsps.size());
            }

            ProcessInfo processInfo = multiPkgData.getProcessInfo();
            // count and recordCurrOperIDList set the state read by getCurrCount,
            // getCurrProcessInfo, getCurrProcID and getCurrOpIDList. These getters describe the
            // packet just removed only after this point.
            count(processInfo);
            recordCurrOperIDList(processInfo);
            
            // 返回当前应答的MSGHead
            this.currMSGHead = multiPkgData.getMSGHead();

            // 如果缓存和子请求列表中已经没有请求
            if (true == rsps.isEmpty() && ! hasReqUnfinished())
            {
                callMessageReceived();
            }
            // A nonzero result stored with the packet is returned without decoding. A failed
            // decode returns -2.
            return getASNData(multiPkgData, rsp);
        }
    }

    /**
     * 有子请求未完成时等待新的应答放入缓存
     */
    private void waitForReceiveResponse()
    {
        // 判断是否在当前操作所在的线程中已经收完所有的应答，如果已经收完则直接返回
        if (hasReqUnfinished())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("AbstractMultiPkgCommHandle:"
                    + "This is a command! wait for the rsps!");
            }

            // If it is a command that has response, wait for the response
            try
            {
                // just wait for the rsps | 用rsps 来控制线程挂起
                rsps.wait();
            }
            catch (InterruptedException ex)
            {
                logger.error("getCurrRsp", ex);
            }
        }
    }

    /**
     * 记计数<br>
     * 
     * @param processInfo processInfo
     */
    private void count(ProcessInfo processInfo)
    {
        if (null != counters)
        {

            this.currProcessInfo = processInfo;
            Counter counter;
            for (int i = 0; i < subReqCount; i++)
            {
                // Counters follow the order of subReqList. ProcessInfo.equals picks the first
                // match, and with no match currDealCount keeps its previous value.
                counter = (Counter) counters.get(i);
                if (currProcessInfo.equals(counter.getProcessInfo()))
                {
                    counter.addDealCounter();
                    // The count belongs to this sub request's process, so the first packet from a
                    // process gives 1.
                    currDealCount = counter.getDealCounter();
                    break;
                }
            }
        }
    }

    /**
     * 记录当前处理的子请求的NeIDList <br>
     * 
     * @param processInfo processInfo
     */
    private void recordCurrOperIDList(ProcessInfo processInfo)
    {
        MultiPkgRequest subReq;
        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            if (processInfo.equals(subReq.getProcessInfo()))
            {
                currOperIDList = subReq.getNEIDList();
                break;
            }
        }
    }

    /**
     * Set the Strategy|set the waitStrategy<br>
     * 
     * @param waitStrategy the Strategy of waiting response|等待响应策略集
     */
    public void setWaitStrategy(int waitStrategy)
    {
        this.waitStrategy = waitStrategy;
    }

    /**
     * Get the Strategy|get waitStrategy.<br>
     * 
     * @return waitStrategy the Strategy of waiting response|等待响应策略集
     */
    public int getWaitStrategy()
    {
        return this.waitStrategy;
    }

    /**
     * Set the Strategy|set rspStrategy<br>
     * 
     * @param rspStrategy the Strategy of waiting response|等待响应策略集
     */
    public void setRspStrategy(int rspStrategy)
    {
        this.rspStrategy = rspStrategy;
    }

    /**
     * Get the Strategy|get rspStrategy<br>
     * 
     * @return rspStrategy waiting Strategy|等待响应策略集
     */
    public int getRspStrategy()
    {
        return this.rspStrategy;
    }

    /**
     * Set timeout|设置超时值<br>
     * 
     * @param timeout the timeout vlue|超时值
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Get timeout|获取超时值<br>
     * 
     * @return the timeout vlue|超时值
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * isNullNEReq
     * 
     * @return 是否是空NEIDList
     */
    private boolean isNullNEReq()
    {
        // 判断首个子请求的NEIDList是否为空即可
        MultiPkgRequest teReq = subReqList.get(0);
        if (teReq.getNEIDList().isEmpty())
        {
            return true;
        }

        return false;
    }

    /**
     * getTotalNECount
     * 
     * @return 请求的网元总数
     */
    private int getTotalNECount()
    {
        MultiPkgRequest subReq;
        int totalNECount = 0;
        for (int i = 0; i < subReqCount; i++)
        {
            subReq = subReqList.get(i);
            if (null != subReq)
            {
                totalNECount += subReq.getNEIDList().size();
            }
        }

        return totalNECount;
    }

    /**
     * 是否还有子请求未完成<br>
     * 
     * @return 是否还有子请求未完成
     * @see AbstractMultiPkgReceiver#checkDataIntegrity()
     * @see #setRequestFinish(ProcessInfo)
     */
    private boolean hasReqUnfinished()
    {
        if (finishedReqCount < subReqCount)
        {
            return true;
        }
        return false;
    }

    /**
     * Terminate current Subrequest request according to packageHead<br>
     * (根据包头，终止该请求)<br>
     * 
     * @param processInfo processInfo
     * @see AbstractMultiPkgReceiver#checkDataIntegrity()
     * @see #hasReqUnfinished()
     */
    protected void setRequestFinish(ProcessInfo processInfo)
    {
        MultiPkgRequest subReq;
        for (int i = 0; i < subReqCount; i++)
        {
            // get the subRequest
            subReq = subReqList.get(i);
            // get Official Process
            if (processInfo.equals(subReq.getProcessInfo()))
            {
                // A sub request already finished is not counted twice. The loop moves on, so a
                // later entry with an equal ProcessInfo is finished by the next call instead.
                if (subReq.isFinish())
                {
                    // 如果该请求已经给出结果，则不再做处理
                    continue;
                }
                subReq.setFinish(true);
                finishedReqCount++;
                if (logger.isDebugEnabled())
                {
                    logger.debug("AbstractMultiPkgCommHandle:" + "TotalReq->"
                        + subReqCount + ", FinishedReq->" + finishedReqCount
                        + ", cmdCode->" + currCmd);
                }
                break;
            }
        }
    }

    /**
     * 接收响应|Receive response<br>
     * 
     * @param processInfo processInfo
     * @param data for received package|A package received
     * @param result processing result of received package|处理接收包的结果
     */
    protected void receiveRsp(ProcessInfo processInfo, MSGPacketExt data,
        int result)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("Add the package from procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode="
                + currCmd);
        }
        synchronized (this.rsps)
        {
            MultiPkgDataPacket multiPkgData = new MultiPkgDataPacket();
            multiPkgData.setProcessInfo(processInfo);
            multiPkgData.setResult(result);
            multiPkgData.setData(data);

            this.rsps.add(multiPkgData);
            // 唤醒所有有关键字rsps的等待线程
            this.rsps.notifyAll();
        }
    }

    /**
     * 接收数据|Dispose a response package from MDP<br>
     * 
     * @param processInfo processInfo
     * @param data A package data received from mdp
     * @param result A package received from mdp
     * @return 该消息是否终止
     * @see #receiveRsp(ProcessInfo, MSGPacketExt, int)
     */
    protected synchronized boolean handleToApplication(ProcessInfo processInfo,
        MSGPacketExt data, int result)
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("AbstractMultiPkgCommHandle:FROMMDP procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                + currCmd + ", result->" + result);
        }
        
        // 由于设置了一请求多应答，故应重新取命令码
        if(null != data)
        {
            // Each response may carry a different command code, so currCmd follows the latest
            // packet. The exception path passes null data and keeps the previous code.
            currCmd = data.mheader.cmdCode;
        }
        
        // The packet is buffered before the sub request is marked finished. A consumer in
        // getCurrRsp therefore never sees "no unfinished requests" while the last packet is still
        // missing from rsps.
        receiveRsp(processInfo, data, result);

        // 如果该子请求的响应处理完成，则做相应处理
        boolean hasFinishRec = true;

        try
        {
            hasFinishRec = receiver.checkDataIntegrity();
        }
        catch (Exception ex)
        {
            logger.error("invoke checkDataIntegrity() failed",ex);
            //让该消息结束
        }

        if (hasFinishRec)
        {
            logger.info("AbstractMultiPkgCommHandle:The incept from procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                + currCmd + " has finished!");

            setRequestFinish(processInfo);

            // 如果该类消息的应答全部接收完毕则通知终端
            if (! hasReqUnfinished())
            {
                callMessageReceived();
            }
            return true;
        }

        // 如果该子请求的响应尚未处理完
        if (logger.isDebugEnabled())
        {
            logger.debug("AbstractMultiPkgCommHandle:The incept from procID->"
                + (int) processInfo.getProcID().charValue() + ", procHandle->"
                + (int) processInfo.getProcHandle().charValue() + ", cmdCode->"
                + currCmd + " has not finished!");
        }
        
        return false;
    }
    
    /**
     * 通知应用程序
     * 
     */
    private void callMessageReceived()
    {
        // The flag is tested and set under the counters lock, so messageReceived is scheduled at
        // most once. This holds even though this method is reached from send, getCurrRsp and
        // handleToApplication on different threads.
        synchronized (counters)
        {
            if (messageReceivedCalled)
            {
                return;
            }
            messageReceivedCalled = true;
        }

        ThreadPool threadPool = ThreadPool.getInstance();
        
        threadPool.execute(new Runnable()
        {
            public void run()
            {
                if (logger.isDebugEnabled())
                {
                    logger
                        .debug("AbstractMultiPkgCommHandle:All the incept with cmdCode->"
                            + currCmd
                            + " has finished!Call the messageReceived()");
                }
                
                try
                {
                    // All the response has finished, notify the receiver
                    receiver.messageReceived();
                }
                catch (Exception ex)
                {
                	logger.error("invoke messageReceived() failed",ex);
                }
                
                // just notify the counters
                synchronized (counters)
                {
                    // This wake-up comes only after messageReceived has returned or thrown, so a
                    // synchronous send() returns after the receiver has been notified, unless the
                    // timeout ran out first.
                    counters.notifyAll();
                }
            }
        });
    }
    
    /**
     * 异常处理调用，将异步发出并异步处理的消息的异常情况返回应用程序。
     * 
     * @param processInfo 进程信息
     * @param reason 异常原因码
     * 
     */
    protected void exceptionHandleToApplication(final ProcessInfo processInfo, final int reason)
    {
        ThreadPool threadPool = ThreadPool.getInstance();
        
        threadPool.execute(new Runnable()
        {
            public void run()
            {
                // Goes through the normal response path with null data and the reason code as
                // result. The failure is buffered and judged by checkDataIntegrity like any other
                // packet.
                handleToApplication(processInfo, null, reason);
            }
        });
    }
    
    
    /**
     * 取出接收到的包中的ASN.1数据 <br>
     * 
     * @param dataPackage 接收到的包数据 <br>
     * @param asnData ASN数据
     * @return 处理结果码，解析失败时为-2
     */
    public static final int getASNData(MultiPkgDataPacket dataPackage,
        FStruct asnData)
    {
        if (0 != dataPackage.getResult())
        {
            return dataPackage.getResult();
        }

        boolean result = AsnCoder.deserialize(dataPackage.getData(), asnData);

        if (! result)
        {
            // The decode failure is stored in the packet, so later calls on the same packet also
            // return -2.
            dataPackage.setResult(- 2);
        }

        return dataPackage.getResult();
    }

    /**
     * 发送请求<br>
     * <br>
     * 发送请求， 供多包同步以及多包异步发送使用<br>
     *         
     * @param timeout timeout
     */
    protected abstract void sendRequest(int timeout);    

    /**
     * Holds how many packets have been consumed for one process; the field named procID holds the
     * whole ProcessInfo.
     */
    private static class Counter
    {

        private ProcessInfo procID = null;

        // 已处理计数
        private int dealCount = 0;

        // 构建对应进程的计数器
        Counter(ProcessInfo procID)
        {
            this.procID = procID;
        }

        // 增加已处理计数
        void addDealCounter()
        {
            dealCount++;
        }

        // 已处理计数
        int getDealCounter()
        {

            return dealCount;
        }

        // 取得计数对应的进程信息
        ProcessInfo getProcessInfo()
        {
            return procID;
        }
    }
}
