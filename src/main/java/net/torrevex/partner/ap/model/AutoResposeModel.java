/*
 * Holds the data for an automatic reply through getters and setters: the target ID, the reply text
 * and a time stored as a long; nothing is checked or derived.
 */
package net.torrevex.partner.ap.model;

public class AutoResposeModel {

	String toCashewId;

	String autoResMessage;

	long time;

	public String getToCashewId() {
		return toCashewId;
	}

	public void setToCashewId(String toCashewId) {
		this.toCashewId = toCashewId;
	}

	public String getAutoResMessage() {
		return autoResMessage;
	}

	public void setAutoResMessage(String autoResMessage) {
		this.autoResMessage = autoResMessage;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	
}
