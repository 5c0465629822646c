/*
 * Passes touch events to the platform ScaleGestureDetector, whose ScaleListener reports to this
 * helper's callback; isScaling tells whether a pinch is under way.
 */
package tw.com.ixvatia.event;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class ScaleGestureHelperApi8 extends ScaleGestureHelper
{
  private ScaleGestureDetector detector;

  public ScaleGestureHelperApi8(Context context)
  {
    detector = new ScaleGestureDetector(context, new ScaleListener(this));
  }

  @Override
  public boolean isScaling()
  {
    return detector.isInProgress();
  }

  @Override
  public boolean handleTouchEvent(MotionEvent ev)
  {
    return detector.onTouchEvent(ev);
  }
}
