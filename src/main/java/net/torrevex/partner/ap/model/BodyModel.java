/*
 * Pairs a message's body text with the local id of its header; getBodyDataAmqp creates one for
 * each push carrying body_data.
 */
package net.torrevex.partner.ap.model;

/**
 * The text body of a message.
 */
public class BodyModel {

    private int localHeaderId;
    private String body;

    public int getLocalHeaderId() { return localHeaderId; }
    public void setLocalHeaderId(int localHeaderId) { this.localHeaderId = localHeaderId; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
}
