/*
 * Background reader for the receiver socket, started by its constructor, that rebuilds server JSON
 * replies from lines. A line opening with '{' starts an object and a line ending in '}' closes it.
 * Every line in between passes through evaluteValue, which saves attachment values to temporary
 * files and fires Receiver's listener for replies with status 0. Closing an object marks the head
 * entry of the shared queue as answered, which lets ReceiverClientWriter's wait end. A closed
 * socket or a socket error empties the queue and stops the loop.
 */
package net.torrevex.partner.ap.connection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.Socket;
import java.net.SocketException;

import com.google.common.io.ByteStreams;
import net.torrevex.partner.ap.jsonReceiverModel.Header;
import net.torrevex.partner.ap.receiver.Receiver;
import net.torrevex.partner.ap.util.Helper;
import net.torrevex.partner.ap.util.TorrevexLog;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

class ReceiverClientReader extends ReceiverClient implements Runnable {

	/**
	 * Each is a JSON key followed by the opening quote of its string value; a line ending in
	 * ATT_DATA means attachment content follows on later lines.
	 */
	public static String BODY_DATA = "\"" + Header.BODY_DATA + "\":\"";
	public static String ATT_DATA = "\"" + Header.ATT_DATA + "\":\"";

	private BufferedReader reader;
	private Thread thread;
	private Socket socket;

	public ReceiverClientReader(InputStream in, String name, Socket socket) {
		this.reader = new BufferedReader(new InputStreamReader(in));
		this.socket = socket;
		finish = false;
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, name);
			thread.start();
		}
	}

	// read data from stream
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

						if (line != null && !line.trim().equals("")
								&& line.trim().charAt(0) == '{') {
							// lineStatus is a shared static field, so it stays set across lines
							// until an object closes.
							lineStatus = true;
						}

						if (lineStatus) {
							// evaluteValue may consume further lines from the reader, and it
							// returns the line with any attachment content replaced by a file
							// path.
							line = evaluteValue(line, this.reader);

							if (TorrevexLog.isLoggingEnabled) {
								TorrevexLog.i(line);
							}
						}

						if (line != null && !line.trim().equals("")
								&& line.trim().endsWith("}")) {
							lineStatus = false;

							if (vector.size() > 0) {
								ServerData serverData = vector.elementAt(0);
								if (serverData.getSendStatus() == 1) {
									serverData.setSendStatus(2);
								}
							}
						}
					} else {
						finish = true;
						vector.removeAllElements();
					}
				} catch (Exception ex) {
					if (ex != null && ex.getMessage() != null) {
						TorrevexLog.i(ex.getMessage());
					}
					// Abnormal server disconnected
					if (ex instanceof SocketException) {
						vector.removeAllElements();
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
		} catch (Exception e) {
			if (e != null && e.getMessage() != null) {
				TorrevexLog.i(e.getMessage());
			}
		}
	}

	/**
	 * Reads the stream in 2736-byte chunks, logging each line and marking the queue head answered
	 * whenever a line opens a JSON object; the stream is closed when reading ends or fails.
	 */
	public void readDataStream(InputStream in) throws Exception {
		try {

			while (true) {
				InputStream limited = ByteStreams.limit(in, 2736);
				ByteArrayOutputStream output = new ByteArrayOutputStream(2736);

				long count = ByteStreams.copy(limited, output);

				if (count == 0) {
					break;
				}

				BufferedReader reader = new BufferedReader(new StringReader(
						output.toString()));
				String line = "";
				while ((line = reader.readLine()) != null) {

					if (TorrevexLog.isLoggingEnabled) {
						TorrevexLog.i(line);
					}

					if (!line.trim().equals("")
							&& line.trim().charAt(0) == '{' && vector.size() > 0) {
						ServerData serverData = vector.elementAt(0);
						if (serverData.getSendStatus() == 1) {
							serverData.setSendStatus(2);
						}
					}
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private String evaluteValue(String line, BufferedReader reader) {

		try {
			line = getAttachmentContent(line, reader);
			JSONObject jsonObj = new JSONObject(line);
			if (jsonObj.has("status")) {
				String status = "";
				Object statusValue = jsonObj.get("status");
				// status may arrive as a string or an integer; any other type leaves it empty, so
				// the listener is not fired.
				if (statusValue instanceof String) {
					status = jsonObj.getString("status");
				}

				if (statusValue instanceof Integer) {
					status = jsonObj.getInt("status") + "";
				}

				if (status.equals("0")) {
					if ((jsonObj.has("msg_ids") || jsonObj.has("msg_id") || jsonObj
							.has("token"))) {
						// optString yields an empty string when token is absent, as in replies
						// that carry only msg_ids.
						Receiver.getInstance().fireReceiverListener(
								jsonObj.optString("token"), line);
					}
				}
			}
		} catch (JSONException e) {
			TorrevexLog.i(e.getMessage());
		} catch (IOException e) {
			TorrevexLog.i(e.getMessage());
		}
		return line;
	}

	private String getAttachmentContent(String line, BufferedReader reader)
			throws IOException {
		// Example: a line ending in ATT_DATA, followed by the lines "abc", "def" and "\"}", writes
		// "abcdef" to a new file. The method then rechecks the line plus the file path plus "\"}",
		// and it recurses again only if that terminating line itself ends with ATT_DATA.
		if (line.endsWith(ATT_DATA)) {
			String filePath = getTempFilePath();
			FileOutputStream fileOutputStream = saveAttachmentToLocalFolderPath(filePath);
			String tmp = "";

			while ((tmp = reader.readLine()) != null) {
				if ((tmp.trim().equals("")) || (tmp.contains("}"))) {
					break;
				}

				// Line breaks are not written, so the file holds the value's lines joined
				// together; getBytes uses the platform charset.
				byte[] b = tmp.getBytes();
				for (int i = 0; i < b.length; i++) {
					fileOutputStream.write(b[i]);
				}

			}

			fileOutputStream.flush();
			fileOutputStream.close();
			line = getAttachmentContent(line + filePath + tmp, reader);
		}

		return line;
	}

	public FileOutputStream saveAttachmentToLocalFolderPath(String filePath) {

		// Returns null, after logging, when the file cannot be opened.
		FileOutputStream outputStream = null;

		try {
			outputStream = new FileOutputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			TorrevexLog.i(e.getMessage());
		}

		return outputStream;
	}

	private String getTempFilePath() throws IOException {
		// The current time in milliseconds serves only as the prefix, and createTempFile adds a
		// unique part so that names do not collide.
		return File.createTempFile("" + System.currentTimeMillis(), ".txt",
				new File(Helper.getCashewnutFolderPath("attachment"))).getPath();
	}
}
