/*
 * Wraps a fixed-size byte array in buffer for writing and reads single bytes of four-byte channel
 * slots, 16 per entry, after a 4-byte lead.
 */
package tw.com.ixvatia.packet;

import java.nio.ByteBuffer;

public class RegisterTable
{
  private byte[] bytes;
  public ByteBuffer buffer;
  
	public RegisterTable(int size)
	{
		bytes = new byte[size];
    buffer = ByteBuffer.wrap(bytes);
    buffer.clear();
	}

  public byte getEntryByte(int entry, int channel, int order)
  {
    byte b = 0;
    
    // entry 5, channel 15, order 3 reads index 387; arrays under 392 bytes return 0.
    if (bytes != null && entry <= 5 && channel <= 15 && bytes.length >= 392)
    {
      switch (order)
      {
        case 0 : b = bytes[entry * 16 * 4 + 4 + channel * 4];  break;
        case 1 : b = bytes[entry * 16 * 4 + 4 + channel * 4 + 1];  break;
        case 2 : b = bytes[entry * 16 * 4 + 4 + channel * 4 + 2];  break;
        case 3 : b = bytes[entry * 16 * 4 + 4 + channel * 4 + 3];  break;
      }
    }
    
    return b;
  }
}
