/*
 * Acts as a console client for an IPC server: it connects using the port and client id given on
 * the command line, then sends the current working directory followed by any remaining arguments.
 * The server then drives the console through commands to exit, print or println a value, or read a
 * line of input.
 */
package com.meldalin;

import com.lanbevan.service.IpcClient;

import java.util.ArrayList;
import java.util.Scanner;

public class Main {

    public static void main(String[] args) {
        if(args.length<2){
            System.out.println("Usage:java -jar MeldaLin.jar sockPort clientId command [command parameter]");
            return;
        }
        String strPort=args[0];
        String strClient=args[1];
        IpcClient socketClient=new IpcClient();
        // Integer.valueOf throws NumberFormatException if the port argument is not a number.
        socketClient.connectServer(strClient,Integer.valueOf(strPort), new IpcClient.ClientMessageListener() {
            // One scanner for all reads, so lines it has buffered are not lost between reads.
            Scanner mScanner=new Scanner(System.in);
            @Override
            public void onReceiveMessage(Object obj) {

            }
            @Override
            public void onAsyncIpcMessage(Object cmd, Object para, String ipcKey)
            {
                // Async commands run the same handler, so any line read here is discarded.
                onSyncIpcMessage(cmd, para, ipcKey);
            }
            @Override
            public Object onSyncIpcMessage(Object cmd, Object para, String ipcKey)
            {
                if("exit".equals(cmd)) {
                    System.exit(0);
                }
                else if("print".equals(cmd)){
                    System.out.print(para);
                }
                else if("println".equals(cmd)){
                    System.out.println(para);
                }
                else if("read".equals(cmd)){
                    // Blocks until a line arrives on standard input, which becomes the reply to
                    // the server.
                    return mScanner.nextLine();
                }
                return null;
            }
        });
        ArrayList<String> paras=new ArrayList<String>();
        // The working directory goes first, so the server finds it ahead of the forwarded
        // arguments.
        String currentPath=System.getProperty("user.dir");
        paras.add(currentPath);
        // Starts at 2 to skip the port and client id.
        for(int argIndex=2;argIndex<args.length;argIndex++){
            paras.add(args[argIndex]);
        }
        socketClient.sendMessage(paras);
    }
}
