package net.torrevex.partner.ap.connection;

/**
 * One item queued for a socket writer: its text, its kind ("auth_command", "auth_data",
 * "command", "data", "file") and how far it got (0 new, 1 sent, 2 answered).
 */
public class ServerData {

    private final String data;
    private final String type;
    private String url;
    private int sendStatus = 0;

    public ServerData(String data, String type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }
}
