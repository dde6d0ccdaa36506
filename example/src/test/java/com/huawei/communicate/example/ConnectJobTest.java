/*
 * Writes a properties file with ProcID 1101, ProcHandle 0 and the router's address, loads it as
 * the default process and connects. The test then checks three values against the router's
 * registration answer: the handle, the desktop ID and the maximum message length. It also checks
 * that the router logged the registration with the handle it assigned.
 */
package com.huawei.communicate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.communicate.core.CommHandle;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.nms.stub.MdpRouter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Configure a process from a properties file and connect it to the MDP. */
class ConnectJobTest extends StandInJob {

    @Test
    void registersAndTakesHandleDeskIdAndMaxLengthFromTheAnswer(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("process.properties");
        // ProcHandle 0 is sent, so a nonzero handle afterwards can only come from the registration
        // answer.
        Files.writeString(file, "ProcID=1101\nProcHandle=0\nMDPIP=127.0.0.1\nMDPPort=" + stub.mdpPort() + "\n");
        Configuration.getInstance().configure(file.toString(), true);
        ProcessInfo info = ConnectManager.getDefaultProcessInfo();

        CommHandle comm = connect(info);

        assertEquals(1101, comm.getProcID());
        assertNotEquals(0, comm.getProcHandle());
        assertEquals(MdpRouter.DEFAULT_DESK_ID, comm.getDesktopID());
        assertEquals(MdpRouter.MAX_MESSAGE_LENGTH, comm.getMsgMaxLength());
        assertTrue(stubLog.stream().anyMatch(
                l -> l.startsWith("REGISTER msgType=3 procID=1101 -> handle=" + (int) comm.getProcHandle() + " ")));
    }
}
