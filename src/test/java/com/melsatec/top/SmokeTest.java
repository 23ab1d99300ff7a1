package com.melsatec.top;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void screensStart() {
		Host.bindAudioService();
		assertNotNull(Robolectric.buildActivity(Audio568906.class).setup().get());
		assertNotNull(Robolectric.buildActivity(Audio568918.class).setup().get());
		Host.settle();
	}
}
