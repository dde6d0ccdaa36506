/*
 * Buffers finished spans in a lock-free queue and ships them in batches to a Save backend from one
 * scheduled sender thread. saveSpan only enqueues. The sender drains up to 100 spans into a batch
 * and saves it when the batch is full or after about ten 100 ms pauses without filling.
 * Consecutive save failures are counted, and at 20 the processor shuts itself down, after which
 * new spans are dropped.
 */
package com.huawei.communicate.impl.util.mrbtalc.impl;

import com.huawei.communicate.util.mrbtalc.impl.SpanData;
import com.huawei.communicate.util.mrbtalc.save.Save;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TalcDataProcessor {

    private static final Logger logger = LoggerFactory.getLogger(TalcDataProcessor.class);

    private static final int SEND_THREAD_COUNT = 1;

    private Queue<SpanData> talcDatas = new ConcurrentLinkedQueue<>();

    private AtomicInteger errorCount = new AtomicInteger(0);

    final private Object lockObject = new Object();

    /**
     * The single sender task is started once and loops for the processor's lifetime, so one pool
     * thread is enough.
     */
    private ScheduledExecutorService talcSendService = Executors.newScheduledThreadPool(SEND_THREAD_COUNT);

    private boolean isSendThdRunning = true;

    private Save saver = null;

    public TalcDataProcessor(Save saver) {
        this.saver = saver;
        initSender();
    }

    private void initSender() {
        for (int i = 0; i < SEND_THREAD_COUNT; i++) {
            talcSendService.schedule(new TalcSend(), 0, TimeUnit.SECONDS);
        }
    }

    private void checkStop() {
        int errCnt = errorCount.get();
        // Only consecutive failures count, because any successful save resets errorCount to zero.
        if (errCnt >= 20) {
            // Shutdown runs on a separate thread because it interrupts and waits on the send pool,
            // and the caller here is the sender thread itself.
            Executors.newSingleThreadExecutor().execute(new ErrorStop());
        }
    }

    final class ErrorStop implements Runnable{
        @Override
        public void run(){
            shutdown();
        }
    }

    public void saveSpan(SpanData tData) {
        // After shutdown, new spans are dropped without notice; null spans are ignored.
        if (!isSendThdRunning) {
            return;
        }

        if (tData != null) {
            talcDatas.offer(tData);
        }
    }

    /*
    * 同步等待发送线程结束的关闭方式
    */
    public void shutdown(){
        logger.error("normalTalcSendService is stopping...");
        // Clearing the flag first stops saveSpan from accepting spans and ends the sender loop the
        // next time it checks the flag.
        isSendThdRunning = false;

        // shutdownNow interrupts the sender's pause so it can leave its loop; spans still queued
        // or held in its unsent batch are discarded rather than saved.
        talcSendService.shutdownNow();
        try{
            talcSendService.awaitTermination(10,TimeUnit.SECONDS);
        }catch (InterruptedException e){
            logger.error("normalTalcSendService catch an InterruptedException");
        }

        // 这里做最后释放
        talcDatas.clear();
    }

    final class TalcSend implements Runnable {

        final static int SIZE_OF_BATCH = 100;

        final static int TIME_OUT = 10000;

        final static int RETRY_INTERVAL = 100;

        /**
         * A HashSet holds the batch, so a span equal to one already in it is kept only once.
         */
        Set<SpanData> tmpData = new HashSet<SpanData>();

        static final int maxRetry = 10;

        @Override
        public void run() {
            int trycnt = 0;
            boolean isBatchFullFlag = false;
            while (isSendThdRunning) {
                try {
                    isBatchFullFlag = isBatchFull();
                    // Partial batches are still sent. For example, with 30 spans waiting, ten
                    // pauses without a full batch bring trycnt to 10, and the next pass saves
                    // those 30 about one second later.
                    if (isBatchFullFlag || trycnt == maxRetry) {
                        process();
                        trycnt = 0;
                    } else {
                        waitForRetry();
                        trycnt++;
                    }
                } catch (Exception e) {
                    logger.error("TalcDataProcessor catch an Exception:" + e.getClass().getName());
                }
            }
        }

        private void waitForRetry() {
            try {
                synchronized (lockObject) {
                    boolean condition = true;
                    while (condition) {
                        // A timed wait serves as a pause of RETRY_INTERVAL ms; the loop body runs
                        // exactly once.
                        lockObject.wait(RETRY_INTERVAL);
                        condition = false;
                    }
                }
            } catch (InterruptedException e) {
                logger.error("TalcDataProcessor catch InterruptedException");
            }
        }

        private boolean isBatchFull() {
            // Moves spans from the queue until it is empty or the batch reaches SIZE_OF_BATCH; any
            // leftovers stay queued for the next batch.
            while (!talcDatas.isEmpty() && tmpData.size() < SIZE_OF_BATCH) {
                SpanData sd = talcDatas.poll();
                if (sd != null)
                    tmpData.add(sd);
            }
            return tmpData.size() >= SIZE_OF_BATCH;
        }

        private void process() {
            if (!tmpData.isEmpty()) {
                // A return of 0 from the saver counts as success, and any other value is a failure
                // that may trigger shutdown. The batch is cleared either way, so spans from a
                // failed save are not retried.
                if (0 == saver.saveTalcMessage(tmpData)) {
                    errorCount.set(0);
                } else {
                    errorCount.getAndIncrement();
                    checkStop();
                }
                tmpData.clear();
            }
        }
    }

}
