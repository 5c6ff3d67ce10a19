/*
 * A singleton client for the outgoing relay. It connects to a fixed host and port, authenticates
 * with a single "01"-prefixed JSON key frame, and sends ServerData through a ClientWriter.
 * `getInstance` creates the instance once and, on every call, tries again to build the static key
 * until account data yields one. `connect` opens a socket only when none is live and the key is
 * set, resetting the shared status flags so `send` builds a writer and reader for the new socket.
 * `closeConnection` sends QUIT before closing.
 */
package net.torrevex.partner.ap.connection;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import net.torrevex.partner.ap.util.TorrevexLog;

public class SenderConnection{
    private static final int OUTGOING_PORT = 4465;
    private static final String OUTGOING_URL="outgoing.relay-host.example";
    private static SenderConnection instance;
    ClientWriter clientwriter = null;
    ClientReader clientReader = null;
    /**
     * The key is static, so once it is built it outlives the instance and is never rebuilt.
     */
    private static String key="";
    Socket clientSocket = null;

    private static String TAG = "SenderConnection";
    public static int UPLOAD_BYTE_SIZE = 1024;

    private static final int SOCKET_STATUS_UNINITIALIZED = -1;
    private static final int SOCKET_STATUS_CONNECTED = 1;


    public static final boolean DEBUG = true;

    private SenderConnection(){

    }

    private static int readerStatus = SOCKET_STATUS_UNINITIALIZED;
    private static int writerStatus = SOCKET_STATUS_UNINITIALIZED;

    public static SenderConnection getInstance(){
        if(instance==null){
            instance = new SenderConnection();
        }
        try {
            // The key is built from `ReceiverConnection.authKey`, so both relays authenticate with
            // the same Base64 account values.
            if (key == null || key.trim().equals("")) {
                String authKey = ReceiverConnection.authKey();
                // Auth payload prefixed with "01": the auth key in JSON
                if(!authKey.equals(""))
                {
                    // For example, an auth key of `a:b:c` gives `01{"key":"a:b:c"}` followed by a
                    // newline.
                    key = "01{\"key\":\"" + authKey + "\"}" + "\n";
                }
            }
        }catch (Exception e){
            // The failure is only logged, so `key` stays "" and the next call tries again.
            TorrevexLog.i(TAG+e.getMessage());
        }
        return instance;
    }

    public Socket connect(){
        // A socket closed locally still reports `isConnected` as true, so `isClosed` triggers the
        // reconnect.
        if(clientSocket==null||!clientSocket.isConnected()||clientSocket.isClosed()) {
            try {
                if (key != null && !key.trim().equals("")) {
                    readerStatus = SOCKET_STATUS_UNINITIALIZED;
                    writerStatus = SOCKET_STATUS_UNINITIALIZED;
                    clientSocket = new Socket(OUTGOING_URL, OUTGOING_PORT);
                    // Unlike the incoming relay, no separate AUTH command is sent here; the key
                    // frame alone authenticates, and this first send builds the writer and reader.
                    SenderConnection.getInstance().send(clientSocket, new ServerData(key, "auth_data"));
                }
            } catch (UnknownHostException ue) {
                TorrevexLog.i(TAG + ue.getMessage());
            } catch (IOException ioe){
                TorrevexLog.i(TAG+ioe.getMessage());
            }
        }
        return clientSocket;
    }


    public void send(Socket clientSocket, ServerData sd) throws IOException {

        if(clientwriter==null||writerStatus!=SOCKET_STATUS_CONNECTED) {
            writerStatus=SOCKET_STATUS_CONNECTED;
            clientwriter = new ClientWriter(clientSocket.getOutputStream(), "client", clientSocket);
        }
        if(clientReader==null||readerStatus!=SOCKET_STATUS_CONNECTED) {
            readerStatus=SOCKET_STATUS_CONNECTED;
            clientReader = new ClientReader(clientSocket.getInputStream(), "client", clientSocket);
        }
        // This writer's `sendData` takes only the frame, not the socket.
        clientwriter.sendData(sd);

    }

    public void closeConnection(){
        if(clientSocket!=null&&clientSocket.isConnected()) {
            try {
                // If sending QUIT throws, the close is skipped and only a log line records the
                // failure.
                send(clientSocket,new ServerData("QUIT","command"));
                clientSocket.close();
            } catch (IOException e) {
                TorrevexLog.i(TAG+e.getMessage());
            }
        }
    }

}
