/*
 * Replaces System.out with a stream that sends each printed string as a UDP broadcast on port
 * 3563, and also holds the listener that prints such broadcasts. Constructing the class installs
 * it as System.out. The print(String), println(String) and println() calls each start a thread
 * that sends the message followed by a byte-count trailer. main builds an instance and then loops
 * forever, writing each received datagram to the console stream captured before the swap.
 */
package gov.welbelio.nls.dtb.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemOutDebug extends PrintStream {

    /**
     * Drops every byte, so writes that reach the underlying stream produce no output.
     */
    static private class NullOut extends OutputStream {
        @Override
        public void write(int arg0) throws IOException {
        }
    }

    /**
     * Captured when the class loads, before any constructor calls System.setOut, so the listener
     * still writes to the real console.
     */
    static private PrintStream consoleOut = System.out;

    static private int DEBUG_PORT = 3563;

    public SystemOutDebug() {
        super(new NullOut());
        System.setOut(this);
    }

    @Override
    public synchronized void print(String x)
    {
        debugMsg(x);
    }

    public void debugMsg(String dbgmsg) {
        broadcastDebugMessage(dbgmsg);
    }

    @Override
    public void println()
    {
        debugMsg("");
    }

    @Override
    public synchronized void println(String c)
    {
        debugMsg(c);
    }

    /**
     * Starts one new thread per message, so messages sent close together may arrive out of order.
     * Failures go to System.err, not System.out, so a failure report is not broadcast again
     * through this stream.
     */
    public static void broadcastDebugMessage(final String dbgmsg) {
        new Thread() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    // Encodes with the platform default charset. The trailer counts these bytes;
                    // for example "hello" gives "---- End of Debug Message of 5 bytes. ---- ".
                    byte[] sendData = dbgmsg.getBytes();

                    InetAddress broadcastIP = InetAddress.getByName("255.255.255.255");
                    DatagramPacket packet = new DatagramPacket(sendData, sendData.length, broadcastIP, DEBUG_PORT);
                    socket.send(packet);
                    String msg =  "---- End of Debug Message of " + sendData.length + " bytes. ---- ";
                    byte[] sendData2 = msg.getBytes();
                    packet = new DatagramPacket(sendData2, sendData2.length, broadcastIP, DEBUG_PORT);
                    socket.send(packet);

                    socket.close();
                } catch (UnknownHostException ex) {
                    System.err.println(ex);
                    System.err.println( SystemOutDebug.getStackTrace(ex) );
                } catch (Exception ex) {
                    System.err.println(ex);
                    System.err.println( SystemOutDebug.getStackTrace( ex ) );
                } finally {
                    if (socket != null) socket.close();
                }
            }
        }.start();
    }

    /**
     * Binds the debug port and blocks forever, printing each datagram with a "DEBUG: " prefix.
     * Datagrams larger than the 4096-byte buffer are truncated to fit.
     */
    public void debugMessageListener() {
        try {
            DatagramSocket clientSocket = new DatagramSocket(DEBUG_PORT);
            byte[] receiveData = new byte[4096];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            while(true) {
                clientSocket.receive(receivePacket);
                // Uses the received length so that only this datagram's bytes are decoded, not
                // leftovers from a longer earlier one.
                String incomingMsg = new String(receivePacket.getData(), 0, receivePacket.getLength());
                consoleOut.println("DEBUG: " + incomingMsg);

            }
        } catch (UnknownHostException ex) {
            consoleOut.println( "SoControl:UnknownHostException : " + ex.getLocalizedMessage() );
        } catch (IOException ex) {
            consoleOut.println( "SoControl:IOException : " + ex.getLocalizedMessage() );
        }
    }

    public static void main(String[]args) {
        new SystemOutDebug().debugMessageListener();
    }

    /**
     * Renders the throwable's full stack trace into a string, flushing the writer so nothing stays
     * buffered.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        printWriter.flush();
        return writer.toString();
    }
}
