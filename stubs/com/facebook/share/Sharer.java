/* Stand-in for the Facebook SDK's Sharer: the outcome type of a share. */
package com.facebook.share;

public interface Sharer {
	class Result {
	}
}
