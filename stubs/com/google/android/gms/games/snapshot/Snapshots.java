/*
 * Stand-in for Play Games' saved games: committed snapshots are kept in memory by name; opening
 * an unknown name creates it only when asked to, else fails with STATUS_SNAPSHOT_NOT_FOUND.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Snapshots {
	private final Map<String, byte[]> saved = new ConcurrentHashMap<>();

	public static final class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;

		OpenSnapshotResult(Status status, Snapshot snapshot) {
			this.status = status;
			this.snapshot = snapshot;
		}

		public Status getStatus() {
			return status;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}
	}

	public static final class CommitSnapshotResult {
		/**
		 * Always STATUS_OK here, while a real commit can fail.
		 */
		public Status getStatus() {
			return new Status(GamesStatusCodes.STATUS_OK);
		}
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
		Games.record(client, "open", name, create);
		byte[] data = create ? saved.computeIfAbsent(name, n -> new byte[0]) : saved.get(name);
		return new PendingResult<>(data == null
				? new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND), null)
				: new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_OK), new Snapshot(name, data)));
	}

	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client,
			Snapshot snapshot, SnapshotMetadataChange change) {
		Games.record(client, "commitAndClose", snapshot.name, change.description);
		saved.put(snapshot.name, snapshot.getSnapshotContents().data.clone());
		return new PendingResult<>(new CommitSnapshotResult());
	}

	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		Games.record(client, "discardAndClose", snapshot.name);
	}
}
