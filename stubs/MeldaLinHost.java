// Stand-in for the application that embeds IpcServer and serves MeldaLin; that application is not part of this project.
// Run from source with the built jar: java -cp target/MeldaLin.jar stubs/MeldaLinHost.java
import com.lanbevan.service.IpcServer;

public class MeldaLinHost {

    public static void main(String[] args) {
        final IpcServer server=IpcServer.getInstance();
        final String clientId=server.getNewClientId();
        server.registClient(clientId, new IpcServer.ServerMessageListener() {
            @Override
            public void onConnect() {
            }
            @Override
            public void onReceiveMessage(final Object msg) {
                // The connection's handler thread must stay free to read MeldaLin's replies.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.syncIpc(clientId, "println", "Received: " + msg, -1);
                        server.syncIpc(clientId, "print", "Type a line: ", -1);
                        Object line=server.syncIpc(clientId, "read", null, -1);
                        server.syncIpc(clientId, "println", "Read: " + line, -1);
                        server.asyncIpc(clientId, "exit", null, (IpcServer.ServerIPCMessageListener) null);
                        System.exit(0);
                    }
                }).start();
            }
            @Override
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
            }
            @Override
            public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) {
                return null;
            }
        });
        System.out.println("Run: java -jar target/MeldaLin.jar " + server.getSocketPort() + " " + clientId + " command [command parameter]");
    }
}
