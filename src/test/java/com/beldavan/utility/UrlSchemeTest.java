/*
 * Tests the URL bridge. open should start the UrlScheme activity from the Unity activity. The
 * bridge should view the URL for a result, report the result code to the named game object through
 * UnitySendMessage, and finish in every case. getUrlName and openUri are checked against the
 * launch intent of the current Unity activity. Results are read from the log entries
 * UnitySendMessage writes under the tag Unity, and currentActivity is cleared after each test.
 */
package com.beldavan.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrlSchemeTest {

	private static final String URL = "https://example.com/page";

	@After
	public void tearDown()
	{
		UnityPlayer.currentActivity = null;
	}

	private Activity unityActivity(Intent launch)
	{
		Activity activity = Robolectric.buildActivity(Activity.class, launch).setup().get();
		UnityPlayer.currentActivity = activity;
		return activity;
	}

	/** Opens the URL as Unity would and starts the bridge activity from the intent that open sent. */
	private UrlScheme openBridge()
	{
		// The bridge is built from the very intent open started, so it receives whatever open put
		// into that intent.
		Activity unity = unityActivity(null);
		UrlScheme.open(URL, "GameObj", "OnResult");
		Intent started = shadowOf(unity).getNextStartedActivity();
		return Robolectric.buildActivity(UrlScheme.class, started).setup().get();
	}

	@Test
	public void openViewsUrlAndSendsResultCodeToUnity()
	{
		UrlScheme bridge = openBridge();
		IntentForResult viewer = shadowOf(bridge).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
		assertEquals(URL, viewer.intent.getDataString());

		// RESULT_CANCELED is 0, which is why the message ends in 0.
		shadowOf(bridge).receiveResult(viewer.intent, Activity.RESULT_CANCELED, null);

		assertEquals("UnitySendMessage(GameObj, OnResult, 0)", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void urlNoAppCanViewSendsCanceledToUnityAndFinishes()
	{
		// checkActivities(true) makes starting an activity that nothing can handle throw, as on a
		// device with no app able to view the URL. The bridge is then expected to report 0 and
		// finish.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		UrlScheme bridge = openBridge();

		assertEquals("UnitySendMessage(GameObj, OnResult, 0)", ShadowLog.getLogsForTag("Unity").get(0).msg);
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void resultForAnotherRequestSendsNothingAndFinishes()
	{
		UrlScheme bridge = openBridge();
		int requestCode = shadowOf(bridge).getNextStartedActivityForResult().requestCode;

		// A request code one off from the bridge's own must be ignored: nothing is logged, yet the
		// bridge still finishes.
		bridge.onActivityResult(requestCode + 1, Activity.RESULT_OK, null);

		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
		assertTrue(bridge.isFinishing());
	}

	@Test
	public void openDoesNothingWithoutUnityActivity()
	{
		// No Unity activity has been set here, so currentActivity is null and nothing may be
		// started.
		UrlScheme.open(URL, "GameObj", "OnResult");

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void getUrlNameGivesViewUrlElseEmpty()
	{
		unityActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1")));
		assertEquals("game://open?x=1", UrlScheme.getUrlName());

		// A launch intent that is not VIEW gives an empty string rather than null.
		unityActivity(new Intent(Intent.ACTION_MAIN));
		assertEquals("", UrlScheme.getUrlName());
	}

	@Test
	public void openUriViewsLaunchUrlAgain()
	{
		Activity unity = unityActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?x=1")));

		UrlScheme.openUri();

		// openUri starts a new VIEW intent from the Unity activity, carrying the same data string
		// as its launch intent.
		Intent started = shadowOf(unity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("game://open?x=1", started.getDataString());
	}
}
