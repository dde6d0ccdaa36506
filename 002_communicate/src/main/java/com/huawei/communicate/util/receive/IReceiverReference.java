package com.huawei.communicate.util.receive;

/**
 * 
 * Weak reference of a receiver to return receiver and provide unregister method
 * 
 * 
 */
public interface IReceiverReference
{
    /**
     * Unregister
     */
    void unregister();
}
