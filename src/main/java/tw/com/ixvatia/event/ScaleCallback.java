/*
 * Receives each pinch step's scale factor and focus point.
 */
package tw.com.ixvatia.event;

public interface ScaleCallback
{
  public void onScale(float scale, float focusX, float focusY);
}
