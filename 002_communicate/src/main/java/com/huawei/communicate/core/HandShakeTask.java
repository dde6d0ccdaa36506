/*
 * Timer task that, on each run, asks its CommHandle to handshake, doing nothing when the handle is
 * null.
 */
package com.huawei.communicate.core;

import java.util.TimerTask;

/**
 * 用于定时进行通信连接校验的任务
 * 
 */
final class HandShakeTask extends TimerTask {
	
    CommHandle comm = null;
	
    HandShakeTask(CommHandle comm){
       this.comm = comm;
    }

    @Override
    public void run() {
        if(null!=comm) {
            comm.handshake();
        }
    }
}
