/*
 * Direction a Port reports; connect() accepts only Input or IO targets.
 */
package tw.com.ixvatia.event;

public enum Direction
{
  Input, Output, IO
}
