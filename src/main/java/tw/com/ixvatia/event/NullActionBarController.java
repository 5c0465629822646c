/*
 * Controller used below Honeycomb: it never touches the activity and always reports the request as
 * not handled.
 */
package tw.com.ixvatia.event;

import android.app.Activity;

class NullActionBarController extends ActionBarController
{

  /**
   * @see tw.com.ixvatia.event.ActionBarController#setActionBarHidden(android.app.Activity, boolean)
   */
  @Override
  public boolean setActionBarHidden(Activity activity, boolean hidden)
  {
    return false;
  }
}
