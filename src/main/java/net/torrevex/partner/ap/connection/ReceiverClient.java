/*
 * Static state shared by all receiver readers and writers: the queue, the stop flag and the
 * in-object flag.
 */
package net.torrevex.partner.ap.connection;

import java.util.Vector;

class ReceiverClient {

	protected static Vector<ServerData> vector = new Vector<ServerData>();
	protected static boolean finish;
	protected static boolean lineStatus;
}
