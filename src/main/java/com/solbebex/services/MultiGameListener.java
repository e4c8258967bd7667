/*
 * Declares the multiplayer listener's callbacks as native methods. Each call runs code in the
 * game's native library, so every method needs a linked native implementation before its event
 * fires.
 */
package com.solbebex.services;

/* Hands each multiplayer event to the game's C++ side. */
public class MultiGameListener implements MultiGameHelper.IMultiGameListener {
	public native void onJoinedRoom(String roomId);
	public native void onLeftRoom(String reason);
	public native void onRoomDisconnected();
	public native void onPeerLeft(String leavePlayerID);
	public native void onSignInSucceeded();
	public native void onSignInFailed();
	public native void onMessageReceived(String message);
	public native void onStopGame();
	public native void onCancelGame();
	public native void onInvitationReceived(String invitationID, String inviterInfo);
	public native void onInvitationRemoved(String invitationID);
	public native void onStartGame(String roomID);
	/**
	 * local is true for the signed-in player and false for the opponent.
	 */
	public native void onLoadUserName(boolean local, String name);
	public native void onLoadUserImage(boolean local, int[] image, int width, int height);
}
