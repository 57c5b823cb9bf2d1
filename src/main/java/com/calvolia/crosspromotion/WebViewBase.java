/*
 * Base for the full-screen ad activities: it applies the static orientation when each one is
 * created and reads cached ad pages back as text.
 */
package com.calvolia.crosspromotion;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;

/**
 * Base of the full-screen ad activities. The ad keeps the orientation that the game had when
 * it asked for the ad.
 */
public class WebViewBase extends Activity
{
	/**
	 * Static, so one value is shared by every ad activity; unspecified leaves the choice to the
	 * system.
	 */
	protected static int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(orientation);
	}

	/**
	 * Returns the whole text of the file, read with the platform default charset like
	 * writeStringToFile writes it.
	 */
	static String getStringFromFile(String path) throws Exception
	{
		File file = new File(path);
		byte[] data = new byte[(int) file.length()];
		FileInputStream fIn = new FileInputStream(file);
		try
		{
			// A read may return fewer bytes than asked, so it loops; at end of stream it stops and
			// decodes only the bytes read.
			int read = 0;
			while (read < data.length)
			{
				int n = fIn.read(data, read, data.length - read);
				if (n < 0)
				{
					break;
				}
				read += n;
			}
			return new String(data, 0, read);
		}
		finally
		{
			fIn.close();
		}
	}
}
