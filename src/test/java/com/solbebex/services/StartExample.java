package com.solbebex.services;

import static org.junit.Assert.assertFalse;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/* The start: UtilActivity launched, then the game's first calls; what reached the game is printed. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		Host.launch();
		NativeUtils.gameServicesSignIn();
		NativeUtils.queryIAPItems(ConfigUtils.IAPpks, true);
		Host.idle();
		assertFalse(NativeSide.received.isEmpty());
	}
}
