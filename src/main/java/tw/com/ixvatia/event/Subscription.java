package tw.com.ixvatia.event;

/**
 * Binds one listener to one exact topic string.
 */
public final class Subscription 
{
  private Listener listener;
  private String topic;
  
  public Subscription(Listener listener, String topic)
  {
    this.listener = listener;
    this.topic = topic;
  }
  
  public void deliver(Source source, String topic, Object payload)
  {
    // A null listener is allowed; delivery to it is skipped.
    if (listener != null)
      listener.onMessage(source, topic, payload);
  }

  public boolean matchesTopic(String topic)
  {
    // A null topic never matches, so that subscription receives nothing.
    return ((this.topic == null) ? false : this.topic.equals(topic));
  }
  
  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object o)
  {
    Subscription other = (Subscription)o;
    
    // The listener is compared by identity and the topic by value; two null topics are equal.
    return ((this.listener == other.listener) && ((this.topic == null) ? other.topic == null : this.topic.equals(other.topic)));
  }
}
