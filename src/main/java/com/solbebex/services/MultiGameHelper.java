/*
 * A singleton that bridges Google Play Games real-time multiplayer to one IMultiGameListener. The
 * static Multi* methods post work to the activity's UI thread. That work creates or joins a
 * two-player room, and the room callbacks then show the waiting room. Four readiness flags must
 * all be set, in any order, before startGame fires onStartGame once per room and sends player
 * names and pictures. Reliable messages go out one at a time: the others wait in a queue until
 * onRealTimeMessageSent reports success, and a 10 s watchdog leaves the room if that never comes.
 * onCreate and setGameHelper must run before any room or message call, because they supply the
 * activity, listener, handler and API client.
 */
package com.solbebex.services;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.solbebex.services.basegameutils.GameHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One object is registered as the room, message, status, invitation and reliable-send callback, so
 * every Play Games event for a room lands in this class and shares the same fields.
 */
public class MultiGameHelper implements IActivityBehaviour , RoomUpdateListener,RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener, RealTimeMultiplayer.ReliableMessageSentCallback{
	
	/**
	 * Created on the first getInstance call, and then shared by every static Multi* entry point
	 * and by the runnables they post.
	 */
	private static MultiGameHelper instance = null;
	private Activity mActivity = null;
	private GameHelper mGameHelper = null;
	private IMultiGameListener mListener = null;
	/**
	 * Refreshed from each room callback through updateRoom and onConnectedToRoom. P2PSendMessage
	 * and transferUserPictures walk this list.
	 */
	private ArrayList<Participant> mParticipants = null;
	private String mRoomId = null;
	/**
	 * This device's participant id in the current room, mapped from the signed-in player id in
	 * onConnectedToRoom. It is cleared by a successful leaveRoom.
	 */
	private String mMyId =null;
	/**
	 * Set by startGame and cleared by resetGameVariables. Before play, peer events may end the
	 * room. During play, only onDisconnectedFromRoom does, and canSendMessage allows sending only
	 * while this is true.
	 */
	private boolean mPlaying=false;
	private boolean mDebugLog = false;
	/**
	 * Set when leaveRoom had no room or no sign-in. It keeps shouldStartGame false until the next
	 * resetGameVariables.
	 */
	private boolean apiLeft=false;
	/**
	 * Written only by onInternetConnect and onInternetDisconnect, so it reads false until the
	 * first connect call.
	 */
	private boolean isHaveInternet = false;
	/**
	 * The four flags below are checked together by isAllPlayerConnected. They are set by
	 * onP2PConnected, onPeersConnected, onRoomConnected and a waiting-room RESULT_OK, in that
	 * field order.
	 */
	private boolean isP2PConnected = false;
	private boolean isPeerConnected = false;
	private boolean isRoomConnected= false;
	private boolean isActivityResult=false;
	/**
	 * Set on internet loss. The next onInternetConnect then leaves the room, and a successful
	 * leave clears it through resetGameVariables.
	 */
	private boolean isDisconnected = false;
	
	// ---------- EVENTS INTERFACE
	public interface IMultiGameListener {
	       public void onJoinedRoom(String roomId);
	       public void onLeftRoom(String reason);
	       public void onRoomDisconnected();
	       public void onPeerLeft(String leavePlayerID);
	       public void onSignInSucceeded();
	       public void onSignInFailed();
	       public void onMessageReceived(String message);
	       public void onStopGame();
	       public void onCancelGame();
	       /**
	        * inviterInfo carries the inviter's display name.
	        */
	       public void onInvitationReceived(String invitationID,String inviterInfo);
	       public void onInvitationRemoved(String invitationID);
	       public void onStartGame(String roomID);
	       public void onLoadUserName(boolean local, String name);
	       /**
	        * image holds width*height packed ARGB_8888 pixels in row-major order, as produced by
	        * BitmapToRaw.
	        */
	       public void onLoadUserImage(boolean local, int [] image,int width,int height);
	    }
	
	// ---------- SINGLETON INSTANCE
	public static MultiGameHelper getInstance(){
		
		if (instance == null){
			instance = new MultiGameHelper();
		}
	   		    
	    return instance;		
	}
	
	private MultiGameHelper(){		
	}
	
	public Activity getActivity(){
	    return mActivity;
	}
	
	public void setGameHelper(GameHelper gameHelper){
		mGameHelper = gameHelper;
	}

