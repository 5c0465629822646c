/*
 * Mutable message passed between Ports, made of an int code, a string tag, a MessageKind and any
 * payload; the no-argument form starts at 0, null and None.
 */
package tw.com.ixvatia.event;

public final class Message2 
{
  public int code = 0;
  public String tag = null;
  public MessageKind kind = MessageKind.None;
  public Object payload = null;
  
  public Message2()
  {
  }

  public Message2(int code, String tag, MessageKind kind, Object payload)
  {
    this.code = code;
    this.tag = tag;
    this.kind = kind;
    this.payload = payload;
  }
  
  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize()
  {
    payload = null;
  }
}
