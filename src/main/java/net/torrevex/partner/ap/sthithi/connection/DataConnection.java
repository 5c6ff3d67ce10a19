/*
 * Abstract request interface: POST, GET and push calls each take a URL and form pairs and return
 * the server's reply as a string.
 */
package net.torrevex.partner.ap.sthithi.connection;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public abstract class DataConnection {
    public abstract String sendPost(String url, ArrayList<NameValuePair> name_val_p);

    public abstract String sendGetRequest(String url, ArrayList<NameValuePair> nameValuePairs);

    public abstract String sendPnsRequest(String url, ArrayList<NameValuePair> name_val_p);
}
