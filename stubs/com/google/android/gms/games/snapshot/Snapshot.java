/* Stand-in for an open Play Games snapshot. */
package com.google.android.gms.games.snapshot;

public final class Snapshot {
	final String name;
	private final SnapshotContents contents;

	Snapshot(String name, byte[] data) {
		this.name = name;
		this.contents = new SnapshotContents(data);
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
