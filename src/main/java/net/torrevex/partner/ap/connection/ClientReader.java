/*
 * Background reader for the sender socket, whose thread starts in the constructor and reads server
 * lines until end of stream, an "end" line or a socket error. Every line except "[]" goes to
 * SenderHandler. Lines that open a JSON object also mark the head of the inherited queue as
 * answered, then are parsed so that messages carrying msg_id reach Sender's listener under their
 * token.
 */
package net.torrevex.partner.ap.connection;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketException;

import net.torrevex.partner.ap.sender.Sender;
import net.torrevex.partner.ap.sender.SenderHandler;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.json.JSONException;
import org.json.JSONObject;

class ClientReader extends SenderClient implements Runnable {

	private BufferedReader reader;
	private Thread thread;
	private static String TAG = "ClientReader";
	private Socket socket;

	public ClientReader(InputStream in, String name, Socket socket) {
		this.reader = new BufferedReader(new InputStreamReader(in));
		this.socket = socket;
		finish = false;
		// thread is still null in a fresh instance, so each new reader starts its own thread.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, name);
			thread.start();
		}
	}

	public void run() {
		try {
			while (!finish) {
				try {
					if (this.socket.isConnected() && !this.socket.isClosed()) {
						String line = this.reader.readLine();
						// end of stream: the server closed the connection
						if (line == null) {
							finish = true;
							break;
						}
						if (!line.trim().equals("[]")) {
							SenderHandler.getInstance().result(line);
						}

						if (!line.trim().equals("")
								&& line.trim().charAt(0) == '{') {
							if (vector.size() > 0) {
								ServerData serverData = vector.elementAt(0);
								// Status 1 means ClientWriter is waiting for a reply, and setting
								// 2 ends its waitForResponse loop early.
								if (serverData.getSendStatus() == 1) {
									serverData.setSendStatus(2);
								}
							}
							evaluteValue(line.trim());
						}
						if (line.equalsIgnoreCase("end")) {
							break;
						}
					} else {
						finish = true;
					}
				} catch (Exception e) {
					TorrevexLog.i(TAG + e.getMessage());
					// Only socket errors stop the loop and close the reader and socket; other
					// exceptions are logged and reading continues.
					if (e instanceof SocketException) {
						finish = true;
						if (this.reader != null) {
							this.reader.close();
						}

						if (this.socket != null) {
							this.socket.close();
						}
					}
				}
			}

			return;
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}

	private void evaluteValue(String line) {
		try {
			JSONObject jsonObj = new JSONObject(line);
			if (jsonObj.has("msg_id")) {
				// A missing token makes get throw JSONException, which is logged, and the listener
				// is skipped.
				Sender.getInstance().fireSenderListener(
						"" + jsonObj.get("token"), line);
			}
		} catch (JSONException e) {
			TorrevexLog.i(TAG + e.getMessage());
		}
	}
}
