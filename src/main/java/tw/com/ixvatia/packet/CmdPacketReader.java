/*
 * Reads fixed little-endian fields from a command packet's raw bytes, chosen by a section name
 * after setData. Each getter checks that the packet name is HMPacketCMD's and that bytes are
 * present. Byte reads return data[10] or data[11] and 0 for other sections; int and short reads
 * accept one section each and throw otherwise; long reads always throw.
 */
package tw.com.ixvatia.packet;

public final class CmdPacketReader implements PacketReader
{
  private byte[] data = null;

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getByte(java.lang.String, java.lang.String, byte)
   */
  @Override
  public byte getByte(String packet, String section, byte value)
  {
    if (!packet.equals(PacketType.HMPacketCMD.toString()))
      throw new IllegalArgumentException("Type not match!");
    
    if (data == null)
      throw new NullPointerException("Data not exist!");
    else 
    {
      // Unlike the other getters, an unknown section here returns 0 instead of throwing, and the
      // caller's value is discarded.
      if (section.equals("P2F2"))
        value = data[10];
      else if (section.equals("P2F3"))
        value = data[11];
      else
        value = 0;
    }
    
    return value;
  }

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getInt(java.lang.String, java.lang.String, int)
   */
  @Override
  public int getInt(String packet, String section, int value)
  {
    if (!packet.equals(PacketType.HMPacketCMD.toString()))
      throw new IllegalArgumentException("Type not match!");
    
    if (data == null)
      throw new NullPointerException("Data not exist!");
    else 
    {
      // With data[12..15] = FF FF FF 7F the result is 0x7FFFFFFF; the masks keep each byte
      // unsigned before they are combined.
      if (section.equals("P2F4"))
        value = (data[15] << 24) & 0xff000000  |  
                (data[14] << 16) & 0x00ff0000 |  
                (data[13] << 8) & 0x0000ff00  |
                (data[12]) & 0x000000ff;
      else
        throw new IllegalArgumentException("Command not exist!");

      return value;
    }
  }

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getLong(java.lang.String, java.lang.String, long)
   */
  @Override
  public long getLong(String packet, String section, long value)
  {
    throw new IllegalArgumentException("Command not exist!");
  }

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getShort(java.lang.String, java.lang.String, short)
   */
  @Override
  public short getShort(String packet, String section, short value)
  {
    if (!packet.equals(PacketType.HMPacketCMD.toString()))
      throw new IllegalArgumentException("Type not match!");
    
    if (data == null)
      throw new NullPointerException("Data not exist!");
    else 
    {
      // data[8] is the low byte and data[9] the high, so 0xFF then 0x80 gives (short)0x80FF, which
      // is negative.
      if (section.equals("P2F1"))
        value = (short)((data[9] << 8) & 0xff00  |  
                (data[8]) & 0x00ff);
      else
        throw new IllegalArgumentException("Command not exist!");

      return value;
    }
  }

  /**
   * @see tw.com.ixvatia.packet.PacketReader#setData(java.lang.Object)
   */
  @Override
  public void setData(Object data)
  {
    // Stores the array as given with no length check; a short array makes the getters throw
    // ArrayIndexOutOfBoundsException.
    this.data = (byte[])data;    
  }
    
  /**
   * @see java.lang.Object#finalize()
   */
  @Override
  protected void finalize()
  {
    data = null;
  }
}
