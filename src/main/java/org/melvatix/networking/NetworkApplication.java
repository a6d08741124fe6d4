/*
 * Callback contract: received bytes, status text and error text.
 */
package org.melvatix.networking;

public interface NetworkApplication {

	public void receiveMessage(byte[] msg);
	
	public void systemMessage(String msg);
	
	public void errorMessage(String msg);
	
}
