/*
 * Exercises the IPC server and client end to end over a real local socket, with one server
 * instance shared by the whole class. Each test takes a fresh client id, registers a server
 * listener, connects an IpcClient and waits on the listener's latch before sending. Plain
 * messages, blocking sync calls and streamed async calls are checked in both directions, including
 * timeouts, resent mutable lists and sends from several threads. Further tests cover releasing an
 * id when a client leaves, refusing disallowed message classes and finding a free port.
 */
package com.lanbevan.service;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class IpcTest {

    /**
     * Set once in startServer and shared by every test, so each test must use its own client id.
     */
    static IpcServer mServer;

    static class ServerListener implements IpcServer.ServerMessageListener {
        /**
         * Counted down by onConnect; connect waits on it so that nothing is sent before the server
         * side has seen the connection.
         */
        CountDownLatch mConnected=new CountDownLatch(1);
        public void onConnect() { mConnected.countDown(); }
        public void onReceiveMessage(Object msg) { }
        public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) { }
        public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) { return null; }
    }

    static class ClientListener implements IpcClient.ClientMessageListener {
        public void onReceiveMessage(Object msg) { }
        public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) { }
        public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) { return null; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        mServer=IpcServer.getInstance();
        // Polls the static server field up to 100 times at 50 ms, about five seconds, because the
        // tests need its socket port; the loop stops as soon as the field is set.
        for (int i=0; i<100 && IpcServer.server==null; i++)
            Thread.sleep(50);
    }

    static void connect(String clientId, ServerListener serverListener, IpcClient client, ClientListener clientListener) throws Exception {
        // Registration has to come before the client connects, and each assertion stops the test
        // at the first step that fails.
        assertTrue(mServer.registClient(clientId, serverListener));
        assertTrue(client.connectServer(clientId, mServer.getSocketPort(), clientListener));
        assertTrue(serverListener.mConnected.await(5, TimeUnit.SECONDS));
    }

    // Sends from several threads at once, as an application and a handler thread can.
    static void sendFromThreads(final Runnable send) throws InterruptedException {
        // Four threads of 200 sends each produce the 800 messages the callers then poll for.
        Thread[] threads=new Thread[4];
        for (int t=0; t<threads.length; t++) {
            threads[t]=new Thread(new Runnable() {
                public void run() { for (int i=0; i<200; i++) send.run(); }
            });
            threads[t].start();
        }
        for (Thread thread : threads)
            thread.join();
    }

    // Answers an asyncIpc after the caller has made its next call.
    static void answerLate() {
        // An interrupt is ignored here, since the pause only needs to last long enough for the
        // next asyncIpc call to go out first.
        try { Thread.sleep(50); } catch (InterruptedException e) { }
    }

    // A list sent, changed and sent again arrives in both forms.
    static void assertResentListArrives(BlockingQueue<Object> received) throws InterruptedException {
        assertEquals(Arrays.asList("one"), received.poll(5, TimeUnit.SECONDS));
        // The second poll expects the added element, so an earlier copy of the same list object
        // must not arrive in place of the later one.
        assertEquals(Arrays.asList("one", "two"), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void serverCallsReachClient() throws Exception {
        final String id=mServer.getNewClientId();
        final IpcClient client=new IpcClient();
        final BlockingQueue<Object> received=new LinkedBlockingQueue<Object>();
        connect(id, new ServerListener(), client, new ClientListener() {
            public void onReceiveMessage(Object msg) { received.add(msg); }
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
                answerLate();
                // Each call gets two replies, the first with the end flag false and the second
                // true, which the server listener receives as ipcEnd.
                client.replyAsyncIpc(ipcId, para + "-1", false);
                client.replyAsyncIpc(ipcId, para + "-2", true);
            }
            public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
                if ("slow".equals(ipcCmd)) {
                    try { Thread.sleep(500); } catch (InterruptedException e) { }
                }
                return ipcCmd + ":" + para;
            }
        });
        assertTrue(mServer.sendMessage(id, "hello"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("echo:x", mServer.syncIpc(id, "echo", "x", 5000));
        String[] parts={"a", "b", "c"};
        // Each listener captures its own part, so the expected strings show which call each reply
        // was routed to; the test expects both replies for a before any reply for b.
        for (final String part : parts)
            mServer.asyncIpc(id, "stream", part, new IpcServer.ServerIPCMessageListener() {
                public void onReceiveMessage(Object reply, boolean ipcEnd) { received.add(part + ":" + reply + (ipcEnd ? " end" : "")); }
            });
        for (String part : parts) {
            assertEquals(part + ":" + part + "-1", received.poll(5, TimeUnit.SECONDS));
            assertEquals(part + ":" + part + "-2 end", received.poll(5, TimeUnit.SECONDS));
        }
        // The slow command sleeps 500 ms against a 100 ms timeout, so null is expected, and its
        // late reply must not disturb the messages that follow.
        assertNull(mServer.syncIpc(id, "slow", "x", 100));
        ArrayList<String> list=new ArrayList<String>(Arrays.asList("one"));
        mServer.sendMessage(id, list);
        list.add("two");
        mServer.sendMessage(id, list);
        assertResentListArrives(received);
        sendFromThreads(new Runnable() {
            public void run() { mServer.sendMessage(id, "many"); }
        });
        // Every one of the 800 sends must arrive, each within five seconds of the one before.
        for (int i=0; i<800; i++)
            assertEquals("many", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void clientCallsReachServer() throws Exception {
        final String id=mServer.getNewClientId();
        final BlockingQueue<Object> received=new LinkedBlockingQueue<Object>();
        final IpcClient client=new IpcClient();
        connect(id, new ServerListener() {
            public void onReceiveMessage(Object msg) { received.add(msg); }
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
                answerLate();
                mServer.replyAsyncIpc(id, ipcId, para, false);
                mServer.replyAsyncIpc(id, ipcId, null, true);
            }
            public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) { return ipcCmd + ":" + para; }
        }, client, new ClientListener());
        assertTrue(client.sendMessage("hello"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("echo:x", client.syncIpc("echo", "x", 5000));
        String[] parts={"a", "b", "c"};
        for (final String part : parts)
            client.asyncIpc("stream", part, new ActionListener() {
                // The reply arrives as the event's source.
                public void actionPerformed(ActionEvent e) { received.add(part + ":" + e.getSource()); }
            });
        for (String part : parts) {
            assertEquals(part + ":" + part, received.poll(5, TimeUnit.SECONDS));
            // The closing reply was sent as null with the end flag, and the expected string has
            // nothing after the colon.
            assertEquals(part + ":", received.poll(5, TimeUnit.SECONDS));
        }
        ArrayList<String> list=new ArrayList<String>(Arrays.asList("one"));
        client.sendMessage(list);
        list.add("two");
        client.sendMessage(list);
        assertResentListArrives(received);
        sendFromThreads(new Runnable() {
            public void run() { client.sendMessage("many"); }
        });
        for (int i=0; i<800; i++)
            assertEquals("many", received.poll(5, TimeUnit.SECONDS));
    }

    @Test(timeout=30000)
    public void clientIdIsFreedWhenClientLeaves() throws Exception {
        String id=mServer.getNewClientId();
        ServerListener listener=new ServerListener();
        IpcClient client=new IpcClient();
        connect(id, listener, client, new ClientListener());
        // While the id is in use, a second registration with it is refused.
        assertFalse(mServer.registClient(id, listener));
        client.close();
        // The server notices the close asynchronously, so the test polls for up to about five
        // seconds for the registration to go.
        for (int i=0; i<100 && mServer.getRegistClient(id)!=null; i++)
            Thread.sleep(50);
        assertNull(mServer.getRegistClient(id));
        assertFalse(mServer.mOutputMap.containsKey(id));
        // The id is gone, so the call is expected to yield null; the 30 second test limit fails
        // the test if it hangs instead.
        assertNull(mServer.syncIpc(id, "echo", "x", -1));
        // The client's socket closes on its own schedule, so its sync call is only tried once
        // mClient reports closed.
        for (int i=0; i<100 && !client.mClient.isClosed(); i++)
            Thread.sleep(50);
        assertNull(client.syncIpc("echo", "x", -1));
        // The freed id can be registered again.
        assertTrue(mServer.registClient(id, listener));

        // A message of a class outside the allowed ones ends the connection unread.
        String otherId=mServer.getNewClientId();
        IpcClient other=new IpcClient();
        connect(otherId, new ServerListener(), other, new ClientListener());
        // Date is not among the classes IpcObjectInputStream accepts. The client still writes it,
        // so sendMessage succeeds, and the server is expected to drop the registration rather than
        // deliver the message.
        assertTrue(other.sendMessage(new Date()));
        for (int i=0; i<100 && mServer.getRegistClient(otherId)!=null; i++)
            Thread.sleep(50);
        assertNull(mServer.getRegistClient(otherId));
    }

    @Test
    public void getValidPortPassesOverPortInUse() throws Exception {
        int port=IpcServer.getValidPort();
        ServerSocket busy=new ServerSocket(port);
        try {
            // While the returned port is held open, the next call must return a higher one.
            assertTrue(IpcServer.getValidPort() > port);
        } finally {
            busy.close();
        }
    }
}
