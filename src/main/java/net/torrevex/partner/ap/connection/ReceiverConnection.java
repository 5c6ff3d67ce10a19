/*
 * A singleton client for the incoming relay. It opens a TCP socket to a fixed host and port and
 * authenticates with an AUTH command followed by a JSON-wrapped key built from the stored profile
 * and account. Each ServerData frame then goes out through a writer and reader that are created on
 * first use. The socket and the two status flags are static, so every instance shares them, while
 * the writer, the reader and the key belong to each instance. `connect` resets the flags so that
 * the next `send` binds a fresh writer and reader to the new socket.
 */
package net.torrevex.partner.ap.connection;

import java.io.IOException;
import java.net.Socket;

import net.torrevex.partner.ap.database.ProfileStore;
import net.torrevex.partner.ap.database.mappers.DBAccountsMapper;
import net.torrevex.partner.ap.model.AccountsModel;
import net.torrevex.partner.ap.model.TorrevexDataModel;
import net.torrevex.partner.ap.util.Base64;

public class ReceiverConnection {

    private static final int INCOMING_PORT = 9993;
    private static final String INCOMING_URL="incoming.relay-host.example";
    private static ReceiverConnection instance;
    ReceiverClientWriter clientwriter = null;
    ReceiverClientReader clientReader = null;
    private static Socket clientSocket;
    public static final String COMMAND_AUTH ="AUTH";
    public static final String COMMAND_QUIT ="QUIT" ;

    private static final int SOCKET_STATUS_UNINITIALIZED = -1;
    private static final int SOCKET_STATUS_CONNECTED = 1;

    /**
     * These flags are static and shared across instances. `connect` sets them back to
     * uninitialized for each new socket, which forces `send` to rebuild its writer and reader
     * instead of reusing ones bound to the streams of a previous socket.
     */
    private static int readerStatus = SOCKET_STATUS_UNINITIALIZED;
    private static int writerStatus = SOCKET_STATUS_UNINITIALIZED;

    public static final boolean DEBUG = true;

    String key="";

    private ReceiverConnection() {
        try {
            // The field initializer has already set `key` to "" by the time this body runs, so the
            // branch is taken on every construction.
            if (key == null || key.trim().equals("")) {
                String authKey = authKey();
                // Auth payload: the auth key in JSON
                if (!authKey.equals("")) {
                    // For example, an auth key of `a:b:c` becomes `{"key":"a:b:c"}` followed by a
                    // newline.
                    key = "{\"key\":\"" + authKey + "\"}" + "\n";
                }
            }
        }catch(Exception e){
            // Any failure, such as a missing profile or account throwing, leaves `key` as "", so
            // `getInstance` builds a new instance on its next call.
            e.printStackTrace();
        }
    }

    /** Base64 id, password and account id joined by ':'; "" when one is empty. */
    public static String authKey() {
        // A null model or a null field throws here. The constructor catches that;
        // `SenderConnection.getInstance` also catches it.
        ProfileStore profileStore = ProfileStore.getInstance();
        DBAccountsMapper accountMapper = DBAccountsMapper.getInstance();
        TorrevexDataModel torrevexModel = profileStore.getTorrevexData();
        AccountsModel model = accountMapper.getAccount();
        String torrevexId = Base64.toBase64(torrevexModel.getTorrevexId().getBytes(),true);
        String password = Base64.toBase64(torrevexModel.getPassword().getBytes(),true);
        String cashewnutId = Base64.toBase64(model.getCashewnutId().getBytes(),true);

        if (!torrevexId.trim().equals("") && !password.trim().equals("") && !cashewnutId.trim().equals("")) {
            return torrevexId + ":" + password + ":" + cashewnutId;
        }
        return "";
    }

    public static ReceiverConnection getInstance(){
        // built again until the stored account gives it a key
        if(instance==null||instance.key.trim().equals("")){
            instance = new ReceiverConnection();
        }
        return instance;
    }

    public Socket connect(){
        // `isConnected` stays true after a local close, so `isClosed` is the check that catches a
        // socket this class has already closed.
        if(clientSocket==null||!clientSocket.isConnected()||clientSocket.isClosed()) {
            try {
                // Without a key, no socket is opened and the old value of `clientSocket`, possibly
                // null, is returned.
                if(key!=null&&!key.trim().equals("")) {
                    readerStatus = SOCKET_STATUS_UNINITIALIZED;
                    writerStatus = SOCKET_STATUS_UNINITIALIZED;
                    clientSocket = new Socket(INCOMING_URL,INCOMING_PORT);
                    // The first `send` also creates the writer and reader for this socket, because
                    // the flags were just reset.
                    ReceiverConnection.getInstance().send(clientSocket,new ServerData(COMMAND_AUTH,"auth_command"));
                    ReceiverConnection.getInstance().send(clientSocket,new ServerData(key,"auth_data"));
                }
            } catch (Exception e) {
                // If the socket opened but a send failed, the new socket is still returned.
                e.printStackTrace();
            }
        }
        return clientSocket;
    }

    public void send(Socket clientSocket, ServerData sd) throws IOException {
            // The flag is set before the writer is built. If the writer's constructor throws, the
            // flag stays connected and only a null `clientwriter` will cause another attempt.
            if(clientwriter==null||writerStatus!=SOCKET_STATUS_CONNECTED) {
                writerStatus=SOCKET_STATUS_CONNECTED;
                clientwriter = new ReceiverClientWriter(clientSocket.getOutputStream(), "client", clientSocket);
            }
            if(clientReader==null||readerStatus!=SOCKET_STATUS_CONNECTED) {
                readerStatus=SOCKET_STATUS_CONNECTED;
                clientReader = new ReceiverClientReader(clientSocket.getInputStream(), "client", clientSocket);
            }
            clientwriter.sendData(sd, clientSocket);

    }

    public void closeAuth(){
        if(clientSocket!=null&&clientSocket.isConnected()) {
            try {
                // If the QUIT send throws, `closeConnection` is skipped and the socket stays open.
                send(clientSocket,new ServerData(COMMAND_QUIT,"command"));
                closeConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Neither the writer nor the flags are cleared here; `connect` resets the flags when it opens
     * the next socket.
     */
    public void closeConnection(){
        if(clientSocket!=null&&clientSocket.isConnected()) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
