/*
 * Handles the install-referrer broadcast sent by the Play Store. onReceive first passes the Intent
 * to other receivers listed in manifest meta-data. It then reads the referrer extra, URL-decodes
 * it, splits it into query parameters and parses utm_source as an integer. A non-zero value is
 * written as text to Referrer.txt in the directory given by UserData.getSaveStorageDirectory,
 * replacing any earlier content.
 */
package com.beldavan.referrer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beldavan.utility.UserData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

	private final static String SOURCE_PARAM = "utm_source"; //上流情報のパラメーター名

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Runs before the action check, so the chained receivers see every Intent this receiver
		// gets, not just referrer broadcasts.
		OtherOnReceive(context, intent);	// メタ情報に定義されているBroadcastReceiverのonReceiveを実行

		if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			Integer referrerType = GetReferrerType(intent);
			
			// null covers a missing or non-numeric utm_source; 0 is treated the same way and
			// writes nothing.
			if (referrerType != null && referrerType != 0)
			{
				try
				{
					String dPath = UserData.getSaveStorageDirectory(context);
					Log.i("ReferrerReceiver", "ReferrerReceiver Directory Path : " + dPath);
					
		        	// The directory path is joined without a separator, so it is expected to end
		        	// with one.
		        	String fPath = dPath + "Referrer.txt";
		        	Log.i("ReferrerReceiver", "ReferrerReceiver File Path : " + fPath);
		        	
		        	File file = new File(fPath);
		        	File folder = new File(file.getParent());

		        	if(!folder.exists())
		        	{
		        		folder.mkdirs();
		        	}

		        	if(!file.exists())
		        	{
		        		file.createNewFile();
		        	}

		        	// FileWriter opens without append, so the file holds only the latest value,
		        	// for example 12.
		        	FileWriter writer = new FileWriter(file);
		        	writer.write(referrerType.toString());
		        	writer.close();
				}
				catch(IOException e)
				{
					Log.i("ReferrerReceiver", "ReferrerReceiver IOException" + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Example: the referrer utm_source%3D12%26utm_medium%3Dx decodes to utm_source=12&utm_medium=x
	 * and yields 12. Any decode or parse exception is swallowed and gives null.
	 */
	private Integer GetReferrerType(Intent intent)
	{
		String rawReferrer = intent.getStringExtra("referrer");

		if (rawReferrer != null && rawReferrer.length() > 0) {
			try {
				String referrerStrDecoded = URLDecoder.decode(rawReferrer, "UTF-8");
				
				Map<String, String> map = getQueryMap(referrerStrDecoded);

				if (map != null) {
					String sourceTypeStr = map.get(SOURCE_PARAM);
								
					if (sourceTypeStr != null && sourceTypeStr.length() > 0)
					{
						return Integer.parseInt(sourceTypeStr);
					}
				}
			} catch (Exception e) {
			}
		}
		
		return null;
	}

	private Map<String, String> getQueryMap(String query) {

		if (query == null || query.length() <= 0) {
			return null;
		}

		String[] params = query.split("&");

		if (params == null || params.length <= 0) {
			return null;
		}

		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// Pairs without a value are skipped, since split drops trailing empty strings (a=
			// gives one element). In a=b=c only b is kept, and a repeated name keeps its last
			// value.
			String[] split = param.split("=");
			if (split == null || split.length < 2) {
				continue;
			}

			String name = split[0];
			String value = split[1];

			map.put(name, value);
		}

		return map;
	}
	
	/* 
	 * メタ情報に定義されているBroadcastReceiverのonReceiveを実行します。
	 */	
	protected void OtherOnReceive(Context context, Intent intent)
	{
		try
		{
			ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			// Reads the keys com.beldavan.referrer.ReferrerReceiver_1, _2 and so on, stopping at
			// the first missing or empty name. Each class is created with its no-argument
			// constructor and given the same Context and Intent. Any exception ends the chain
			// silently, so later entries are skipped.
			for(int i=0;;++i)
			{
				String name = appliInfo.metaData.getString("com.beldavan.referrer.ReferrerReceiver_" + Integer.toString(i + 1));
				if(name==null)
				{
					break;
				}
				if(name.length() <= 0)
				{
					break;
				}
				Class<?> clazz = Class.forName(name);
				if(clazz==null)
				{
					break;
				}
				BroadcastReceiver br = (BroadcastReceiver)clazz.newInstance();
				br.onReceive(context,intent);
			}
		}
		catch(Exception e)
		{
			
		}
	}	

}
