package com.huawei.communicate.core;

/**
 * Generates a CmdHandle in a running process for message header. 
 * Ranges from 0x0015 to 0xFFFA.
 */
public final class CmdHandleGenerator
{  
    /**
     * Minimum cmdHandle value for the generator.
     */
    static final char MIN_CMDHANDLE = 0x15;
    /**
     * Maximum cmdHandle value for the generator.
     */    
    static final char MAX_CMDHANDLE = 0xfffa;  
    
    /**
     * CmdHandle for current running process.
     */
    private static char cmdHandle = MIN_CMDHANDLE;    
    
    private CmdHandleGenerator()
    {
    }
    
    /**
     * Thread-safe and generate a CmdHandle. It won't increase value over MAX_CMDHANDLE.
     * @return char
     * 
     * @see #MAX_CMDHANDLE
     */
    public static synchronized char generate()
    {
        // Range check
        if (MAX_CMDHANDLE == cmdHandle)
        {
            reset();
        }
        else
        {
            ++cmdHandle;
        }
        
        return cmdHandle;       
    }
    
    /**
     * Gets current value of CmdHandle without increment.
     * @return char
     */
    public static char getCurrent()
    {
        return cmdHandle;
    }
    
    /**
     * Generate a CmdHandle for MSGHead.
     * @param mHeader {@link MSGHead}
     * 
     * @see #generate()
     */
    static void generateForMSGHead(MSGHead mHeader)
    {
        // assign cmdHandle to MSGPacket header
        mHeader.senderCmdHandle = generate();
    }
    
    /**
     * Set current CmdHandle to the MIN_CMDHANDLE.
     */
    static void reset()
    {
        cmdHandle = MIN_CMDHANDLE;
    }    
}
