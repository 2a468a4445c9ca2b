/*
 * Runs Main in a child JVM against the in-process IpcServer and checks both sides of the exchange.
 * A second test checks the usage text printed for too few arguments. The server listener answers
 * the child's first message by driving it through print, read, println and exit calls, and records
 * what it reads. The child's stdin supplies the lines to read, and its stdout is checked for the
 * printed result.
 */
package com.meldalin;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.lanbevan.service.IpcServer;

public class MainTest {

    @Test
    public void meldaLinServesTheApplication() throws Exception {
        final IpcServer server=IpcServer.getInstance();
        for (int i=0; i<100 && IpcServer.server==null; i++)
            Thread.sleep(50);
        final String clientId=server.getNewClientId();
        final BlockingQueue<Object> received=new LinkedBlockingQueue<Object>();
        server.registClient(clientId, new IpcServer.ServerMessageListener() {
            public void onConnect() { }
            public void onReceiveMessage(final Object msg) {
                // The calls run on a new thread so the callback returns at once. The queue records
                // the child's first message, followed by the two lines it read.
                new Thread(new Runnable() {
                    public void run() {
                        received.add(msg);
                        server.syncIpc(clientId, "print", "Type: ", 10000);
                        Object line=server.syncIpc(clientId, "read", null, 10000);
                        Object nextLine=server.syncIpc(clientId, "read", null, 10000);
                        received.add(line);
                        received.add(nextLine);
                        server.syncIpc(clientId, "println", line + " " + nextLine + "!", 10000);
                        // The cast selects the ServerIPCMessageListener overload for a null
                        // listener, so no reply is awaited.
                        server.asyncIpc(clientId, "exit", null, (IpcServer.ServerIPCMessageListener) null);
                    }
                }).start();
            }
            public void onAsyncIpcMessage(Object ipcCmd, Object para, String ipcId) { }
            public Object onSyncIpcMessage(Object ipcCmd, Object para, String ipcId) { return null; }
        });
        File dir=new File("target");
        // Arguments follow the usage text: socket port, client id, then the command build with
        // parameters a and b. The working directory is target, which the first message should
        // report.
        Process child=new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", new File("target/classes").getAbsolutePath(), "com.meldalin.Main",
                String.valueOf(server.getSocketPort()), clientId, "build", "a", "b")
                .directory(dir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            OutputStream stdin=child.getOutputStream();
            stdin.write("hello\nworld\n".getBytes());
            // Closing stdin after both lines gives the child end of input once it has read them.
            stdin.close();
            assertTrue(child.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, child.exitValue());
            assertEquals(Arrays.asList(dir.getCanonicalPath(), "build", "a", "b"), received.poll(5, TimeUnit.SECONDS));
            assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
            assertEquals("world", received.poll(5, TimeUnit.SECONDS));
            // The \A delimiter reads the whole output as one token. Print leaves no newline, so
            // the prompt and the println text appear on one line.
            assertTrue(new Scanner(child.getInputStream()).useDelimiter("\\A").next().contains("Type: hello world!"));
        } finally {
            child.destroy();
        }
    }

    @Test
    public void fewerThanTwoArgumentsPrintsUsage() {
        PrintStream stdout=System.out;
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            // A single argument falls short of port and client id, so Main prints usage.
            // System.out is swapped to capture it and restored in the finally block.
            Main.main(new String[] {"52710"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("Usage:java -jar MeldaLin.jar sockPort clientId command [command parameter]" + System.lineSeparator(), out.toString());
    }
}
