/*
 * Shows or hides the activity's action bar and returns true, or returns false and changes nothing
 * when the activity has no action bar.
 */
package tw.com.ixvatia.event;

import android.app.Activity;

class HoneycombActionBarController extends ActionBarController
{
  @Override
  public boolean setActionBarHidden(final Activity activity, boolean hidden)
  {
    boolean handled = false;
    
    if (activity.getActionBar() != null)
    {
      if (hidden)
        activity.getActionBar().hide();
      else
        activity.getActionBar().show();
      
      handled = true;
    }
    
    return handled;
  }
}
