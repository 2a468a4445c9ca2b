/*
 * Connects to a local object-stream server over TCP, registers under a client id, and exchanges
 * packets that are each a HashMap keyed by "cmd" plus fields such as "id", "msg", "ipcId",
 * "ipcCmd", "para", "reply" and "ipcEnd". connectServer must run first. It opens the socket,
 * builds the output stream, starts a background reader thread and then sends the "connect"
 * registration. Every outgoing write goes through a method synchronized on this instance, so
 * concurrent callers never interleave objects on the shared stream. The reader thread hands
 * incoming packets to the ClientMessageListener, or, for "ipcReply", to the per-call listener
 * stored in mIpcHandlerMap under that request's ipcId.
 */
package com.lanbevan.service;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class IpcClient {
	
	/**
	 * Receives the replies to one call made by syncIpc or asyncIpc. A reply with ipcEnd true is
	 * the last one, and the listener is dropped from mIpcHandlerMap after it.
	 */
	public interface ClientIPCMessageListener{
		void onReceiveMessage(Object reply,boolean ipcEnd);
	}
	/**
	 * All callbacks run on the reader thread. The value returned by onSyncIpcMessage is sent back
	 * to the server as the final ipcReply for that ipcId.
	 */
	public interface ClientMessageListener{
		void onReceiveMessage(Object msg);
		void onAsyncIpcMessage(Object ipcCmd,Object para,String ipcId);
		Object onSyncIpcMessage(Object ipcCmd,Object para,String ipcId);
	}

	/**
	 * Read only by connectServer, so it must be changed before connecting.
	 */
	public String host="localhost";
	Socket mClient=null;
	ObjectOutputStream mOutputStream=null;
	Thread mReceivedThread=null;
	/**
	 * Stays -1 until a socket has been opened.
	 */
	int mLocalPort=-1;
	ClientMessageListener mClientMessageListener=null;
	
	
    /**
     * 与服务端建立连接
     * @param clientId 客户端id
     * @param serverPort 服务端端口
     * @return
     */
	public boolean connectServer(String clientId,int serverPort,ClientMessageListener clientMessageListener){
		// The listener is stored before the reader thread starts, so packets that arrive right
		// after connecting already see it.
		mClientMessageListener=clientMessageListener;
		boolean re=true;
		
		//连接服务器
		try {
			// Blocks until connected. A ConnectException, meaning nothing listens on that port,
			// makes the method return false.
			mClient = new Socket(host,serverPort);
			mLocalPort=mClient.getLocalPort();
			
			//发送消息到服务器
			mOutputStream = new ObjectOutputStream(mClient.getOutputStream());  
			
			//分配接收消息线程处理
			mReceivedThread=new Thread(new ReceivedMessagesHandler(mClient.getInputStream()));
			//启动接收消息线程
			mReceivedThread.start();
			
	         //向服务器注册
	         sendCommand("connect",clientId,null);
			
		} catch (ConnectException e) {
			// sendCommand catches its own IOException, so a failed registration write does not
			// make this method return false.
			re=false;
		} catch (IOException e) {
			re=false;
		}		
		
		return re;
	}
    
    /**
     * Builds {"cmd":cmd,"id":id,"msg":msg}, leaving out a null id or msg, so the server's get
     * returns null for them.
     */
    private synchronized boolean sendCommand(String cmd,String id,Object msg) {
        try {
       	
        	//发送消息到服务器
    		HashMap<String,Object> item=new HashMap<String, Object>();
    		item.put("cmd", cmd);
    		if (id!=null)
    			item.put("id", id);
    		if (msg!=null)
    		{
    			item.put("msg",msg);
    		}
        	mOutputStream.writeObject(item);
        	// reset clears the stream's table of already-written objects. A later write of the
        	// same but changed object is then sent in full instead of as a back-reference to the
        	// first copy.
        	mOutputStream.reset();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes msg unwrapped. The IPC methods use it because their maps already carry their own
     * "cmd".
     */
    private synchronized boolean sendMessage_(Object msg){
        try {
       	
        	//发送消息到服务器，重置流以免重发的对象变成旧的引用
        	mOutputStream.writeObject(msg);
        	mOutputStream.reset();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    private boolean sendCommand(String cmd, Object msg) {
    	return sendCommand(cmd,null,msg);
    }
    
    /**
     * 发送消息
     * @param message 消息内容
     * @return 发送成功返回true，否则返回false
     */
    public boolean sendMessage(Object message){
    	// The server passes the "msg" value of any packet whose cmd it does not recognise, such as
    	// "msg", to onReceiveMessage.
    	return sendCommand("msg", message);
    }
    
    /**
     * 关闭连接，退出程序时调用
     */
    void close(){
    	// On "exit" the server's handler leaves its loop and closes the socket, so this client's
    	// reader thread ends once its next read fails.
    	sendCommand("exit",null);
    }

    /**
     * 处理接收过来的消息
     */
    class ReceivedMessagesHandler implements Runnable{
        private InputStream inputStream;
        ObjectInputStream mObjectInputStream=null;

        public ReceivedMessagesHandler(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try{
                mObjectInputStream = new IpcObjectInputStream(inputStream);  
                HashMap<String,Object> pkgMap=null;
                while (true) {
                	try{
                		// Every packet is cast to a HashMap. An unknown class or end of stream
                		// ends the loop, and any other IOException leaves through the outer catch.
                		pkgMap=(HashMap<String, Object>) mObjectInputStream.readObject();
                	}
                	catch(java.lang.ClassNotFoundException ex){
                		ex.printStackTrace();
                		break;
                	}
                	catch(java.io.EOFException ex){
                		break;
                	}
                	// Reset for each packet so the error handlers below can tell whether a syncIpc
                	// request was being served.
                	String ipcid=null;
                	String command=null;
                	try{
	                	command=(String) pkgMap.get("cmd");
	                	if (command!=null){
		                	if (command.trim().equals("asyncIpc")){
		                		//服务端异步调用客户端
		                		ipcid=(String) pkgMap.get("ipcId");
			                	if (mClientMessageListener!=null)
		                			mClientMessageListener.onAsyncIpcMessage(pkgMap.get("ipcCmd"),pkgMap.get("para"),ipcid);
		                	}
		                	else if (command.trim().equals("syncIpc")){
		                		//服务端同步调用客户端
		                		ipcid=(String) pkgMap.get("ipcId");
			                	if (mClientMessageListener!=null)
			                	{
			                		// The handler runs on the reader thread, so no further packet
			                		// is read until it returns. A syncIpc made from inside it can
			                		// only get its reply after its own timeout.
			                		Object ret=mClientMessageListener.onSyncIpcMessage(pkgMap.get("ipcCmd"),pkgMap.get("para"),ipcid);
			                		//响应调用
			                		replyAsyncIpc(ipcid,ret,true);
			                	}
		                	}
		                	else if (command.trim().equals("ipcReply")){
		                		//服务端回复客户端的IPC调用
		                		ipcid=(String) pkgMap.get("ipcId");
		                		ClientIPCMessageListener ipcMessageListener=mIpcHandlerMap.get(ipcid); 
		                		if (ipcMessageListener!=null){
		                			// Unboxing a missing "ipcEnd" throws and is caught below. The
		                			// listener is kept until the final part, so every part of a
		                			// multi-part reply reaches it.
		                			boolean isEnd=(boolean) pkgMap.get("ipcEnd");
		                			ipcMessageListener.onReceiveMessage(pkgMap.get("reply"),isEnd);
		                			if (isEnd)
		                				mIpcHandlerMap.remove(ipcid);
		                		}
		                	}
		                	else {
		                		//用户消息
		                		if (mClientMessageListener!=null)
	                				mClientMessageListener.onReceiveMessage(pkgMap.get("msg"));
		                	}
	                	}
	                	else
	                		break;
                	}
                	catch(Exception ex){
                		// If serving a syncIpc failed, a null final reply is still sent, so the
                		// server's waiting caller is released instead of waiting out its timeout.
                		ex.printStackTrace();
                		if (ipcid!=null){
                			if (command.trim().equals("syncIpc")){
                				if (mClientMessageListener!=null)
                					replyAsyncIpc(ipcid,null,true);
                			}
                		}
                	}
                	catch(Error ex){
                		ex.printStackTrace();
                		if (ipcid!=null){
                			if (command.trim().equals("syncIpc")){
                				if (mClientMessageListener!=null)
                					replyAsyncIpc(ipcid,null,true);
                			}
                		}
                	}
                }
                // Reached only after the loop breaks. It closes the input stream, then shuts down
                // both directions and closes the socket.
                inputStream.close();
                
                //关闭连接
                mClient.shutdownInput();
                mClient.shutdownOutput();
                mClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }  
        }
    }
    
    
    //////////////////////////////////////////扩展IPC调用///////////////////////////////////////////////
    Map<String,ClientIPCMessageListener> mIpcHandlerMap=Collections.synchronizedMap(new HashMap<String,ClientIPCMessageListener>());
    /**
     * Call ids count up per instance as "1", "2" and so on, and key mIpcHandlerMap. They only need
     * to be unique within this connection.
     */
    AtomicLong mIpcIndex=new AtomicLong();
    
    /**
     * 同步调用服务端命令
     * @param objCommand
     * @param objPara
     * @param milliSecond 负数表示永不超时
     * @return
     */
    public Object syncIpc(Object objCommand,Object objPara,long milliSecond){
    	// Sends {"cmd":"syncIpc","ipcId",...} and waits for the first reply. For example, with
    	// milliSecond 500 it returns whatever arrived within 500 ms, or null. It also returns null
    	// on send failure or interrupt. After a timeout the listener stays registered until a
    	// reply with ipcEnd arrives.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "syncIpc");
    	String ipcId=String.valueOf(mIpcIndex.incrementAndGet());
    	msg.put("ipcId", ipcId);
    	msg.put("ipcCmd", objCommand);
    	msg.put("para", objPara);
    	//等待IPC结束，先注册回复监听器再发送，避免回复先到达而丢失
    	final Object[] ret=new Object[1];
        final CountDownLatch controller=new CountDownLatch(1);
    	mIpcHandlerMap.put(ipcId, new ClientIPCMessageListener(){
			@Override
			public void onReceiveMessage(Object obj, boolean ipcEnd) {
				ret[0]=obj;
				// The reply is stored before countDown, and the latch makes it visible to the
				// thread waiting in await.
				controller.countDown();
			}
    	});
    	if (!sendMessage_(msg)){
    		// Unregisters the listener, because a request that was never sent will get no reply to
    		// remove it.
    		mIpcHandlerMap.remove(ipcId);
    		return null;
    	}
        try { 
        	if (milliSecond>=0)
        		controller.await(milliSecond,TimeUnit.MILLISECONDS);
        	else
        		controller.await();
        } catch (InterruptedException e) { 
            e.printStackTrace();
        } 
    	return ret[0];
    }
    
    /**
     * 异步调用服务端命令
     * @param objCommand
     * @param objPara
     * @param ipcMessageListener
     */
    public void asyncIpc(Object objCommand,Object objPara,ClientIPCMessageListener ipcMessageListener){
    	// Returns without waiting. With a null listener no handler is registered, so replies for
    	// this id are ignored.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "asyncIpc");
    	String ipcId=String.valueOf(mIpcIndex.incrementAndGet());
    	msg.put("ipcId", ipcId);
    	msg.put("ipcCmd", objCommand);
    	msg.put("para", objPara);
    	if (ipcMessageListener!=null)
    		mIpcHandlerMap.put(ipcId, ipcMessageListener);
    	sendMessage_(msg);
    }
    
    public void asyncIpc(Object cmd,Object para,final ActionListener actionListener){
    	asyncIpc(cmd, para,new ClientIPCMessageListener(){
			@Override
			public void onReceiveMessage(Object reply, boolean ipcEnd) {
				// Adapts replies to ActionListener. The source is the reply, or "" when it is
				// null, because ActionEvent rejects a null source. The command is "msg_end" for
				// the last part and "msg_pkg" otherwise.
				actionListener.actionPerformed(new ActionEvent(reply==null?"":reply,0,ipcEnd?"msg_end":"msg_pkg"));
			}
    	});
    }
    /**
     * 响应异步调用请求
     * @param ipcId
     * @param objReply
     * @param ipcEnd
     */
    public void replyAsyncIpc(String ipcId,Object objReply,boolean ipcEnd){
    	// Answers a server call by its ipcId. For an async call it can be sent several times with
    	// ipcEnd false, then once with true, after which the server drops its listener.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "ipcReply");
    	msg.put("ipcId", ipcId);
    	msg.put("ipcEnd", ipcEnd);
    	msg.put("reply", objReply);
    	sendMessage_(msg);
    }
}
