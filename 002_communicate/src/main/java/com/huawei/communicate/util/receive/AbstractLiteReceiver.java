/*
 * Queues incoming message packets and processes them one at a time on a shared thread pool.
 * receiveMessage drops packets whose header error code is 3 or 4 and adds the rest to a locked
 * cache. A single dispatcher task drains the cache in arrival order and calls the subclass's
 * processMessage for each packet. For final packets, the dispatcher may then end the tracker
 * context with the outcome.
 */
package com.huawei.communicate.util.receive;

import com.huawei.communicate.core.CommUtil;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.util.CommonUtil;
import com.huawei.communicate.util.threadpool.ThreadPool;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物联网消息统一监听器
 *
 */
public abstract class AbstractLiteReceiver implements ILiteReceiver {
  private static Logger logger = LoggerFactory.getLogger(AbstractLiteReceiver.class);

  private static final int DISCARD_EVENT_RESULT_CODE = 500;

  private List<MSGPacketExt> cache = new LinkedList<MSGPacketExt>();

  private Runnable dispatcher = new Runnable() {
    @Override
    public void run() {
      dispatchPackets();
    }
  };

  /**
   * True while a dispatcher task is queued or running, and changed only under the cache lock, so
   * at most one task drains the cache at a time.
   */
  private volatile boolean dispatching;

  private void processInThreadPool(MSGPacketExt packet){
    synchronized (cache) {
      if (isDiscardPacket(packet)) {
        packet.endTrackerContext(false, DISCARD_EVENT_RESULT_CODE);
        logger.warn("Discard event message packet: {}", packet);
      } else {
        cache.add(packet);
      }

      // A running dispatcher takes this packet before it next finds the cache empty, so a new task
      // is started only when none is active.
      if (! dispatching) {
        dispatching = true;
        ThreadPool.getInstance().execute(dispatcher);
      }
    }
  }

  private void dispatchPackets(){
    boolean notFinish = true;
    MSGPacketExt packet = null;
    try {
      while (true) {

        if (cache instanceof LinkedList) {
          synchronized (cache) {
            packet = ((LinkedList<MSGPacketExt>)cache).removeFirst();
          }
        }

        int resultCode = 200;
        boolean result = true;
        try {
          this.processMessage(packet);
        } catch (Exception ex) {
          result = false;
          resultCode = 500;
          logger.error("error occured when processMessage", ex);
        } finally {
          // Tracking ends here only for a final packet handled synchronously with no response;
          // otherwise this method leaves the context open.
          if (CommonUtil.isMRBTalcEnableTracker() && isFinish(packet) && isSyncProcess() && ! hasResponse()) {
            logger.info("end SS tracker");
            packet.endTrackerContext(result, resultCode);
          }
        }

        // Checking for an empty cache and clearing the flag under one lock means a packet added at
        // the same moment is either taken by this loop or starts a new dispatcher.
        synchronized (cache) {
          if (cache.isEmpty()) {
            notFinish = false;
            dispatching = false;
            break;
          }
        }
      }
    } finally {
      // notFinish is still true here only when the loop was left by an exception; clearing the
      // flag lets the next packet start a new dispatcher.
      if (notFinish) {
        synchronized (cache) {
          dispatching = false;
        }
      }
    }
  }

  protected abstract void processMessage(MSGPacketExt packet);

  public boolean isSyncProcess() {
    return true;
  }

  public boolean hasResponse() {
    return false;
  }

  @Override
  public final boolean receiveMessage(MSGPacketExt packet) {
    if (packet != null) {
      if (logger.isDebugEnabled()) {
        MSGHead h = packet.mheader;
        String debugMsg = "cmdCode = " + h.cmdCode + " senderProcID = " + (int) h.senderProcID
          + " senderProcHandle = " + (int) h.senderProcHandle;
        logger.debug("receiveMessage(packet)", debugMsg);
      }
      boolean validPacket = isValidPacket(packet);
      if (validPacket) {
        processInThreadPool(packet);
        // The caller gets the isFinish result for a valid packet, false for an invalid one, and
        // true for null.
        return isFinish(packet);
      }
      return false;
    }
    if (logger.isInfoEnabled()) {
      logger.info("receiveMessage(packet)", "Null, packet is null");
    }
    return true;
  }

  private static boolean isValidPacket(MSGPacketExt packet) {
    char errorCode = packet.mheader.errCode;
    if (errorCode == 3 || errorCode == 4) {
      if (logger.isInfoEnabled()) {
        logger.info("isValidPacket(packet)", "Invalid msg with errCode " + (int) errorCode);
      }
      return false;
    }
    return true;
  }

  protected boolean isDispatchInvalidPacket() {
    return false;
  }

  protected boolean isFinish(MSGPacketExt packet){
    return CommUtil.isLastPacket(packet);
  }

  @Override
  public void timeout(int cmdCode, Character cmdHandle) {
  }

  protected boolean isDiscardPacket(MSGPacketExt packet) {
    return false;
  }
}
