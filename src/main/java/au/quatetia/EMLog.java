/*
 * Passes log messages to EMGeneralInfo.SendLog together with a level letter, the tag in
 * parentheses, an app version banner and a device UUID. It also appends text to local files.
 * Unlike EMDebug, nothing here writes to logcat. _A is sent at DEBUG level.
 */
package au.quatetia;

import android.content.Context;
import android.text.TextUtils;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;

import com.quametro.android_utilities.BuildConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class EMLog
{
	public enum WarnLevel
	{
		/**
		 * The letter in value is what SendLog receives as the level.
		 */
		ERROR("E"), WARN("W"), DEBUG("D"), INFO("I");

		private String value;
		private WarnLevel(String value)
		{
			this.value = value;
		}
	}

	public static void _SaveLogTxt(File folder, String logFileName, String content)
	{
		// createNewFile does nothing when the file exists. IO errors are printed, not thrown.
		File f = new File(folder.getAbsolutePath(), logFileName);
		try
		{
			f.createNewFile();
			// Append mode keeps the existing content, so each call adds to the end of the file.
			// The writer is closed even when the write fails.
			try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(f, true)))
			{
				writer.write(content);
				writer.flush();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}

	public static void _A(String tag, String msg)
	{
		SendLog(tag, msg, WarnLevel.DEBUG);
	}

	public static void _E(String tag, String... msg)
	{
		SendLog(tag, TextUtils.join("", Arrays.asList(msg)), WarnLevel.ERROR);
	}

	public static void _W(String tag, String... msg)
	{
		SendLog(tag, TextUtils.join("", Arrays.asList(msg)), WarnLevel.WARN);
	}

	public static void _I(String tag, String... msg)
	{
		SendLog(tag, TextUtils.join("", Arrays.asList(msg)), WarnLevel.INFO);
	}

	private static void SendLog(String sTag, String msg, WarnLevel lvl)
	{
		Context ctx = EMLocalRequest._GetContext();

		// Without a context from EMLocalRequest, " - " takes the place of the UUID.
		String uuid = ctx != null ? EMGeneralInfo.GetUUID(ctx) : " - ";

		EMGeneralInfo.SendLog(msg, " ("+sTag+")", lvl.value,
				"[ A N D R O I D  - v"+ BuildConfig._VESION_APP_NAME +" ]", uuid);
	}
}
