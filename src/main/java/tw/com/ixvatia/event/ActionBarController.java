/*
 * Chooses an action-bar controller by platform level: on Honeycomb or later one that shows or
 * hides the bar, otherwise one that does nothing.
 */
package tw.com.ixvatia.event;

import android.app.Activity;
import android.os.Build;

public abstract class ActionBarController
{
  public abstract boolean setActionBarHidden(Activity activity, boolean hidden);

  public static ActionBarController create()
  {
    return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new HoneycombActionBarController() :
        new NullActionBarController());
  }
}
