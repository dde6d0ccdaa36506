/*
 * A TimerTask that calls handshake on its CommHandle each time the timer runs it.
 */
package com.huawei.communicate.core;

import java.util.TimerTask;

final class HandShakeTask extends TimerTask {
    CommHandle comm = null;

    HandShakeTask(CommHandle nc) {
        comm = nc;
    }

    public void run() {
        comm.handshake();
    }
}
