/* Stand-in for Play Games' snapshot metadata change. */
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
	final String description;

	private SnapshotMetadataChange(String description) {
		this.description = description;
	}

	/**
	 * Keeps only the description, unlike Play Games' fuller Builder.
	 */
	public static final class Builder {
		private String description;

		public Builder setDescription(String description) {
			this.description = description;
			return this;
		}

		public SnapshotMetadataChange build() {
			return new SnapshotMetadataChange(description);
		}
	}
}
