/*
 * Holds a byte array; getSecondByte returns data[1], or 0 when data is null.
 */
package tw.com.ixvatia.packet;

public class ByteHolder
{
  public byte[] data = null;
  
  public byte getSecondByte()
  {
    return ((data == null) ? 0 : data[1]);
  }
}
