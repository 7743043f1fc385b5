// Stand-in for the host's message center: sent messages go to an outbox that StandIn reads.
package kd.bos.servicehelper.workflow;

import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo message) {
        Store.OUTBOX.add(message);
    }
}
