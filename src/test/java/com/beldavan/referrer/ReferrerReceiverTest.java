/*
 * Exercises the install-referrer receiver. It sends an INSTALL_REFERRER broadcast to the
 * application and reads what was written to Referrer.txt in the files directory. A non-zero
 * numeric utm_source is expected to be stored. Other values should write nothing and leave an
 * earlier value in place. The broadcast should also be passed on to receivers named in meta-data
 * keys numbered from 1.
 */
package com.beldavan.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

	/** A receiver that the app names in meta-data. */
	public static class Forwarded extends BroadcastReceiver {
		/**
		 * Static, because the broadcast creates its own receiver instances. It outlives a single
		 * test, so the test clears it before use.
		 */
		static final List<String> received = new ArrayList<String>();

		@Override
		public void onReceive(Context context, Intent intent)
		{
			received.add(intent.getStringExtra("referrer"));
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final File file = new File(app.getFilesDir(), "Referrer.txt");

	private void sendReferrer(String referrer)
	{
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
		if (referrer != null)
		{
			intent.putExtra("referrer", referrer);
		}
		app.sendBroadcast(intent);
		// Broadcasts are delivered on the main looper, so idling here finishes the broadcast
		// before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String stored() throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void numericSourceIsStored() throws Exception
	{
		// The referrer is percent-encoded, as the extra arrives; only the source value 42 is
		// expected in the file.
		sendReferrer("utm_source%3D42%26utm_medium%3Dbanner");

		assertEquals("42", stored());
	}

	@Test
	public void zeroNonNumericOrMissingSourceWritesNothing() throws Exception
	{
		// Zero, a non-number, a missing utm_source and a missing referrer extra must each leave
		// the file absent. After that, a stored 7 must survive a later invalid value.
		for (String referrer : new String[] {"utm_source=0", "utm_source=abc", "utm_medium=banner", null})
		{
			sendReferrer(referrer);
			assertFalse(referrer, file.exists());
		}
		sendReferrer("utm_source=7");
		sendReferrer("utm_source=abc");
		assertEquals("7", stored());
	}

	@Test
	public void forwardsToNamedReceiversUpToFirstMissingName()
	{
		Bundle metaData = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		String name = Forwarded.class.getName();
		// Names 1, 2 and 4 are set but 3 is not, so forwarding stops at the gap. The receiver
		// should run twice, not three times, each time with the raw referrer string.
		metaData.putString("com.beldavan.referrer.ReferrerReceiver_1", name);
		metaData.putString("com.beldavan.referrer.ReferrerReceiver_2", name);
		metaData.putString("com.beldavan.referrer.ReferrerReceiver_4", name);
		Forwarded.received.clear();

		sendReferrer("utm_source=3");

		assertEquals(2, Forwarded.received.size());
		assertEquals("utm_source=3", Forwarded.received.get(0));
	}
}
