/*
 * Seeds the chat database with synthetic text messages for local performance testing.
 * addConversations names peers user1 through userN and calls addMsgs for each, which alternates
 * sent and received messages and imports each into the EMChatDB singleton. Timestamps come from
 * shared static state, so each generated message, across all calls, is 10000 ms after the previous
 * one.
 */
package com.ixsarex.chat;

import com.ixsarex.util.EMLog;

class EMSDKLocalTest {
    /**
     * Zero means no message has been generated yet; it is never reset.
     */
    static long previousMsgTime = 0l;
    public static void addMsgs(String to, int msgCount) {
        EMLog.d("db", "start to add test message to:" + to + " msgs:" + msgCount);
        long start = System.currentTimeMillis();
        for(int i=0;i<msgCount;i++) {
            EMMessage msg;
            // Even indices become sent messages and odd ones received, so a count of 5 gives 3
            // sent and 2 received.
            if(i%2 == 0) {
                msg = createSentTextMsg(to);
            }else {
                msg = createReceivedTextMsg(to);
            }
            EMChatDB.getInstance().importMessage(msg);
        }
        // Integer division truncates elapsed milliseconds to whole seconds.
        EMLog.d("db", "finished add test data. time spend:" + (System.currentTimeMillis() - start)/1000);
    }

    public static void addConversations(int conversations, int msgsPerConversation) {
        EMLog.d("db", "[perf] start to add test conversations:" + conversations + " msg:" + msgsPerConversation);
        long startTime = System.currentTimeMillis();
        for(int i=1; i<=conversations; i++){
            String to = "user" + i;
            addMsgs(to, msgsPerConversation);
        }
        EMLog.d("db", "[perf]finished add test conversatoins. time spend(s):" + (System.currentTimeMillis() - startTime)/1000);
    }

    private static EMMessage createSentTextMsg(String to) {
        EMMessage msg = EMMessage.createSendMessage(EMMessage.Type.TXT);
        TextMessageBody body = new TextMessageBody("send text msg " + System.currentTimeMillis());
        msg.addBody(body);
        msg.setTo(to);
        msg.setMsgTime(getNextMsgTime());

        return msg;
    }

    private static EMMessage createReceivedTextMsg(String from) {
        EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        TextMessageBody body = new TextMessageBody("receive text msg " + System.currentTimeMillis());
        msg.addBody(body);
        msg.setFrom(from);
        msg.setMsgTime(getNextMsgTime());

        return msg;
    }

    private static long getNextMsgTime() {
        long msgTime;
        if(previousMsgTime == 0){
            msgTime = System.currentTimeMillis();
        }else{
            // The step is 100000/10 = 10000 ms, giving start, start+10000, start+20000.
            msgTime = previousMsgTime + (100000l)/10;
        }

        previousMsgTime = msgTime;
        return msgTime;
    }
}
