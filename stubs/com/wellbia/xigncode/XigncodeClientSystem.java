/*
 * Stand-in for the anti-cheat SDK's callback interface (the native SDK is not served by any registry).
 */
package com.wellbia.xigncode;

public class XigncodeClientSystem {

	public interface Callback {
		void OnHackDetected(int code, String reason);

		void OnLog(String msg);

		int SendPacket(byte[] packet);
	}
}