	@Override
	public void onCreate(Activity activity) {
		
		// Each call replaces the activity, listener and handler. Callbacks that arrive before the
		// first call would find them null.
		mActivity = activity; 
	    mListener = new MultiGameListener();		
	    mHandler = new Handler();
	}
	
	@Override
	public void onResume() {
		    debugLog("onResume");
	}

	/**
	 * Handles only the three RC_* codes started by this class, and ignores any other code. The
	 * hosting activity has to forward its results here.
	 */
	public void onActivityResult(int requestCode, int res, Intent data) {		
		
			switch (requestCode) {
			case RC_SELECT_PLAYERS:
				// we got the result from the "select players" UI -- ready to create the
				// room
				if (res != Activity.RESULT_OK) {
					// user canceled
						mListener.onCancelGame();
						return;
				}

				// get the invitee list
				final ArrayList<String> invitees = data
						.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

			
				// Both values default to 0 when the extra is missing. A minimum of 0 means no
				// auto-match slots, so the room holds only the chosen invitees.
				int minAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
				int maxAutoMatchPlayers = data.getIntExtra(
						Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

				// get auto-match criteria
				Bundle autoMatchCriteria = null;
				if (minAutoMatchPlayers > 0) {
					// For example, choosing one auto-pick slot gives min 1 and max 1, and criteria
					// of (1, 1, 0) with exclusive bitmask 0.
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
							minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				} else {
					autoMatchCriteria = null;
				}

				// create the room
				RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
				roomConfigBuilder.addPlayersToInvite(invitees);
				if (autoMatchCriteria != null) {
					roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
					
				}
				RoomConfig roomConfig = roomConfigBuilder.build();
				// The outcome arrives asynchronously in onRoomCreated.
				Games.RealTimeMultiplayer.create(mGameHelper.getApiClient(), roomConfig);


				break;
			case RC_INVITATION_INBOX:
				if (res != Activity.RESULT_OK) {
					// user canceled
					mListener.onCancelGame();
					return;
				}
				// Only a non-null invitation is joined. Otherwise nothing happens and the listener
				// is not told.
				Invitation inv = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

				if (inv != null) {
					// accept invitation
					RoomConfig.Builder roomConfigBuilder1 = makeBasicRoomConfigBuilder();
					roomConfigBuilder1.setInvitationIdToAccept(inv.getInvitationId());

					// The outcome arrives asynchronously in onJoinedRoom.
					Games.RealTimeMultiplayer.join(mGameHelper.getApiClient(), roomConfigBuilder1.build());
					

				}
				break;

			case RC_WAITING_ROOM:
				Log.d(TAG, "onActivityResult with requestCode == RC_WAITING_ROOM, "
						+ "responseCode=" + res + ", intent=" + data);


				if (res == Activity.RESULT_OK) {
					// This supplies the last readiness flag. If the peer, P2P and room callbacks
					// have not all arrived yet, whichever of them comes last starts the game
					// instead.
					isActivityResult = true;
					if( isAllPlayerConnected()){
						startGame();
					}
				} else if (res == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
					// Leaving from the waiting room ends the room without onCancelGame, while
					// cancelling it also reports onCancelGame.
					leaveRoom();
				}
				else if (res == Activity.RESULT_CANCELED){
					leaveRoom();
					mListener.onCancelGame();
				}
				break;

			default:
				break;
			}
		
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		
		String id = invitation.getInvitationId();
		String inviterName = invitation.getInviter().getDisplayName();
	
		mListener.onInvitationReceived(id,inviterName);
		
	}

	@Override
	public void onInvitationRemoved(String invitationID) {
		
		mListener.onInvitationRemoved(invitationID);
	}
	/**
	 * Listener callbacks 
	 */
	public void onConnected(Bundle connectionHint) {
	
		// Registered again on every connect, so invitations that arrive while connected reach
		// onInvitationReceived.
		Games.Invitations.registerInvitationListener(mGameHelper.getApiClient(), this);
		
		// The hint carries an invitation only when one started the connection. It is reported the
		// same way as a live invitation, and joining waits for acceptInvitation.
		if (connectionHint != null) {
			
			debugLog("onConnected: connection hint provided. Checking for invite.");
			Invitation inv =	connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
			if (inv != null && inv.getInvitationId() != null) {
				debugLog("onConnected: connection hint has a room invite!");
               
				String id=inv.getInvitationId();
				String inviterName =inv.getInviter().getDisplayName();
			
				mListener.onInvitationReceived(id,inviterName);
			}
		}
	}

	@Override
	public void onRoomCreated(int statusCode, Room room) {
		   debugLog("onRoomCreated");
			if (statusCode != GamesStatusCodes.STATUS_OK) {
				Log.e(TAG, "onRoomCreated Failed, status" + statusCode+", " + room+")");
				// Reported like a failed join: a peer leaving, with an empty id.
				mListener.onPeerLeft("");
				return;
			}
			// The id is stored before the waiting room opens, so leaveRoom can find the room if
			// the user backs out.
			mRoomId=room.getRoomId();			
			// Clears flags, queue and watchdog left over from any earlier room before the new one
			// starts its handshake.
			resetGameVariables();			
			showWaitingRoom(room);			
		}
	
	/**
	 * Called on room creation, on join, and after a successful leave. mRoomId, mMyId and
	 * mParticipants are left alone. The pending watchdog is removed from the handler before its
	 * reference is dropped, so it cannot fire later.
	 */
	void resetGameVariables() {
		
		mPlaying = false;	
		apiLeft = false;
		ReliableMessages="";
		QueueMessages.clear();
		
		isP2PConnected = false;
		isPeerConnected = false;
		isRoomConnected= false;
		isActivityResult=false;
		isDisconnected = false;
		mHandler.removeCallbacks(mRunnable);
		mRunnable = null;
		
	}

	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		 debugLog("onJoinedRoom");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "onJoinedRoom Failed, status "+ statusCode+", " + room+")");
			mListener.onPeerLeft("");
			return;
		}		
        // Keeps an id already set by onConnectedToRoom, if that callback arrived first.
        if (mRoomId == null){
        	mRoomId =room.getRoomId();
        }
		// Only the join path reports onJoinedRoom. The creator path in onRoomCreated goes straight
		// to the waiting room.
		mListener.onJoinedRoom(mRoomId);
		resetGameVariables();
		showWaitingRoom(room);
		
		
	}

	@Override
	public void onLeftRoom(int statusCode, String roomId) {
        debugLog("|--->onLeftRoom " + roomId);  
		// statusCode is not examined, so the listener hears of every leave outcome.
		mListener.onLeftRoom(roomId);
	}
	
	@Override
	public void onRoomConnected(int statusCode, Room room) {	
		
		Log.d(TAG, "onRoomConnected");
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			Log.e(TAG, "onRoomConnected Failed, status " + statusCode);
			return;
		}
		// A failed status returns before this, so the room-connected flag stays false and the game
		// cannot start.
		updateRoom(room);
		isRoomConnected = true;
		if( isAllPlayerConnected()){
			startGame();
		}
		
	}
	
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
		//PACKET HANDLER
	    byte[] messageData = realTimeMessage.getMessageData();
		// The bytes are decoded with the platform default charset, which matches the plain
		// getBytes() used by P2PSendMessage.
		String message = new String(messageData);
	    debugLog("onRealTimeMessageReceived " + message);
	    mListener.onMessageReceived(message);
	}
	
	@Override
	public void onRoomConnecting(Room room) {
        debugLog("onRoomConnecting)");
		updateRoom(room);
	}

	@Override
	public void onRoomAutoMatching(Room room) {
		 debugLog("onRoomAutoMatching)");
		updateRoom(room);
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> participantIds) {
		 debugLog("onPeerInvitedToRoom");
			updateRoom(room);
	}

	@Override
	public void onPeerDeclined(Room room, List<String> participantIds) {
		 debugLog("onPeerDeclined");
			updateRoom(room);
			// Before play, 1 connected means only this device is left, so the room is left. 0
			// connected is reported as a disconnect. 2 or more keeps waiting.
			if (!mPlaying) {
				if(countConnectedPlayers(room)==1) { //me
					leaveRoom();
				}else if(countConnectedPlayers(room)==0) {//all
					mListener.onRoomDisconnected();
				}
			}
	}
	

	@Override
	public void onPeerJoined(Room room, List<String> participantIds) {
		 debugLog("onPeerJoined");
			updateRoom(room);
	}


	@Override
	public void onPeerLeft(Room room, List<String> peersWhoLeft) {
			
		debugLog("|--->onPeerLeft");
		updateRoom(room);
		debugLog("Connection Count " + countConnectedPlayers(room));
		
		// Example: in a two-player room, the opponent leaves before play, the count drops to 1,
		// the first departed id is reported, and the room is left. Once playing, nothing happens
		// here.
		if (!mPlaying) {
			if (countConnectedPlayers(room) < 2) {
				
				mListener.onPeerLeft(peersWhoLeft.get(0));
				leaveRoom();
			}
		}
	}


	@Override
	public void onConnectedToRoom(Room room) {
		debugLog("onConnectedToRoom");
		mParticipants = room.getParticipants();
		// Maps the signed-in player id to this room's participant id. P2PSendMessage skips that
		// id, and transferUserPictures marks it as local.
		mMyId = room.getParticipantId(
				Games.Players.getCurrentPlayerId(mGameHelper.getApiClient())
				);
		if(mRoomId==null){
			mRoomId = room.getRoomId();
		}
		
	}
	
	@Override
	public void onDisconnectedFromRoom(Room room) {
		debugLog("|--->onDisconnectedFromRoom");
		// During play, the room is left when fewer than 2 players remain. Before play, the peer
		// callbacks handle the loss instead.
		if (mPlaying) {
			debugLog("Connection Count " + countConnectedPlayers(room));

			if (countConnectedPlayers(room) < 2) {
				leaveRoom();
			}			
		} 
	}

	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		 debugLog("onPeerConnected");
			updateRoom(room);
			if (!mPlaying) {
				// shouldStartGame needs at least MIN_PLAYERS connected participants and apiLeft
				// still false.
				if (shouldStartGame(room)) {
					debugLog("onPeerConnected : All players connected");					
					isPeerConnected = true;
					if(isAllPlayerConnected()){
						startGame();
					}					
				}
			}
	}
	
	/**
	 * Whichever of the four setters arrives last triggers startGame. Its mPlaying guard makes
	 * onStartGame fire only once per room, even if several setters see all four flags true.
	 */
	private boolean isAllPlayerConnected(){
		
		return isPeerConnected && isP2PConnected && isRoomConnected && isActivityResult;
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		debugLog("|--->onPeersDisconnected");
		updateRoom(room);
		if (!mPlaying) {
			debugLog("Connection Count " + countConnectedPlayers(room));
			if(countConnectedPlayers(room)==1) { //me
					leaveRoom();
			} else if(countConnectedPlayers(room)==0) { //all
					mListener.onRoomDisconnected();
			}
		}		
	}
	
	@Override
	public void onP2PConnected(String participantID) {
		debugLog("onP2PConnected");
		// Any one peer's P2P connection sets the flag, with no count per participant.
		isP2PConnected = true;
		if(isAllPlayerConnected()){
			startGame();
		}
		

		}

	@Override
	public void onP2PDisconnected(String participantID) {
		// No flag is cleared here, so a P2P drop alone does not stop a running game.
		debugLog("onP2PDisconnected");
		
	}
	
	// ---------- PUBLIC STATIC METHODS
	
	public static boolean MultiIsInternetConnected(){
		
		// Reads the last state reported by onInternetConnect or onInternetDisconnect, without
		// probing the network.
		return MultiGameHelper.getInstance().isInternetConnected();
	}
	
	public static void MultiInvitationAccepted(final String invitation){
		
		// Posting to runOnUiThread makes the Play Games calls run on the activity's main thread,
		// whatever thread calls this. getActivity is null until onCreate has run.
		MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				MultiGameHelper.getInstance().acceptInvitation(invitation);
			}
		});
	}
	
	public static void MultiStartGame(){
		
		MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				MultiGameHelper.getInstance().startQuickGame();
			}
		});
	}
	
	public static void MultiCancelGame(){
		
		MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				MultiGameHelper.getInstance().cancelQuickGame();
			}
		});
	}
	
	public static void  MultiSendMessage(final String message,final boolean isReliable)
	{
		MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				MultiGameHelper.getInstance().P2PSendMessage(message,isReliable);
			}
		});
	}
	
	public static void MultiInvitePlayers(){
			
			MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					
					MultiGameHelper.getInstance().invitePlayers();
				}
			});
		}
	public static void MultiShowInvitations(){
	
		MultiGameHelper.getInstance().getActivity().runOnUiThread(new Runnable() {
			public void run() {
				
				MultiGameHelper.getInstance().showInvitations();
			}
		});
	}
	public void getPlayerRank() {
		// The score arrives asynchronously, and only inside the callback below.
		PendingResult<Leaderboards.LoadPlayerScoreResult> lpsr = Games.Leaderboards
				.loadCurrentPlayerLeaderboardScore(mGameHelper.getApiClient(),
						"YOUR_LEADERBOARD_ID", 2, 0);

		lpsr.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {

			@Override
			public void onResult(Leaderboards.LoadPlayerScoreResult result) {
				if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK
						&& result.getScore() != null) {
					result.getScore().getRank();
				}
			}
		});
	}

	public void getTopScores() {
		// Requests the top 10 scores with forceReload true, and logs each row through debugLog.
		PendingResult<Leaderboards.LoadScoresResult> lsr = Games.Leaderboards.loadTopScores(
				mGameHelper.getApiClient(), "YOUR_LEADERBOARD_ID",
				2, 0, 10, true);
		lsr.setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>() {

			@Override
			public void onResult(Leaderboards.LoadScoresResult result) {
				if (result != null) {
					if (result.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
						for (LeaderboardScore score : result.getScores()) {
							debugLog(">>>>>>>>>>>>>>>" + score.getDisplayRank()
									+ " : " + score.getDisplayScore() + "  "
									+ score.getScoreHolderDisplayName());
						}
					}
					// Releases the score buffer after the loop, since the loop reads every score
					// from it.
					result.release();
				}
			}
		});

	}
	
	public String getCurrentPlayerId()
	{
		// Returns an empty string rather than null when there is no helper or no sign-in.
		if ((mGameHelper == null) || (!mGameHelper.isSignedIn())) {			
             return "";
         }		
		
		return Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
	}

	// ---------- INTERNAL METHODS
	private void startGame(){
		
		debugLog("startGame");
		if (!mPlaying) {
			debugLog(">>>>> Start game");			
			// The listener is called before mPlaying becomes true. A message it sends from inside
			// onStartGame is therefore refused by canSendMessage.
			mListener.onStartGame(mRoomId);
			mPlaying = true;
			// Names are reported right away, and each picture follows later, whenever ImageManager
			// finishes loading it.
			transferUserPictures();
		} else {
			debugLog("##### isPlaying, cannot start");
		}
	}
	private void transferUserPictures()
	{
	    for(Participant p:mParticipants)
		{
	    	debugLog("Transfer image uri" +Games.Players.getCurrentPlayer(mGameHelper.getApiClient()) .getHiResImageUri());
			// The local flag passed to the listener is true only for this device's own
			// participant.
			if (p.getParticipantId().equals(mMyId)) {
				
				mListener.onLoadUserName(true, p.getDisplayName());	
				ImageManager.create(mActivity).loadImage(new ImageManager.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
						
						if(drawable==null)
						{
							debugLog("##### image = null");
						}else
						{
							
							// The drawable is unwrapped to its bitmap and flattened to raw pixels
							// with BitmapToRaw before it reaches the listener.
							BitmapDrawable bd = (BitmapDrawable) drawable;
							Bitmap b = bd.getBitmap();
							mListener.onLoadUserImage(true, BitmapToRaw(b), b.getWidth(), b.getHeight());
						}
					}
				}, p.getIconImageUri());
				
				
			}else
			{
			
				mListener.onLoadUserName(false, p.getDisplayName());
				ImageManager.create(mActivity).loadImage(new ImageManager.OnImageLoadedListener() {
					
					@Override
					public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
						if(drawable==null)
						{
							debugLog("##### image = null");
						}else
						{
							
							BitmapDrawable bd = (BitmapDrawable) drawable;
							Bitmap b = bd.getBitmap();
							mListener.onLoadUserImage(false, BitmapToRaw(b), b.getWidth(), b.getHeight());
							
						}
					}
				}, p.getIconImageUri());
			}
			
		}
	}

	
	public void onSignInFailed(){
		mListener.onSignInFailed();
	}
	public void onSignInSucceeded(){
	   mListener.onSignInSucceeded();
	   // Reports the signed-in player's name at once, and the picture when it loads.
	   loadUserProfile();
	}
	
	public void acceptInvitation(String invitationID) {
		
			  RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
			  roomConfigBuilder.setInvitationIdToAccept(invitationID);
		      // The outcome arrives in onJoinedRoom, which then opens the waiting room.
		      Games.RealTimeMultiplayer.join(mGameHelper.getApiClient(), roomConfigBuilder.build());	 	
	}
	
	public void  showInvitations() {

		if (mGameHelper.isSignedIn()) {
			Intent intent = Games.Invitations.getInvitationInboxIntent(mGameHelper.getApiClient());
			// The chosen invitation comes back through onActivityResult under RC_INVITATION_INBOX.
			mActivity.startActivityForResult(intent, RC_INVITATION_INBOX);
		}
	}
	
	public void invitePlayers(){
		if (mGameHelper.isSignedIn()) {
			// Asks for exactly one opponent (min 1, max 1), which suits MIN_PLAYERS of 2.
			Intent intent = Games.RealTimeMultiplayer
					.getSelectOpponentsIntent(mGameHelper.getApiClient(), 1, 1);

			mActivity.startActivityForResult(intent, RC_SELECT_PLAYERS);
		}
	}
	
	public void startQuickGame() {

		if (mGameHelper.isSignedIn()) {
			debugLog("startQuickGame ...");

			// Auto-matches exactly one opponent with exclusive bitmask 0. The outcome arrives in
			// onRoomCreated.
			Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(1,
					1,
					0);

			RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();

			roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
			RoomConfig roomConfig = roomConfigBuilder.build();
			Games.RealTimeMultiplayer.create(mGameHelper.getApiClient(), roomConfig);
			
		} else {
			                debugLog("startQuickGame fail <- not connected");

		}
	}

	public void cancelQuickGame() {
		 debugLog("cancelQuickGame");
		leaveRoom();
	}
	
	/**
	 * A FIFO list of reliable messages waiting while another reliable send is still in flight.
	 */
	ArrayList<String> QueueMessages =new ArrayList<String>();
	/**
	 * Created in onCreate. It runs the watchdog on the thread that created it.
	 */
	Handler mHandler = null;
	Runnable mRunnable = null;
	static final int DISCONNECT_TOTAL_TIME = 10000;
	/**
	 * The text of the reliable message now in flight. An empty string means nothing is in flight.
	 */
	String ReliableMessages = "";

    public void P2PSendMessage(String message, boolean isReliable)
    {		
        // When canSendMessage is false, the message is dropped with a log line and never queued.
        if(canSendMessage())
        {
        	debugLog("P2PSendMessage ");
        	byte[] pMsg = message.getBytes() ;
        	for(Participant p : mParticipants)		
        	{
        		 if (p.getParticipantId().equals(mMyId)) {
        	         continue;
        	     }
        		 // Skips participants that are not joined, so departed players get nothing.
        		 if(p.getStatus() != Participant.STATUS_JOINED){
        			 continue; // player got disconnected.
        			}
        		 // Reliable sends use one slot: while ReliableMessages holds text, any further
        		 // reliable message goes into QueueMessages instead.
        		 if (isReliable){	        			
    					 if (ReliableMessages == ""){        			 
    							 // The token is only logged. Delivery is reported to
    							 // onRealTimeMessageSent on this object.
    							 int tokenID = Games.RealTimeMultiplayer.sendReliableMessage(mGameHelper.getApiClient(), this, pMsg, mRoomId,p.getParticipantId());
    							 ReliableMessages = message;
    							 debugLog("P2PSendMessage ID = " + tokenID +" Message = "+ message);
    							 
    								// One watchdog covers the whole chain. It is cleared only on
    								// STATUS_OK or when the room's state is reset, so resends after
    								// a failure keep the deadline of the first unconfirmed send
    								// rather than starting a new one.
    								if (mRunnable ==null ){					    			  
    					    			  mRunnable = new  Runnable() {
    										
    										@Override
    										public void run() {
    											debugLog( "After 10 second cannot send message -> gameover");
    											mListener.onRoomDisconnected();
    											leaveRoom();
    											mRunnable = null;
    											ReliableMessages = "";
    											QueueMessages.clear();
    										}
    									};
    									// If no STATUS_OK arrives within DISCONNECT_TOTAL_TIME (10000
    									// ms = 10 s), the room is reported disconnected, left, and
    									// every pending reliable message is dropped.
    									mHandler.postDelayed(mRunnable, DISCONNECT_TOTAL_TIME);
    								}
    					 }else{ 
    						QueueMessages.add(message);
    						debugLog("P2PSendMessage Push to queue SIZE = " +QueueMessages.size());
    	        		}        			 
        			}else {
        				 	 debugLog("P2PSendMessage NOT Reliable");
        					 // Unreliable messages go to each joined peer right away, with no
        					 // queue, token or watchdog.
        					 Games.RealTimeMultiplayer.sendUnreliableMessage(mGameHelper.getApiClient(), pMsg, mRoomId,p.getParticipantId());	        		
        			 }	        		
        		 }
        }else {
        	  debugLog("Cannot send message");
        }
    }
    
    @Override
	public void onRealTimeMessageSent(int statusCode, int tokenId,
			String recipientParticipantId) {
	   debugLog(">>>>>onRealTimeMessageSent "+ statusCode);
		
	   
		// Only success, send failure and room-not-joined are handled. On any other status the
		// in-flight slot stays set and the watchdog keeps running.
		switch (statusCode) {
		case GamesStatusCodes.STATUS_OK:			
	    	debugLog(">>>>>P2PSendMessage OK");			 
	    	if (mHandler !=null )
	    	{
	    		// Cancels the watchdog, so a confirmed delivery cannot trigger the 10 s
	    		// disconnect.
	    		mHandler.removeCallbacks(mRunnable);   	
	    		mRunnable= null;
	    	}			   
		       
		    ReliableMessages = "";		    		    
		    // Confirmation frees the slot, and only then is the next queued message sent.
		    checkQueueMessages();
			break;
			
		case GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED:
			String tempMsg = ReliableMessages;	
	        // The slot is emptied first, so P2PSendMessage accepts the resend instead of queueing
	        // it.
	        ReliableMessages ="";
			if (tempMsg !=""){
				debugLog("#####P2PSendMessage SEND FAILED -> resend");
				P2PSendMessage(tempMsg,true);			
			}else{
				checkQueueMessages();
			}
						
			break;
		case GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED:
			debugLog("#####P2PSendMessage ROOM NOT JOINED");
			//might not be able to send because room has been left or sign out has been called.
			String tempMsg1 = ReliableMessages;
			ReliableMessages = "";
			if (tempMsg1 !="") {
				debugLog("#####P2PSendMessage SEND FAILED -> resend");
			    // The resend still passes through canSendMessage. If the room is gone, it is
			    // dropped and the queue is not drained.
			    P2PSendMessage(tempMsg1, true);
			}else {
				checkQueueMessages();
				
			}
		}
	}
    
    /**
     * Sends at most one queued message per call, and the next one goes only after that one is
     * confirmed. Example: with queue [A, B], one STATUS_OK sends A, and the STATUS_OK for A sends
     * B.
     */
    private void checkQueueMessages() {
    	
    	debugLog("checkqueuemessages SIZE = " +QueueMessages.size());
        if (QueueMessages.size() >0){	        
	        String tmp = QueueMessages.get(0);       
	        QueueMessages.remove(0);
	        P2PSendMessage(tmp,true);
        }		
	}
 
    public void leaveRoom() {
		debugLog("leaveRoom");
		// Needs both a room id and a sign-in. Otherwise it only sets apiLeft, which keeps
		// shouldStartGame false.
		if (mRoomId != null && mGameHelper.isSignedIn()) {
			debugLog(">>>>> leaveRoom Successful");
			// The outcome arrives asynchronously in onLeftRoom.
			Games.RealTimeMultiplayer.leave(mGameHelper.getApiClient(), this, mRoomId);
			mRoomId = null;
			mMyId = null;
			resetGameVariables();			
		} else {
			apiLeft =true;
			debugLog("##### leaveRoom fail <- already left");
		}
	}
    public void onInternetDisconnect() {
    	isHaveInternet = false; 
        // The room is not left here. Leaving waits for the next onInternetConnect.
        if(!isDisconnected){
    		isDisconnected =true ;
    	}
    }
    public void onInternetConnect() {
    	debugLog("INTERNET CONNECT");
    	isHaveInternet = true;
        if(isDisconnected){
        	// A successful leave also clears isDisconnected, through resetGameVariables.
        	leaveRoom();
        }
    }
	// ---------- INTERNAL TOOLS
	public boolean isInternetConnected() {
		
		return isHaveInternet;
	}
	
	void updateRoom(Room room) {

		// A null room is ignored, and the previous participant list is kept.
		if (room != null) {
			mParticipants = room.getParticipants();
		}
	}
	private static final int RC_SIGN_IN = 9001;
	/**
	 * Request codes that route each result in onActivityResult back to the UI that asked for it.
	 */
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;

	/**
	 * Used both as the waiting room's minimum and as the threshold in shouldStartGame.
	 */
	static final int MIN_PLAYERS = 2;
	private static final String TAG = "MultiGameHelper";

	void showWaitingRoom(Room room) {
		
		debugLog("showWaitingRoom");
		if ((mGameHelper != null) && mGameHelper.isSignedIn()) {
			Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mGameHelper.getApiClient(), room, MIN_PLAYERS);
			// The result comes back through onActivityResult as RC_WAITING_ROOM.
			mActivity.startActivityForResult(i, RC_WAITING_ROOM);
		}
	}

	boolean shouldStartGame(Room room) {
		if (apiLeft) {
			return false;
		}
		int connectedPlayers = 0;
		// Unlike countConnectedPlayers, this counts any participant connected to the room,
		// whatever its status.
		for (Participant p : room.getParticipants()) {
			if (p.isConnectedToRoom()) {
				++connectedPlayers;
			}
		}
		
		return connectedPlayers>=MIN_PLAYERS;
	}

	int countConnectedPlayers(Room room) {
		// Counts participants that have joined and are still connected to the room.
		int connectedPlayers=0;
		// Example: this device and one peer, both joined and connected, give 2. After the peer
		// leaves, the count is 1.
		for (Participant p : room.getParticipants()) {
			if(p.getStatus() == Participant.STATUS_JOINED) {
				if (p.isConnectedToRoom()) {
					connectedPlayers++ ;
				}
			}
		}
		return connectedPlayers;
	}

	boolean canSendMessage() {

		// Sending needs a sign-in, a known room, and a started game.
		return mGameHelper.isSignedIn() && mRoomId != null && mPlaying ;
	}

	// ------- OTHER TOOLS
	private void loadUserProfile(){
		
		if (mGameHelper.isSignedIn()) {
		
			// The name is reported at once, and the image arrives later from ImageManager.
			Player p = Games.Players.getCurrentPlayer(mGameHelper.getApiClient());		
			mListener.onLoadUserName(true, p.getDisplayName());
			ImageManager.create(mActivity).loadImage(new ImageManager.OnImageLoadedListener() {
				
				@Override
				public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
					
					if(drawable==null)
					{
						debugLog("##### image = null");
					}else
					{						
						BitmapDrawable bd = (BitmapDrawable) drawable;
						Bitmap b = bd.getBitmap();
						mListener.onLoadUserImage(true, BitmapToRaw(b), b.getWidth(), b.getHeight());
						
					}
					
					
				}
			}, p.getIconImageUri());
			
		}
		
	}
		
	/**
	 * Copying to ARGB_8888 makes each int one packed ARGB pixel, whatever the source config. With
	 * stride w, pixel (x, y) sits at index y*w + x, so a 3x2 bitmap gives 6 ints.
	 */
	public static int[] BitmapToRaw(Bitmap bitmap){
		Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
		int w = copy.getWidth();
		int h = copy.getHeight();
		int [] pixels = new int[w*h];
		copy.getPixels(pixels, 0, w, 0, 0, w ,h);
		return pixels;
	}
	
    private RoomConfig.Builder makeBasicRoomConfigBuilder() {
        // This object receives room updates, messages and status changes for every room built from
        // this config.
        return RoomConfig.builder(this)
                .setMessageReceivedListener(this)
                .setRoomStatusUpdateListener(this);
    }
	
	// ---------- DEBUGGING TOOLS
	
	public void enableDebugLog(boolean enabled){
		mDebugLog = enabled;
	}
	
	void debugLog(String message){
		// Logging is off unless enableDebugLog(true) has been called.
		if (mDebugLog)
			Log.d(TAG, message);
	}

	@Override
	public void onPause() {
		debugLog("onPause");
		
	}

	@Override
	public void onDestroy() {
		debugLog("onDestroy");
		
	}

	@Override
	public void onStop() {
		debugLog("|--->onStop");
		
	}

}
