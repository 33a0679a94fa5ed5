/*
 * Opens a URL in another app on behalf of Unity and reports back when that app returns. open
 * starts this activity with the URL and a Unity GameObject and method name as extras. onCreate
 * launches an ACTION_VIEW Intent for the URL with startActivityForResult, and onActivityResult
 * sends the result code to Unity through UnitySendMessage and finishes. getUrlName and openUri
 * instead read the Intent that launched the Unity activity, for a link that opened the app.
 */
package com.beldavan.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UrlScheme extends Activity{
	
	/**
	 * Extra keys that carry the arguments of open into onCreate.
	 */
	private static final String URL = "com.beldavan.utility.UrlScheme.open.url";
	private static final String GAME_OBJECT = "com.beldavan.utility.UrlScheme.open.gameObject";
	private static final String METHOD = "com.beldavan.utility.UrlScheme.open.method";
	
	// 変数
	private int requestCode = 0;
	/**
	 * Copied from the extras in onCreate and reset in onActivityResult.
	 */
	private String url = "";
	private String gameObject = "";
	private String method = "";

	// 呼び出し
	public static void open(final String url, final String gameObject, final String method)
	{
		if(UnityPlayer.currentActivity != null)
		{
			try
			{
				UnityPlayer.currentActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						Log.d("UrlScheme", "UrlScheme : Open");
						
						Intent intent = new Intent(UnityPlayer.currentActivity, UrlScheme.class);
						intent.putExtra(URL, url);
						intent.putExtra(GAME_OBJECT, gameObject);
						intent.putExtra(METHOD, method);

						UnityPlayer.currentActivity.startActivity(intent);
						
					}
				});
			}
			catch (Exception e)
			{
				Log.e("UrlScheme", "UrlScheme.Open : error");
			}

		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d("UrlScheme", "UrlScheme : onCreate");
		
		Bundle extras = getIntent().getExtras();
		this.url = extras.getString(URL);
		this.gameObject = extras.getString(GAME_OBJECT);
		this.method = extras.getString(METHOD);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// The cast to int keeps only the low 32 bits of the clock, which can be negative. It is
		// flipped to positive because startActivityForResult delivers no result for a negative
		// request code.
		this.requestCode = (int)System.currentTimeMillis();
		if (this.requestCode < 0)
		{
			this.requestCode *= -1;
		}

		try
		{
			startActivityForResult(intent, this.requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			// No app can view the URL: report it to Unity as canceled and finish.
			onActivityResult(this.requestCode, RESULT_CANCELED, null);
		}
	}
	
	@Override
	public void  onActivityResult(final int requestCode, int resultCode, final Intent data)
	{
		Log.d("UrlScheme", "UrlScheme.onActivityResult");
		Log.d("UrlScheme", "UrlScheme.onActivityResult.resultCode : " + resultCode);

		if (this.requestCode == requestCode)
		{
			Log.d("UrlScheme", "UrlScheme : this.requestCode == requestCode");
			Log.d("UrlScheme", "UrlScheme : gameObject : " + gameObject);
			Log.d("UrlScheme", "UrlScheme : method : " + method);

			// The result code arrives as text, for example -1 for RESULT_OK or 0 for
			// RESULT_CANCELED.
			UnityPlayer.UnitySendMessage(gameObject, method, String.valueOf(resultCode));
		}
		else
		{
			Log.d("UrlScheme", "UrlScheme : this.requestCode != requestCode");
		}

		Log.d("UrlScheme", "UrlScheme : finish");

		// クリア
		this.url = "";
		this.gameObject = "";
		this.method = "";
		this.requestCode = 0;

		// The activity finishes whether or not the request code matched.
		finish();
	}
	
	public static String getUrlName()
	{
		String urlName = null;
		try
		{
			Intent intent = UnityPlayer.currentActivity.getIntent();
			String action = intent.getAction();
			// Returns the launch URI as a string for a view link and an empty string for any other
			// launch. It returns null when reading the Intent throws, for example when there is no
			// current activity.
			if (Intent.ACTION_VIEW.equals(action))
			{
				Uri uri = intent.getData();
				urlName = uri.toString();
			}
			else
			{ 
				urlName = ""; 
			}
			return urlName;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	public static void openUri() 
	{
		try{
			Intent intent = UnityPlayer.currentActivity.getIntent();
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action))
			{
				// Passes the link that launched the app on to whatever app handles ACTION_VIEW for
				// it; any other launch does nothing.
				Uri reurl = intent.getData();
				Intent i = new Intent(Intent.ACTION_VIEW,reurl);
				UnityPlayer.currentActivity.startActivity(i);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
