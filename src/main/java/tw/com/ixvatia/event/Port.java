/*
 * Endpoint that reports its Direction and accepts Message2 objects, returning a boolean.
 */
package tw.com.ixvatia.event;

public interface Port 
{
  public Direction getDirection();
  public boolean accept(Message2 msg);
}
