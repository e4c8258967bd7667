/*
 * Tests MultiGameHelper's real-time multiplayer flow. The tests call its room, peer and message
 * callbacks in the order the game service would, and answer the Play Games screens the activity
 * starts. They then check the native calls in NativeSide.received and the service requests in
 * Games.requests. Before each test the helper's static instance is reset by reflection and a new
 * activity is launched, so no room or message queue carries over.
 */
package com.solbebex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;

import org.cocos2dx.lib.NativeSide;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiGameHelperTest {
	private static final String ME = "pMe", RIVAL = "pRival";
	private static final List<String> PEER = List.of(RIVAL);
	private UtilActivity activity;
	private MultiGameHelper helper;
	private Uri icon;

	@Before
	public void launch() throws Exception {
		// Clears the singleton field so that state from earlier tests does not persist into this
		// one.
		Field instance = MultiGameHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		activity = Host.launch();
		helper = MultiGameHelper.getInstance();
	}

	private void signIn() {
		NativeUtils.gameServicesSignIn();
		// The signed-in player's icon is reused for every participant, so both players' images can
		// be loaded.
		icon = Games.Players.getCurrentPlayer(activity.getCustomApiClient()).getIconImageUri();
		// Cleared so that assertions see only the calls made after sign-in.
		NativeSide.received.clear();
	}

	private Participant me(boolean connected) {
		// Participant pMe carries player id local_player, the id that sign-in reports for the
		// current player.
		return new Participant(ME, "local_player", "Player One", Participant.STATUS_JOINED, connected, icon);
	}

	private Participant rival(int status, boolean connected) {
		return new Participant(RIVAL, "p2", "Rival", status, connected, icon);
	}

	private Room room(Participant... participants) {
		return new Room("room1", participants);
	}

	private Room bothJoined() {
		return room(me(true), rival(Participant.STATUS_JOINED, true));
	}

	/**
	 * Takes the next screen started for a result and checks that it is the named Play Games
	 * action.
	 */
	private IntentForResult screen(String name) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games." + name, started.intent.getAction());
		return started;
	}

	/**
	 * Starts a quick match, then delivers room created and connected for a room where both players
	 * have joined; the waiting room screen has been started by then.
	 */
	private Room roomCreated() {
		signIn();
		MultiGameHelper.MultiStartGame();
		Room room = bothJoined();
		helper.onRoomCreated(GamesStatusCodes.STATUS_OK, room);
		helper.onConnectedToRoom(room);
		return room;
	}

	/* The service's signals, the waiting room's result last. */
	private void startedRoom() {
		Room room = roomCreated();
		IntentForResult waiting = screen("SHOW_REAL_TIME_WAITING_ROOM");
		helper.onPeersConnected(room, PEER);
		helper.onP2PConnected(RIVAL);
		helper.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
		// Peers, P2P and room connection alone do not start the game; the waiting room's result
		// below is the fourth signal.
		assertTrue(NativeSide.received.isEmpty());
		shadowOf(activity).receiveResult(waiting.intent, Activity.RESULT_OK, new Intent());
	}

	private List<String> sends() {
		List<String> sends = new ArrayList<>(Games.requests);
		// Keeps only message sends and drops create, join and leave requests.
		sends.removeIf(r -> !r.startsWith("send"));
		return sends;
	}

	@Test
	public void quickGameStartsOnceAllFourSignalsHaveCome() {
		startedRoom();
		// A quick game creates a room with no invitees and automatch for exactly one opponent.
		assertTrue(Games.requests.contains("create invite=[] automatch=1..1 accept=null"));
		// A repeated P2P signal after the start must not start the game a second time.
		helper.onP2PConnected(RIVAL);
		assertEquals(1, Collections.frequency(NativeSide.received, "onStartGame room1"));
		// The icon is 4 by 4 pixels, so the same pixel value appears 16 times.
		String pixels = "4x4 [ff1e88e5" + ",ff1e88e5".repeat(15) + "]";
		// The start comes first, then the local player's name and image, then the rival's.
		assertEquals(List.of("onStartGame room1", "onLoadUserName true Player One",
				"onLoadUserImage true " + pixels, "onLoadUserName false Rival",
				"onLoadUserImage false " + pixels), NativeSide.received);
	}

	@Test
	public void reliableMessagesGoOneAtATimeAndUnreliableToEachPeer() {
		startedRoom();
		MultiGameHelper.MultiSendMessage("move1", true);
		MultiGameHelper.MultiSendMessage("move2", true);
		// A failed send of move1 resends it, while move2 waits behind it.
		helper.onRealTimeMessageSent(GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED, 1, RIVAL);
		assertEquals(List.of("sendReliable move1 room1 pRival", "sendReliable move1 room1 pRival"), sends());
		// Confirming token 2 lets move2 go out; the unreliable ping is then sent to each peer at
		// once.
		helper.onRealTimeMessageSent(GamesStatusCodes.STATUS_OK, 2, RIVAL);
		MultiGameHelper.MultiSendMessage("ping", false);
		assertEquals(List.of("sendReliable move2 room1 pRival", "sendUnreliable ping room1 pRival"),
				sends().subList(2, 4));
	}

	@Test
	public void unconfirmedReliableMessageDisconnectsAfterTenSecondsUnlessTheRoomWasLeft() {
		startedRoom();
		MultiGameHelper.MultiSendMessage("move0", true);
		// Leaving the first room after 5000 ms must cancel its pending timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		MultiGameHelper.MultiCancelGame();
		startedRoom();
		MultiGameHelper.MultiSendMessage("move1", true);
		// 9999 ms after move1 is still within the limit, and the first room's timer, due about
		// 5000 ms into this wait, has not fired either.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
		assertFalse(NativeSide.received.contains("onRoomDisconnected"));
		// At exactly 10000 ms the room is reported disconnected and left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(NativeSide.received.contains("onRoomDisconnected"));
		assertTrue(Games.requests.contains("leave room1"));
	}

	@Test
	public void invitePlayersCreatesARoomOrCancels() {
		signIn();
		MultiGameHelper.MultiInvitePlayers();
		// Picking p2 creates a room that invites only p2, without automatch; cancelling the picker
		// only sends onCancelGame to the game.
		Intent picked = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<>(List.of("p2")));
		shadowOf(activity).receiveResult(screen("SELECT_OPPONENTS_REAL_TIME").intent, Activity.RESULT_OK, picked);
		assertTrue(Games.requests.contains("create invite=[p2] automatch=none accept=null"));
		MultiGameHelper.MultiInvitePlayers();
		shadowOf(activity).receiveResult(screen("SELECT_OPPONENTS_REAL_TIME").intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("onCancelGame"), NativeSide.received);
	}

	@Test
	public void invitationsAreJoinedFromTheInboxOrTheGame() {
		signIn();
		MultiGameHelper.MultiShowInvitations();
		Intent chosen = new Intent().putExtra(Multiplayer.EXTRA_INVITATION,
				new Invitation("inv1", rival(Participant.STATUS_JOINED, true)));
		shadowOf(activity).receiveResult(screen("SHOW_INVITATIONS").intent, Activity.RESULT_OK, chosen);
		// An invitation picked in the inbox and one accepted by the game both become join requests
		// carrying that id.
		MultiGameHelper.MultiInvitationAccepted("inv2");
		assertTrue(Games.requests.containsAll(List.of("join invite=[] automatch=none accept=inv1",
				"join invite=[] automatch=none accept=inv2")));
	}

	@Test
	public void invitationsAndMessagesReachTheGame() {
		// These callbacks reach the game even without sign-in, and the invitation carries the
		// inviter's display name.
		helper.onInvitationReceived(new Invitation("inv1", rival(Participant.STATUS_JOINED, true)));
		helper.onInvitationRemoved("inv1");
		helper.onRealTimeMessageReceived(new RealTimeMessage("hello".getBytes()));
		assertEquals(List.of("onInvitationReceived inv1 Rival", "onInvitationRemoved inv1",
				"onMessageReceived hello"), NativeSide.received);
	}

	@Test
	public void signInHandsTheConnectionHintsInvitationToTheGame() {
		Bundle hint = new Bundle();
		hint.putParcelable(Multiplayer.EXTRA_INVITATION, new Invitation("inv9", rival(Participant.STATUS_JOINED, true)));
		// The invitation in the sign-in hint reaches the game before onSignInSucceeded, and the
		// invitation listener is registered.
		activity.getCustomApiClient().connectionHint = hint;
		NativeUtils.gameServicesSignIn();
		assertEquals(List.of("onInvitationReceived inv9 Rival", "onSignInSucceeded"), NativeSide.received.subList(0, 2));
		assertTrue(NativeSide.received.contains("onLoadUserName true Player One"));
		assertTrue(Games.requests.contains("registerInvitationListener"));
	}

	@Test
	public void signInWithoutInternetFails() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, sign-in fails without connecting, and only onSignInFailed is
		// sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		NativeUtils.gameServicesSignIn();
		assertFalse(NativeUtils.isSignedIn());
		assertEquals(List.of("onSignInFailed"), NativeSide.received);
	}

	@Test
	public void losingTheInternetDuringARoomLeavesItOnReturn() {
		assertTrue(MultiGameHelper.MultiIsInternetConnected());
		startedRoom();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Losing the network alone does not leave the room; the leave is sent once the network
		// returns.
		shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onLost(null));
		assertFalse(MultiGameHelper.MultiIsInternetConnected());
		assertFalse(Games.requests.contains("leave room1"));
		shadowOf(cm).getNetworkCallbacks().forEach(c -> c.onAvailable(null));
		assertTrue(MultiGameHelper.MultiIsInternetConnected());
		assertTrue(Games.requests.contains("leave room1"));
	}

	@Test
	public void cancelGameLeavesTheRoom() {
		startedRoom();
		MultiGameHelper.MultiCancelGame();
		assertTrue(Games.requests.contains("leave room1"));
		// onLeftRoom passes the room id on to the game.
		helper.onLeftRoom(GamesStatusCodes.STATUS_OK, "room1");
		assertTrue(NativeSide.received.contains("onLeftRoom room1"));
	}

	@Test
	public void failedRoomCreationOrJoinEndsTheMatch() {
		signIn();
		MultiGameHelper.MultiStartGame();
		// A failed creation or join reports onPeerLeft with an empty id, once for each failure.
		helper.onRoomCreated(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED, null);
		helper.onJoinedRoom(GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED, null);
		assertEquals(List.of("onPeerLeft ", "onPeerLeft "), NativeSide.received);
	}

	@Test
	public void rivalLeavingBeforePlayEndsTheMatch() {
		roomCreated();
		// A rival leaving before play ends the match with the rival's id and leaves the room.
		helper.onPeerLeft(room(me(true), rival(Participant.STATUS_LEFT, false)), PEER);
		assertEquals(List.of("onPeerLeft pRival"), NativeSide.received);
		assertTrue(Games.requests.contains("leave room1"));
	}

	@Test
	public void declinesBeforePlayLeaveOrDisconnectAndAreIgnoredDuringPlay() {
		roomCreated();
		helper.onPeerDeclined(room(me(true), rival(Participant.STATUS_DECLINED, false)), PEER);
		// A decline while the local player is still connected leaves the room; remove also clears
		// that request for the check at the end.
		assertTrue(Games.requests.remove("leave room1"));
		helper.onRoomCreated(GamesStatusCodes.STATUS_OK, bothJoined());
		// Once the local player is no longer connected, a decline is reported as
		// onRoomDisconnected instead.
		helper.onPeerDeclined(room(me(false), rival(Participant.STATUS_DECLINED, false)), PEER);
		assertEquals(List.of("onRoomDisconnected"), NativeSide.received);
		startedRoom();
		// Once play has started, a decline is ignored and no leave is sent.
		helper.onPeerDeclined(room(me(true), rival(Participant.STATUS_DECLINED, false)), PEER);
		assertFalse(Games.requests.contains("leave room1"));
	}

	@Test
	public void playerIdAndTopScores() {
		// The player id is empty before sign-in.
		assertEquals("", helper.getCurrentPlayerId());
		signIn();
		assertEquals("local_player", helper.getCurrentPlayerId());
		NativeUtils.submitScore("YOUR_LEADERBOARD_ID", 50);
		helper.enableDebugLog(true);
		helper.getPlayerRank();
		// With debug logging on, the submitted score of 50 appears in the logged top scores beside
		// Player One.
		helper.getTopScores();
		assertTrue(ShadowLog.getLogsForTag("MultiGameHelper").stream()
				.anyMatch(l -> l.msg.endsWith("1 : 50  Player One")));
	}
}
