/*
 * Registers itself with the Receiver singleton in its constructor so it gets server responses, and
 * ignores any exception thrown by that call; both handlers leave their input unused.
 */
package net.torrevex.partner.ap.receiver;

import java.util.HashMap;

public class BodyReceiver implements ReceiveServerRespListener {
	
	public static String RECEIVED_BODY_TOKEN_AMQP = "cashew_boby";
	
	private HashMap<String , String> tokenMapper = new HashMap<String, String>();
	

	public BodyReceiver(){
		try{
			Receiver.getInstance().addReceiverListener(this);
		}catch(Exception e){
			
		}
	}

	public void getMessage(String message){
		
	}
	
	
	@Override
	public void listenForResponse(String token, String response) {
		
		
	}

}
