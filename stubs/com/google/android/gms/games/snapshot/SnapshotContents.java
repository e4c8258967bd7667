/* Stand-in for Play Games' snapshot contents: the saved bytes. */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
	byte[] data;

	SnapshotContents(byte[] data) {
		this.data = data;
	}

	public boolean writeBytes(byte[] content) {
		data = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException {
		return data.clone();
	}
}
