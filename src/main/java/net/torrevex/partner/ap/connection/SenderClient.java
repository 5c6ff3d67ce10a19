/*
 * Static ServerData queue and finish flag shared within this package.
 */
package net.torrevex.partner.ap.connection;

import java.util.Vector;

class SenderClient {
    protected static Vector<ServerData> vector=new Vector<ServerData>();
    protected static  boolean finish;
}
