package com.beldavan.utility;

import android.content.Context;

import java.io.File;

/**
 * Where the plug-in keeps the game's saved files.
 */
public class UserData {

	/**
	 * The app's own files directory as an absolute path ending in the separator, so that a file
	 * name can be appended to it.
	 */
	public static String getSaveStorageDirectory(Context context)
	{
		// getFilesDir is app-private internal storage, so no storage permission is needed to write
		// here.
		return context.getFilesDir().getAbsolutePath() + File.separator;
	}
}
