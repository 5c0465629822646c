/*
 * Buffers payloads published on topic SC1, at most 20, and forwards them to a connected Port as
 * Message2 data on a worker thread. onMessage queues and starts a worker when none is running; the
 * worker drains the queue while holding its lock, then clears running. Its own accept always
 * refuses.
 */
package tw.com.ixvatia.packet;

import java.util.concurrent.ArrayBlockingQueue;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Message2;
import tw.com.ixvatia.event.MessageKind;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.event.Source;

public final class QueuedForwarder implements Runnable, Port, Listener
{
  private int count = 0;
  private Port output = null;
  Boolean running = false;
  private ArrayBlockingQueue queue = new ArrayBlockingQueue(20);
  Thread thread = null;
  
  /**
   * @see tw.com.ixvatia.event.Port#getDirection()
   */
  @Override
  public Direction getDirection()
  {
    return Direction.Output;
  }

  /**
   * @see tw.com.ixvatia.event.Listener#onMessage(tw.com.ixvatia.event.Source, java.lang.String, java.lang.Object)
   */
  @Override
  public void onMessage(Source source, String topic, Object payload)
  {
    boolean add = false;
    
    if (topic.equals("SC1"))
    {
      try
      {
        // add throws once all 20 slots are full; the payload is then dropped and no worker starts
        // for it.
        add = queue.add(new Message2(0, "Raw", MessageKind.Data, payload));
      }
      catch (IllegalStateException e)
      {
        // Queue full
      }
      
      synchronized (queue)
      {
        // A draining worker holds this lock, so this waits for it; afterwards running is false and
        // a new worker starts, taking whatever the old one left.
        if (!running && add)
        {
          // Set here, so a payload that comes before the new worker runs starts no other one.
          running = true;
          thread = new Thread(this);
          thread.start();
        }
      }
    }
  }

  /**
   * @see tw.com.ixvatia.event.Port#accept(tw.com.ixvatia.event.Message2)
   */
  @Override
  public boolean accept(Message2 msg)
  {
    return false;
  }

  public boolean connect(Port port)
  {
    boolean result = true;
    
    if (port == null)
    {
      this.output = port;
    }
    else if (port.getDirection() == Direction.Input ||
             port.getDirection() == Direction.IO)
    {
      this.output = port;
    }
    else 
      result = false;
    
    return result;
  }
  
  /**
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run()
  {
    Message2 message;
    
    synchronized (queue)
    {
      running = true;
      
      do
      {
        // poll returns null when empty, which ends the loop; with no output, messages are still
        // drained and dropped.
        message = (Message2)queue.poll();
        if (output != null && message != null)
          output.accept(message);
        Thread.yield();
      } while (message != null);

      running = false;
    }
  }
}
