package pl.com.rennemex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Android helpers shared by the screens: the settings storage, the soft keyboard and the assets.
 */
public final class Android
{
	/**
	 * The app's default shared preferences, the same file the settings screen writes.
	 */
	public static SharedPreferences storage(final Context context)
	{
		return(PreferenceManager.getDefaultSharedPreferences(context));
	}

	/**
	 * Hides the soft keyboard shown for the view's window; a null view does nothing.
	 */
	public static void hideSoftKeyboard(final View view)
	{
		if (view != null)
		{
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The asset as UTF-8 text, or null when it can't be read.
	 */
	public static String readAssetTextFile(final Context context, final String fileName)
	{
		try (InputStream in = context.getAssets().open(fileName))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return(out.toString("UTF-8"));
		}
		catch (Exception e)
		{
			return(null);
		}
	}
}
