/*
 * Hides pinch detection behind a platform-level check: create() returns a detector-backed helper
 * with the callback attached on Froyo or later, and null on older platforms, so callers must check
 * for null.
 */
package tw.com.ixvatia.event;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

public abstract class ScaleGestureHelper
{
  ScaleCallback listener;

  public static ScaleGestureHelper create(Context context, ScaleCallback callback)
  {
    ScaleGestureHelper gesture = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    {
      gesture = new ScaleGestureHelperApi8(context);
      gesture.listener = callback;
    } 

    return gesture;
  }

  public abstract boolean isScaling();

  public abstract boolean handleTouchEvent(MotionEvent ev);
}
