/*
 * Runs a TCP server on the first free local port in 52710 to 52809, giving each accepted socket
 * its own handler thread, and exchanges the same HashMap packets as the client. A client id must
 * be registered with registClient before it connects. Its "connect" packet then looks up that
 * listener, creates the socket's output stream and stores it in mOutputMap, which every outgoing
 * send reads. Handlers pass requests to the registered ServerMessageListener and route "ipcReply"
 * packets to per-call listeners in mIpcHandlerMap. On "exit", a null cmd or a read failure, a
 * handler removes its client from both maps and closes the socket.
 */
package com.lanbevan.service;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class IpcServer {
	
	/**
	 * Receives the replies to one call made by syncIpc or asyncIpc. A reply may arrive in several
	 * parts, the last one with ipcEnd true.
	 */
	public interface ServerIPCMessageListener{
		//异步调用客户端的响应消息，可分段
		void onReceiveMessage(Object reply,boolean ipcEnd);
	}
	//客户端监听器
	public interface ServerMessageListener {
	    /**
	     * Called on the handler thread after the client's output stream is stored, so it may
	     * already send to that client.
	     */
	    void onConnect();
	    void onReceiveMessage(Object msg);
	    //客户端异步调用服务端命令
	    void onAsyncIpcMessage(Object ipcCmd,Object para,String ipcId);
	    //客户端同步调用服务端命令
	    Object onSyncIpcMessage(Object ipcCmd,Object para,String ipcId);
	}
    /**
     * Stays -1 when every port in the range answered, and in that case no listening thread is
     * started.
     */
    private int port = -1;
    /**
     * Static, so each instance's run() overwrites it with its own socket.
     */
    public static ServerSocket server=null;
    /**
     * Only serialises the log line printed for a new connection.
     */
    static Object mLock=new Object();
    static IpcServer mInstance=null;
    public static boolean mDebug=false;
    
    /**
     * Creates the shared instance on first call. Construction already picks the port and starts
     * listening.
     */
    public static synchronized IpcServer getInstance(){
    	if (mInstance==null)
    		mInstance=new IpcServer();
    	return mInstance;
    }
    
    public int getSocketPort(){
    	return port;
    }
    
	int mClientIndex=0;
	/**
	 * Together with PROCESS_PORT_BEGIN this bounds the probe to 100 ports, 52710 to 52809.
	 */
	final static int MAX_PROCESS_INSTANCE=100;
	final static int PROCESS_PORT_BEGIN=52710;

	
	/**
	 * Returns "client1", "client2" and so on, counting per instance.
	 */
	public String getNewClientId(){
		mClientIndex++;
		return "client"+mClientIndex;
	}
	
	Map<String,ServerMessageListener> mClientRegistMap=Collections.synchronizedMap(new HashMap<String,ServerMessageListener>());
	/**
	 * Returns false for an id that is already registered. The entry is removed when that client's
	 * connection ends, so the id can then be registered again.
	 */
	public boolean registClient(String clientId,ServerMessageListener listener){
		if (mClientRegistMap.containsKey(clientId))
			return false;
		mClientRegistMap.put(clientId,listener);
		return true;
	}
	
	public ServerMessageListener getRegistClient(String clientId){
		return mClientRegistMap.get(clientId);
	}
	
	/**
	 * Filled only by a "connect" packet from a registered id. A client without an entry cannot be
	 * sent anything.
	 */
	Map<String,ObjectOutputStream> mOutputMap=Collections.synchronizedMap(new HashMap<String,ObjectOutputStream>());
	Thread mThread=null;
	public IpcServer(){
	    // The port is chosen here, but binding happens on the new thread, so the constructor
	    // returns before the socket listens.
	    port = getValidPort();
	    if (port<0){
	    	System.err.println("Fail to get valid socket port!");
	    	return;
	    }
	    
	    mThread=new Thread(new Runnable(){
			@Override
			public void run() {
				IpcServer.this.run();
			}});
	    mThread.start();
	}

	 /**
	  * Binds, then accepts in a loop and starts one ClientHandler thread per socket. An accept
	  * failure ends the loop, and no further clients are accepted.
	  */
	 public void run() {
	        try {
		        server = new ServerSocket(port){
	                // Closes the socket if it is garbage-collected while still open.
	                protected void finalize() throws IOException {  
	                        this.close();  
	                }  	
		        };
	        } catch (IOException e) {
	        	System.err.println("Fail to start IpcServer:" + e.getMessage());
	        	return;
	        }
	
	        System.out.println("IpcServer listen on port" + port);
	        while (true) {
	            Socket client = null;
				try {
					client = server.accept();
	                synchronized(mLock){
	                	System.out.println("Connection established with client: " + client.getInetAddress().getHostAddress());
	                }
				} catch (IOException e) {
	                e.printStackTrace();
	                return;
				}
	            new Thread(new ClientHandler(client)).start();
	        }
	 }

	 //从起始端口开始查找第一个无法连接（即未被占用）的端口
	 public static int getValidPort() {

		// Tries to connect to each port in turn. A successful connection means something listens
		// there, so it moves on, and the first refused port is returned. For example, with 52710
		// and 52711 in use it returns 52712, and it returns -1 if all 100 answer.
		int iPort=PROCESS_PORT_BEGIN;
		Socket socket =null;
		while (iPort<PROCESS_PORT_BEGIN + MAX_PROCESS_INSTANCE){
			try {
				socket = new Socket("localhost", iPort);
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.close();
				iPort++;
		    }
			catch (IOException e) {
		    	return iPort;
		    }
		}
		return -1;
	 }

    /**
     * One per socket. mClientId and mMessageListerner are set only by the "connect" packet, so
     * packets that arrive earlier reach no listener.
     */
    class ClientHandler implements Runnable{
        private InputStream inputStream=null;
        private ObjectInputStream  mObjectInputStream=null;
        Socket mSocket=null;
        String mClientId=null;
        ServerMessageListener mMessageListerner=null;

        public ClientHandler(Socket socket){
        	mSocket=socket;
            try {
				inputStream = socket.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }

        @SuppressWarnings("unchecked")
        @Override
        public void run() {
            try{
                mObjectInputStream = new IpcObjectInputStream(inputStream);  
                HashMap<String,Object> pkgMap=null;
                while (true) {
                	String command=null;
                	String ipcid=null;
                	try{
                		// Any IOException, including end of stream, ends the loop and falls
                		// through to the cleanup below.
                		pkgMap=(HashMap<String, Object>) mObjectInputStream.readObject();
                	}
                	catch(java.lang.ClassNotFoundException ex){
                		if (mDebug)
                			ex.printStackTrace();
                		break;
                	} catch(java.io.IOException ex){
                		if (mDebug)
                			ex.printStackTrace();
                		break;
                	}
                	try{
	                	command=(String) pkgMap.get("cmd");
	                	if (command!=null){
	                		if (command.trim().equals("connect")){
			                	//注册当前socket到用户管理器
			                	mClientId=(String) pkgMap.get("id");

		                		//调用用户的监听器
		                		mMessageListerner=mClientRegistMap.get(mClientId); 
			                	// For an unregistered id no output stream is stored and the
			                	// listener stays null. Later packets from that client are ignored,
			                	// and sends to it return false.
			                	if (mMessageListerner!=null){
			                		//输出流放入到输出映射表
			                		mOutputMap.put(mClientId, new ObjectOutputStream(mSocket.getOutputStream()));
			                		mMessageListerner.onConnect();
			                	}
	                		}
		                	else if (command.trim().equals("asyncIpc")){
		                		//异步调用服务端
		                		ipcid=(String) pkgMap.get("ipcId");
			                	if (mMessageListerner!=null)
		                			mMessageListerner.onAsyncIpcMessage(pkgMap.get("ipcCmd"),pkgMap.get("para"),ipcid);
		                	}
		                	else if (command.trim().equals("syncIpc")){
		                		//同步调用服务端
		                		ipcid=(String) pkgMap.get("ipcId");
			                	if (mMessageListerner!=null)
			                	{
			                		// Runs on this handler thread, so this client's later packets
			                		// wait until it returns. The result is sent back as a single
			                		// final reply.
			                		Object ret=mMessageListerner.onSyncIpcMessage(pkgMap.get("ipcCmd"),pkgMap.get("para"),ipcid);
			                		//响应调用
			                		replyAsyncIpc(mClientId,ipcid,ret,true);
			                	}
		                	}
		                	else if (command.trim().equals("ipcReply")){
		                		//异步调用客户端回复消息
		                		ipcid=(String) pkgMap.get("ipcId");
		                		ServerIPCMessageListener ipcMessageListener=mIpcHandlerMap.get(ipcid); 
		                		if (ipcMessageListener!=null){
		                			// The listener is kept until the part with ipcEnd true, and a
		                			// missing "ipcEnd" throws and is caught below.
		                			boolean isEnd=(boolean) pkgMap.get("ipcEnd");
		                			ipcMessageListener.onReceiveMessage(pkgMap.get("reply"),isEnd);
		                			if (isEnd)
		                				mIpcHandlerMap.remove(ipcid);
		                		}
		                	}
		                	else if (command.trim().equals("exit")){
		                		//客户端退出
		                		break;
		                	}
		                	else {
		                		//用户消息
		                		if (mMessageListerner!=null)
	                				mMessageListerner.onReceiveMessage(pkgMap.get("msg"));
		                	}
	                	}
	                	else
	                		break;
                	}
                	catch(Exception ex){
                		// If serving a syncIpc failed, a null final reply is still sent, so the
                		// client's waiting caller is released.
                		System.out.println("ClientHandler:" + ex.getMessage());
                		if (ipcid!=null){
                			if (command.trim().equals("syncIpc")){
                				if (mMessageListerner!=null)
                					replyAsyncIpc(mClientId,ipcid,null,true);
                			}
                		}
                	}
                }
                // Dropping the registration means the same id must be registered again before that
                // client can reconnect.
                mClientRegistMap.remove(mClientId);
                mOutputMap.remove(mClientId);
                inputStream.close();
                
                //关闭连接
                mSocket.shutdownOutput();
                mSocket.shutdownInput();
                mSocket.close();
                
            } catch (IOException e) {
                if (mDebug)
                	e.printStackTrace();
            }  
        }
    }
    
    /**
     * Returns false without sending when the id has no output stream. Locking the stream keeps
     * writes from different threads to one client whole, while different clients can be written in
     * parallel.
     */
    private boolean sendMessage_(String clientId,Object msg){
    	ObjectOutputStream outputStream=mOutputMap.get(clientId);
        if (outputStream!=null){
	        try {
		     	
	        	//发送消息到客户端，重置流以免重发的对象变成旧的引用
	        	synchronized(outputStream){
	        		outputStream.writeObject(msg);
	        		outputStream.reset();
	        	}
	        	return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return false;
	        }
        }
        else
        	return false;
    }
    
    /**
     * 发送消息
     * @param msg
     * @return
     */
    public boolean sendMessage(String clientId,Object msg){
		// Wrapped as {"cmd":"msg","msg":msg}. The client passes the "msg" value of any
		// unrecognised cmd to onReceiveMessage.
		HashMap<String,Object> item=new HashMap<String, Object>();
		item.put("cmd", "msg");
		item.put("msg", msg);
    	return sendMessage_(clientId,item);
    }
    
    
    //////////////////////////////////////////扩展IPC调用///////////////////////////////////////////////
    Map<String,ServerIPCMessageListener> mIpcHandlerMap=Collections.synchronizedMap(new HashMap<String,ServerIPCMessageListener>());
    /**
     * One counter for all clients, so ids are unique within this server instance.
     */
    AtomicLong mIpcIndex=new AtomicLong();
    
    /**
     * 同步调用客户端命令
     * @param objCommand
     * @param objPara
     * @param milliSeconds 负数表示永不超时
     * @return
     */
    public Object syncIpc(String clientId,Object objCommand,Object objPara,long milliSeconds){
    	// Same protocol as the client's syncIpc. It returns null at once if the client has no
    	// output stream. With milliSeconds 1000 it returns null if no reply arrives within one
    	// second, and the listener then stays registered until a final reply comes.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "syncIpc");
    	String ipcId=String.valueOf(mIpcIndex.incrementAndGet());
    	msg.put("ipcId", ipcId);
    	msg.put("ipcCmd", objCommand);
    	msg.put("para", objPara);
    	//等待IPC结束，先注册回复监听器再发送，避免回复先到达而丢失
    	final Object[] ret=new Object[1];
        final CountDownLatch controller=new CountDownLatch(1);
    	mIpcHandlerMap.put(ipcId, new ServerIPCMessageListener(){
			@Override
			public void onReceiveMessage(Object obj, boolean ipcEnd) {
				ret[0]=obj;
				controller.countDown();
			}
    	});
    	if (!sendMessage_(clientId,msg)){
    		mIpcHandlerMap.remove(ipcId);
    		return null;
    	}
        try { 
        	if (milliSeconds>=0)
        		controller.await(milliSeconds,TimeUnit.MILLISECONDS);
        	else
        		controller.await();

        } catch (InterruptedException e) { 
            e.printStackTrace();
        } 
    	return ret[0];
    }
    
    /**
     * 异步调用客户端命令
     * @param cmd
     * @param para
     * @param ipcMessageListener
     */
    public void asyncIpc(String clientId,Object cmd,Object para,ServerIPCMessageListener ipcMessageListener){
    	// Returns without waiting. Replies go to the listener, or are ignored when it is null.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "asyncIpc");
    	String ipcId=String.valueOf(mIpcIndex.incrementAndGet());
    	msg.put("ipcId", ipcId);
    	msg.put("ipcCmd", cmd);
    	msg.put("para", para);
    	if (ipcMessageListener!=null)
    		mIpcHandlerMap.put(ipcId, ipcMessageListener);
    	sendMessage_(clientId,msg);
    }
    
    public void asyncIpc(String clientId,Object cmd,Object para,final ActionListener actionListener){
    	asyncIpc(clientId,cmd, para,new ServerIPCMessageListener(){
			@Override
			public void onReceiveMessage(Object reply, boolean ipcEnd) {
				// The source is the reply, or "" in place of a null reply that ActionEvent would
				// reject. The command is "msg_end" for the last part and "msg_pkg" otherwise.
				actionListener.actionPerformed(new ActionEvent(reply==null?"":reply,0,ipcEnd?"msg_end":"msg_pkg"));
			}
    	});
    }
    
    /**
     * 回复异步调用请求
     * @param ipcId
     * @param objReply
     * @param ipcEnd
     */
    public void replyAsyncIpc(String clientId,String ipcId,Object objReply,boolean ipcEnd){
    	// Answers a call from that client by ipcId. It may be sent several times with ipcEnd false
    	// before a final one with true.
    	HashMap<String,Object> msg=new HashMap<String,Object>();
    	msg.put("cmd", "ipcReply");
    	msg.put("ipcId", ipcId);
    	msg.put("ipcEnd", ipcEnd);
    	msg.put("reply", objReply);
    	sendMessage_(clientId,msg);
    }
    

}
