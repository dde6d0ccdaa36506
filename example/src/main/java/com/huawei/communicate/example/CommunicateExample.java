package com.huawei.communicate.example;

import com.huawei.communicate.asn1.AsnNameValue;
import com.huawei.communicate.core.CommManager;
import com.huawei.communicate.core.CommService;
import com.huawei.communicate.core.Configuration;
import com.huawei.communicate.core.ConnectManager;
import com.huawei.communicate.core.MSGHead;
import com.huawei.communicate.core.MSGListener;
import com.huawei.communicate.core.MSGPacketExt;
import com.huawei.communicate.core.MSGSyncReceiver;
import com.huawei.communicate.core.info.ProcessInfo;
import com.huawei.communicate.proxy.MSGHeadBuilder;
import com.huawei.communicate.util.asn.AsnCoder;

import java.nio.charset.StandardCharsets;

/**
 * The library's example: two processes in one JVM, configured from the properties files shipped
 * beside this class, connect to the MDP (for the README: the stand-in NmsStub on 127.0.0.1:19301).
 * The responder answers command {@link #CMD_HELLO}; the requester sends it a sync request and prints
 * the answer.
 */
public final class CommunicateExample {

    /** The command code the responder listens for. */
    public static final int CMD_HELLO = 0x7001;

    private CommunicateExample() {
    }

    public static void main(String[] args) throws Exception {
        // 1. Configure both processes (ProcID, ProcHandle, MDPIP, MDPPort) and connect them.
        Configuration config = Configuration.getInstance();
        config.configure(CommunicateExample.class.getResource("responder.properties"), true);
        ProcessInfo responderInfo = ConnectManager.getDefaultProcessInfo();
        config.configure(CommunicateExample.class.getResource("requester.properties"), true);
        ProcessInfo requesterInfo = ConnectManager.getDefaultProcessInfo();

        CommService responder = ConnectManager.connect(responderInfo);
        CommService requester = ConnectManager.connect(requesterInfo);
        if (responder == null || requester == null) {
            System.out.println("could not connect to the MDP given in the properties files");
            System.exit(1);
        }

        // 2. The responder answers CMD_HELLO with a reply header built from the request.
        responder.addMessageListener(CMD_HELLO, new MSGListener() {
            @Override
            public boolean receiveMessage(MSGPacketExt request) {
                AsnNameValue question = new AsnNameValue();
                AsnCoder.deserialize(request, question);
                AsnNameValue answer = new AsnNameValue();
                answer.name = question.name;
                answer.value = ("hello, " + text(question.value) + "!").getBytes(StandardCharsets.UTF_8);
                try {
                    responder.sendAsyncMessage(MSGHeadBuilder.convertToResoponseMSGHead(request.mheader), answer, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void timeout(int cmdCode, Character cmdHandle) {
            }
        });

        // 3. The requester sends a sync request to the responder's procID (handle 0: any instance).
        MSGHead head = MSGHeadBuilder.createMSGHead(CMD_HELLO);
        head.receiverProcID = responderInfo.getProcID();
        head.receiverProcHandle = 0;
        AsnNameValue question = new AsnNameValue();
        question.name = "greeting".getBytes(StandardCharsets.UTF_8);
        question.value = "example".getBytes(StandardCharsets.UTF_8);
        MSGSyncReceiver receiver = new MSGSyncReceiver();
        int rc = requester.sendMessage(head, question, receiver, 5000);

        AsnNameValue answer = new AsnNameValue();
        if (rc == 0 && AsnCoder.deserialize(receiver.getResult(), answer)) {
            System.out.println("answer from procID " + (int) receiver.getResult().mheader.senderProcID + ": "
                    + text(answer.name) + " = " + text(answer.value));
        } else {
            System.out.println("request failed, result " + rc);
        }

        // 4. Close both connections.
        for (ProcessInfo info : new ProcessInfo[] {requesterInfo, responderInfo}) {
            ConnectManager.removeService(info);
            CommManager.getInstance(info).stop();
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
