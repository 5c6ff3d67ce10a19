package net.torrevex.partner.ap.sender;

/**
 * Implementations get a token with the raw reply and ignore tokens they did not issue.
 */
public interface SendServerRespListener {
    /*
     * Need to listen for messages from the server once client sends the message to the server
     */
    public void listenForResponse (String token, String message);
}
