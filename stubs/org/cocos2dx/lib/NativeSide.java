/*
 * Stand-in for the game's C++ side: Robolectric shadows of the native methods of NativeUtils and
 * MultiGameListener (registered in src/test/resources/robolectric.properties). Each call that
 * reaches the game is recorded in received and printed.
 */
package org.cocos2dx.lib;

import com.solbebex.services.MultiGameListener;
import com.solbebex.services.NativeUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeSide {
	public static final List<String> received = new ArrayList<>();

	static void record(String name, Object... args) {
		StringBuilder line = new StringBuilder(name);
		for (Object a : args) {
			line.append(' ').append(a instanceof Object[] ? Arrays.toString((Object[]) a)
					: a instanceof boolean[] ? Arrays.toString((boolean[]) a)
					: a instanceof int[] ? hex((int[]) a) : String.valueOf(a));
		}
		received.add(line.toString());
		System.out.println("game <- " + line);
	}

	private static String hex(int[] pixels) {
		StringBuilder s = new StringBuilder("[");
		for (int p : pixels) {
			s.append(s.length() > 1 ? "," : "").append(Integer.toHexString(p));
		}
		return s.append(']').toString();
	}

	@Implements(NativeUtils.class)
	public static class Utils {
		@Implementation
		protected static void nativeQueryIAPItems(String[] itemPks, String[] itemPrice,
				String[] itemDescription, boolean[] itemPurchased) {
			record("nativeQueryIAPItems", itemPks, itemPrice, itemDescription, itemPurchased);
		}

		@Implementation
		protected static void nativePurchaseItem(String itemPks, boolean isSucceeded) {
			record("nativePurchaseItem", itemPks, isSucceeded);
		}

		@Implementation
		protected static void nativeFBShareDialog(boolean isSucceeded) {
			record("nativeFBShareDialog", isSucceeded);
		}

		@Implementation
		protected static void nativeLoadSavedGame(String data) {
			record("nativeLoadSavedGame", data);
		}
	}

	@Implements(MultiGameListener.class)
	public static class Listener {
		@Implementation
		protected void onJoinedRoom(String roomId) {
			record("onJoinedRoom", roomId);
		}

		@Implementation
		protected void onLeftRoom(String reason) {
			record("onLeftRoom", reason);
		}

		@Implementation
		protected void onRoomDisconnected() {
			record("onRoomDisconnected");
		}

		@Implementation
		protected void onPeerLeft(String leavePlayerID) {
			record("onPeerLeft", leavePlayerID);
		}

		@Implementation
		protected void onSignInSucceeded() {
			record("onSignInSucceeded");
		}

		@Implementation
		protected void onSignInFailed() {
			record("onSignInFailed");
		}

		@Implementation
		protected void onMessageReceived(String message) {
			record("onMessageReceived", message);
		}

		@Implementation
		protected void onStopGame() {
			record("onStopGame");
		}

		@Implementation
		protected void onCancelGame() {
			record("onCancelGame");
		}

		@Implementation
		protected void onInvitationReceived(String invitationID, String inviterInfo) {
			record("onInvitationReceived", invitationID, inviterInfo);
		}

		@Implementation
		protected void onInvitationRemoved(String invitationID) {
			record("onInvitationRemoved", invitationID);
		}

		@Implementation
		protected void onStartGame(String roomID) {
			record("onStartGame", roomID);
		}

		@Implementation
		protected void onLoadUserName(boolean local, String name) {
			record("onLoadUserName", local, name);
		}

		@Implementation
		protected void onLoadUserImage(boolean local, int[] image, int width, int height) {
			record("onLoadUserImage", local, width + "x" + height, image);
		}
	}
}
