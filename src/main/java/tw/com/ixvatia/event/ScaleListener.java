/*
 * Forwards each detector step's factor and focus to the owning helper's callback, returning true
 * so the next factor is measured from this step.
 */
package tw.com.ixvatia.event;

import android.view.ScaleGestureDetector;

class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
  final ScaleGestureHelperApi8 owner;

  ScaleListener(ScaleGestureHelperApi8 owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector)
  {
    owner.listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
    return true;
  }
}
