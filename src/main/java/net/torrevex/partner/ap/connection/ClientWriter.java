/*
 * Background writer for the sender socket that drains the inherited queue head first, on a thread
 * that sendData starts on demand. Each entry is written followed by a "\r\n^Z\r\n" terminator.
 * auth_data entries are queued at the front and block for up to fifteen seconds until ClientReader
 * marks them answered. File entries stream a local file in chunks. An entry leaves the queue once
 * it is written, while a socket error closes the writer and socket and leaves the remaining
 * entries queued.
 */
package net.torrevex.partner.ap.connection;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import com.google.common.io.ByteStreams;
import net.torrevex.partner.ap.util.TorrevexLog;

class ClientWriter extends SenderClient implements Runnable {

	private BufferedWriter writer;
	private Thread thread;
	private String threadName;
	private Socket socket;
	private static String TAG = "ClientWriter";

	public ClientWriter(OutputStream out, String threadName, Socket socket) {
		writer = new BufferedWriter(new OutputStreamWriter(out));
		this.threadName = threadName;
		this.socket = socket;
		finish = false;
	}

	public void sendData(ServerData serverData) {
		if (serverData.getType().equals("auth_data")) {
			// Authentication goes to the front so it is written before any pending data.
			vector.add(0, serverData);
		} else {
			vector.addElement(serverData);
		}

		finish = false;

		// A new thread starts only when none is running; a live thread picks up the new entry on
		// its next pass.
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, threadName);
			thread.start();
		}

	}

	public void run() {

		try {
			while (vector.size() > 0) {
				try {
					// Once finish is set the loop breaks, and entries stay queued until sendData
					// clears the flag.
					if (!finish) {

						if (this.socket.isConnected()
								&& !this.socket.isClosed()) {

							ServerData serverData = vector.elementAt(0);
							if (serverData.getType().equals("auth_data")) {
								serverData.setSendStatus(1);
								writer.write(serverData.getData());
								writer.write("\r\n^Z\r\n");
								writer.flush();
								waitForResponse(serverData, 0);
							}

							else if (serverData.getType().equals("data")) {
								writer.write(serverData.getData());
								writer.write("\r\n^Z\r\n");
								writer.flush();
							} else if (serverData.getType() == "file") {
								try {
									sendAttachmentToConnection(
											serverData.getData(),
											serverData.getUrl(), writer);
								} catch (Exception e) {
									TorrevexLog.i(TAG + e.getMessage());
									// a broken socket keeps the entry queued and is closed below
									if (e instanceof SocketException) {
										throw e;
									}
								}
							}
							// The entry is removed only after its write completes, so an exception
							// before this point leaves it at the head for the next pass.
							if (vector.size() > 0) {
								vector.removeElement(serverData);
							}

						} else {
							finish = true;
						}
					} else {
						break;
					}
				} catch (Exception io) {
					// Abnormal server disconnected
					TorrevexLog.i(TAG + io.getMessage());
					if (io instanceof SocketException) {
						finish = true;
						if (this.writer != null) {
							this.writer.close();
						}

						if (this.socket != null) {
							this.socket.close();
						}
					}
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(TAG + e.getMessage());
		}

	}

	/**
	 * Polls once a second until the reader sets status 2, the data is "QUIT", or i reaches 15, so
	 * starting from 0 it waits at most about fifteen seconds.
	 */
	public void waitForResponse(ServerData serverData, int i) {

		while ((serverData.getSendStatus() != 2)
				&& (!serverData.getData().equals("QUIT")) && i < 15) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				TorrevexLog.i(TAG + e.getMessage());
			}
			i++;
		}
	}

	public void sendAttachmentToConnection(String fileData, String path,
			BufferedWriter writer) throws Exception {
		InputStream in = null;

		try {
			writer.write(fileData + "\r\n");
			if ((path != null) && !path.equals("")) {
				if ((new File(path)).exists()) {
					in = new FileInputStream(new File(path));
					// Each pass wraps the same stream in a fresh limit, so copying resumes where
					// the last chunk stopped, and a pass that copies 0 bytes means end of file.
					// For example, a file of 2.5 chunks yields three chunk lines, and the fourth
					// pass ends the loop.
					while (true) {
						InputStream limited = ByteStreams.limit(in,
								SenderConnection.UPLOAD_BYTE_SIZE);
						ByteArrayOutputStream output = new ByteArrayOutputStream(
								SenderConnection.UPLOAD_BYTE_SIZE);

						long count = ByteStreams.copy(limited, output);

						if (count == 0) {
							break;
						}
						writer.write(output.toString() + "\r\n");
					}
				}
			}

			writer.write("\r\n^Z\r\n");
			writer.flush();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
}
