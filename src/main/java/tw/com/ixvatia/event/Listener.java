package tw.com.ixvatia.event;

/**
 * Receives EventBus deliveries on the dispatching thread while the bus lock is held.
 */
public interface Listener 
{
  /**
   * Called when message received
   */
  public void onMessage(Source source, String topic, Object payload);
}
