package com.huawei.communicate.util.ref;

/**
 * 
 * Interface for cleared class
 * 
 * 
 */
public interface ICleanable
{
    /**
     * Cleared class method
     */
    void clean();

}
