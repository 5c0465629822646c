/*
 * Pairs a payload with a type label, such as AudioRecorder's 35TD frames.
 */
package tw.com.ixvatia.packet;

public class TypedPayload
{
  public String type;
  public Object payload;
}
