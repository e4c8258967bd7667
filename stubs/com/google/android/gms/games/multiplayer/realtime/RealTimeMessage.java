/* Stand-in for a received Play Games real-time message. */
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
	private final byte[] messageData;

	public RealTimeMessage(byte[] messageData) {
		this.messageData = messageData;
	}

	public byte[] getMessageData() {
		return messageData;
	}
}
