package tw.com.ixvatia.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Delivers each payload to every subscription whose topic equals the dispatched topic. Every
 * public method locks on this bus.
 */
public final class EventBus implements Source
{
  private ArrayList subscribers = new ArrayList();

  private synchronized void clearSubscribers()
  {
    subscribers.clear();
  }

  /**
   * Delivery happens in subscription order and on the caller's thread, while the bus lock is held.
   * It goes over a copy of the subscriptions, so a listener may subscribe or unsubscribe from its
   * callback.
   */
  public synchronized void dispatch(String topic, Object payload)
  {
    for (Iterator itt = new ArrayList(subscribers).iterator(); itt.hasNext(); )
    {
      try
      {
        Subscription sub = (Subscription)itt.next();

        if (sub.matchesTopic(topic))
          sub.deliver(this, topic, payload);
      }
      catch (NoSuchElementException e)  {}
    }
  }

  /**
   * Duplicates are kept, so a pair subscribed twice is delivered twice.
   */
  public synchronized void subscribe(Listener listener, String topic)
  {
    Subscription sub = new Subscription(listener, topic);

    subscribers.add(sub);
  }

  /**
   * Relies on Subscription.equals, so this removes the first entry with the same listener instance
   * and an equal topic.
   */
  public synchronized void unsubscribe(Listener listener, String topic)
  {
    Subscription sub = new Subscription(listener, topic);

    subscribers.remove(sub);
  }

  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize()
  {
    clearSubscribers();
  }
}
