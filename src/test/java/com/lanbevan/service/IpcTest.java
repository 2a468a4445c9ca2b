package com.lanbevan.service;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class IpcTest {

    static IpcServer mServer;

    static class ServerListener implements IpcServer.ServerMessageListener {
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
        for (int i=0; i<100 && IpcServer.server==null; i++)
            Thread.sleep(50);
    }

    static void connect(String clientId, ServerListener serverListener, IpcClient client, ClientListener clientListener) throws Exception {
        assertTrue(mServer.registClient(clientId, serverListener));
        assertTrue(client.connectServer(clientId, mServer.getSocketPort(), clientListener));
        assertTrue(serverListener.mConnected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void serverCallsReachClient() throws Exception {
        final String id=mServer.getNewClientId();
        final IpcClient client=new IpcClient();
        final BlockingQueue<Object> received=new LinkedBlockingQueue<Object>();
        connect(id, new ServerListener(), client, new ClientListener() {
            public void onReceiveMessage(Object msg) { received.add(msg); }
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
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
        mServer.asyncIpc(id, "stream", "part", new IpcServer.ServerIPCMessageListener() {
            public void onReceiveMessage(Object reply, boolean ipcEnd) { received.add(reply + (ipcEnd ? " end" : "")); }
        });
        assertEquals("part-1", received.poll(5, TimeUnit.SECONDS));
        assertEquals("part-2 end", received.poll(5, TimeUnit.SECONDS));
        assertNull(mServer.syncIpc(id, "slow", "x", 100));
    }

    @Test
    public void clientCallsReachServer() throws Exception {
        final String id=mServer.getNewClientId();
        final BlockingQueue<Object> received=new LinkedBlockingQueue<Object>();
        IpcClient client=new IpcClient();
        connect(id, new ServerListener() {
            public void onReceiveMessage(Object msg) { received.add(msg); }
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
                mServer.replyAsyncIpc(id, ipcId, para, false);
                mServer.replyAsyncIpc(id, ipcId, null, true);
            }
            public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) { return ipcCmd + ":" + para; }
        }, client, new ClientListener());
        assertTrue(client.sendMessage("hello"));
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        assertEquals("echo:x", client.syncIpc("echo", "x", 5000));
        client.asyncIpc("stream", "part1", new ActionListener() {
            public void actionPerformed(ActionEvent e) { received.add(e.getSource()); }
        });
        assertEquals("part1", received.poll(5, TimeUnit.SECONDS));
        assertEquals("", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void clientIdIsFreedWhenClientLeaves() throws Exception {
        String id=mServer.getNewClientId();
        ServerListener listener=new ServerListener();
        IpcClient client=new IpcClient();
        connect(id, listener, client, new ClientListener());
        assertFalse(mServer.registClient(id, listener));
        client.close();
        for (int i=0; i<100 && mServer.getRegistClient(id)!=null; i++)
            Thread.sleep(50);
        assertNull(mServer.getRegistClient(id));
        assertFalse(mServer.mOutputMap.containsKey(id));
        assertTrue(mServer.registClient(id, listener));
    }

    @Test
    public void getValidPortPassesOverPortInUse() throws Exception {
        int port=IpcServer.getValidPort();
        ServerSocket busy=new ServerSocket(port);
        try {
            assertTrue(IpcServer.getValidPort() > port);
        } finally {
            busy.close();
        }
    }
}
