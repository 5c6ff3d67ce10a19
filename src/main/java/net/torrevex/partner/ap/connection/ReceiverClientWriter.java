/*
 * Background writer for the receiver socket that sends the shared queue head first. After each
 * entry it waits up to fifteen seconds for ReceiverClientReader to mark the entry answered.
 * Commands are written with a single CRLF, and data with a "\r\n^Z\r\n" terminator. A closed
 * socket or a socket error empties the queue and stops the thread.
 */
package net.torrevex.partner.ap.connection;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;

import net.torrevex.partner.ap.util.TorrevexLog;

class ReceiverClientWriter extends ReceiverClient implements Runnable {

	private BufferedWriter writer;
	private Thread thread;
	private String threadName;
	private Socket socket;

	public ReceiverClientWriter(OutputStream out, String threadName,
			Socket socket) {

		this.threadName = threadName;
		writer = new BufferedWriter(new OutputStreamWriter(out));
		this.socket = socket;
		finish = false;
	}

	public void sendData(ServerData serverData, Socket socket) {

		// auth_command goes to the front and returns without starting the thread or clearing
		// finish, so the next call that does so sends it. auth_data goes second, behind index 0,
		// and add(1, ...) throws when the queue is empty.
		if (serverData.getType().equals("auth_command")) {
			vector.add(0, serverData);
			return;
		} else if (serverData.getType().equals("auth_data")) {
			vector.add(1, serverData);
		} else {
			vector.addElement(serverData);
		}

		finish = false;

		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this, threadName);
			thread.start();
		}

	}

	public void run() {
		try {
			while (vector.size() > 0) {
				if (!finish) {
					try {
						if (this.socket.isConnected()
								&& !this.socket.isClosed()) {

							ServerData serverData = vector.elementAt(0);

							if (serverData.getType().equals("command")
									|| serverData.getType().equals(
											"auth_command")) {
								serverData.setSendStatus(1);
								writer.write(serverData.getData());
								writer.write("\r\n");
								writer.flush();
								waitForResponse(serverData, 0);
							} else if (serverData.getType().equals("data")
									|| serverData.getType().equals("auth_data")) {
								writer.write(serverData.getData());
								writer.write("\r\n^Z\r\n");
								writer.flush();
								serverData.setSendStatus(1);
								waitForResponse(serverData, 0);
							}

							// The entry is removed once its wait ends, whether or not a reply
							// arrived.
							if (vector.size() > 0) {
								vector.removeElement(serverData);
							}
						} else {
							finish = true;
							vector.removeAllElements();
						}
					} catch (Exception e) {

						TorrevexLog.i(e.getMessage());
						// Abnormal server disconnected
						if (e instanceof SocketException) {
							vector.removeAllElements();
							finish = true;
							if (this.writer != null) {
								this.writer.close();
							}

							if (this.socket != null) {
								this.socket.close();
							}
						}
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			TorrevexLog.i(e.getMessage());
		}

	}

	/**
	 * Sleeps one second per try until status 2, "QUIT" data, or fifteen tries from i equal to 0.
	 */
	public void waitForResponse(ServerData serverData, int i) {
		while ((serverData.getSendStatus() != 2)
				&& (!serverData.getData().equals("QUIT")) && (i < 15)) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				TorrevexLog.i(e.getMessage());
			}
			i++;
		}
	}

}
