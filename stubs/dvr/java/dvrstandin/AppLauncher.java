// The launcher of the app under Robolectric (its host here), not a test of a job: it starts the DVR
// stand-in on 127.0.0.1, stores a DVR pointing at it in the app's database, starts the activity
// the manifest names for MAIN/LAUNCHER and prints what the screen shows, then stops the stand-in.
// Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
package dvrstandin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import tw.com.ixvatia.packet.DvrInfoDatabase;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void launch() throws Exception
	{
		Properties settings = new Properties();
		try (FileInputStream file = new FileInputStream("stubs/dvr/dvr.properties")) {
			settings.load(file);
		}
		DvrStandIn dvr = new DvrStandIn(settings);
		int port = dvr.start(0);
		System.out.println("DVR stand-in on 127.0.0.1:" + port);
		try {
			Context context = RuntimeEnvironment.getApplication();
			DvrInfoDatabase dvrinfo = new DvrInfoDatabase(context);
			dvrinfo.insertDvr("DVR stand-in", "127.0.0.1", String.valueOf(port), settings.getProperty("user"),
					settings.getProperty("password"), 0, (int) System.currentTimeMillis(), 1, 0);
			dvrinfo.close();

			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
			ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
			Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
					.setup().get();
			ShadowLooper.idleMainLooper();

			System.out.println("Activity: " + launcher.activityInfo.name);
			System.out.println("Title: " + activity.getTitle());
			ListView list = (ListView) findList(activity.getWindow().getDecorView());
			ListAdapter rows = list.getAdapter();
			for (int i = 0; rows != null && i < rows.getCount(); i++)
				System.out.println("Row " + i + ": " + texts(rows.getView(i, null, list)));
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			activity.onPrepareOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				System.out.println("Menu: " + menu.getItem(i).getTitle());
		} finally {
			dvr.stop();
		}
	}

	static View findList(View v)
	{
		if (v instanceof ListView)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	static String texts(View v)
	{
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += (s.isEmpty() ? "" : " | ") + texts(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
