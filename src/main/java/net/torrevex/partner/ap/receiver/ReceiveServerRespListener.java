/*
 * Callback receiving each delivered message's routing key and raw response text.
 */
package net.torrevex.partner.ap.receiver;

public interface ReceiveServerRespListener {
	public void listenForResponse(String routingKey, String response);
}
