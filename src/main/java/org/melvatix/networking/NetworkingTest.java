/*
 * Prints a single line and exits.
 */
package org.melvatix.networking;

public class NetworkingTest {

	public static void main(String[] args) {
		System.out.println("Testing.");
	}

}
