/*
 * Adapts an ILiteReceiver to the MSGListener interface while holding it only weakly, so a
 * registered listener does not keep the receiver alive. Incoming packets and timeouts are
 * forwarded only while get() still returns the receiver. Equality and hashing rest on the
 * receiver's hash code captured at construction, which stays fixed after the referent is cleared,
 * so the CommService can still find and remove the wrapper. When the referent is cleared and the
 * reference is enqueued, the polling task calls clean(), which unregisters it.
 */
package com.huawei.communicate.impl.util.receive;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.impl.util.ref.ICleanable;
import com.huawei.communicate.util.receive.ILiteReceiver;
import com.huawei.communicate.util.receive.IReceiverReference;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息接收者包装器类
 * 该包装器类主要作如下处理:
 * 1)实现MSGListener接口,注册给commService
 * 2)为避免应用层不及时将接收监听器即receiver删除而导致内存泄漏,
 * 便将receiver封装成弱引用WeakReference,使用接收监听者时,
 * 需再次通过get()方法从WeakReference试图获取它
 */
class WeakReceiverReference extends WeakReference<Object> implements MSGListener,
        IReceiverReference, ICleanable {

    private static Logger logger = LoggerFactory.getLogger(WeakReceiverReference.class);
    /** 通信服务接口 */
    private CommService commService;
    /** 业务号 */
    private int cmdCode;
    /** 消息接收者receiver的hashCode */
    private int iHashCode;

    /**
     * 构造方法
     * @param q 引用队列
     * @param commService 通信层服务接口对应实现
     * @param cmdCode 业务号
     * @param receiver 消息接收者
     */
    WeakReceiverReference(ReferenceQueue<?> q, CommService commService, int cmdCode, ILiteReceiver receiver) {
        // The cast lets the shared Object queue accept this reference; the JVM enqueues it there
        // after the receiver is cleared.
        super(receiver, (ReferenceQueue<? super Object>) q);
        this.commService = commService;
        this.cmdCode = cmdCode;
        //必须保存后,重写的hashCode()方法才能正常工作
        iHashCode = receiver.hashCode();
    }

    /**
     * 重写此方法与hashCode()配合,使HashMap中包含对象equal()为true时,hashCode也是相同的
     * 避免的HashMap的多删现象
     * @return boolean
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof WeakReceiverReference) {
            //被引用的接收者可能已被回收,get()会返回null,需特殊处理,否则容易引发误删除
            WeakReceiverReference that = (WeakReceiverReference) o;
            // Different captured hashes rule out equality before the referents are read; for
            // example, wrappers with hashes 7 and 9 are never equal.
            if (iHashCode != that.iHashCode) {
                return false;
            }
            Object myReceiver = this.get();
            Object thatReceiver = that.get();
            // This also makes two wrappers equal when both referents are cleared and their
            // captured hashes match, since null == null.
            if (myReceiver == thatReceiver) {
                return true;
            } else {
                if (myReceiver == null || thatReceiver == null) {
                    return false;
                }
                return myReceiver.equals(thatReceiver);
            }
        } else {
            return false;
        }
    }

    /**
     * 重写此方法与equal()配合,使HashMap中包含对象equal()为true时,hashCode也是相同的
     * 避免的HashMap的多删现象
     * @return int
     */
    @Override
    public int hashCode() {
        return iHashCode;
    }

    /**
     * 取消消息注册,通信句柄已关闭时不再注销
     */
    public void unregister() {
        boolean bClosed = true;
        // Only a CommHandle reports a closed state; a closed one is skipped, and any other
        // CommService always gets the removal call.
        if (commService instanceof CommHandle) {
            bClosed = !((CommHandle) commService).isClosed();
        }
        if (bClosed) {
            commService.removeMessageListener(cmdCode, this);
        }
    }
    
    /**
     * 接收一个data
     * @param packet MSGPacketExt
     * @return 是否处理此dataPackage,如果未处理,则通知其它接收组件
     */
    public boolean receiveMessage(MSGPacketExt packet) {
        Object reference = this.get();
        // A null packet or a collected receiver is logged and reported as handled by returning
        // true.
        if (packet == null || reference == null) {
            if (logger.isInfoEnabled()) {
                logger.info("receiveMessage(packet):Null, packet is " + packet + ", reference is " + reference);
            }
            return true;
        } else {
            if (logger.isInfoEnabled()) {
                logger.info("receiveMessage(packet):" + packet);
            }
            ILiteReceiver receiver = (ILiteReceiver) reference;
            return receiver.receiveMessage(packet);
        }
    }

    /**
     * 业务请求超时处理
     * @param cmdCode 业务请求号
     * @param cmdHandle 交易码(每次业务请求唯一的标识)
     */
    public void timeout(int cmdCode, Character cmdHandle) {
        Object reference = this.get();
        // A timeout for a collected receiver is dropped silently.
        if (reference != null) {
            ILiteReceiver receiver = (ILiteReceiver) reference;
            receiver.timeout(cmdCode, cmdHandle);
        }
    }
    
    /**
     * 解注册
     */
    public void clean() {
        unregister();
    }
}
