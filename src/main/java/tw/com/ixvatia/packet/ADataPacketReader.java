/*
 * Reads fixed little-endian fields from an audio-data packet's raw bytes, chosen by a section
 * name. setData must come first; each getter checks that the packet name matches HMPacketAData and
 * that bytes are present, then decodes from fixed offsets. Only int (P1F4, P1F5) and short (P1F1
 * to P1F3) fields exist, and byte and long reads always throw. The value argument is overwritten
 * or the call throws, so it never comes back as a default.
 */
package tw.com.ixvatia.packet;

public final class ADataPacketReader implements PacketReader
{
  private byte[] data = null;

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getByte(java.lang.String, java.lang.String, byte)
   */
  @Override
  public byte getByte(String packet, String section, byte value)
  {
    throw new IllegalArgumentException("Command not exist!");
  }

  /**
   * @see tw.com.ixvatia.packet.PacketReader#getInt(java.lang.String, java.lang.String, int)
   */
  @Override
  public int getInt(String packet, String section, int value)
  {
    // The packet name is compared by calling equals on it, so a null packet throws
    // NullPointerException before the data check.
    if (!packet.equals(PacketType.HMPacketAData.toString()))
      throw new IllegalArgumentException("Type not match!");
    
    if (data == null)
      throw new NullPointerException("Data not exist!");
    else 
    {
      if (section.equals("P1F4"))
      {
        // Little-endian: with data[16..19] = 01 02 03 04 the result is 0x04030201; each mask drops
        // the sign bits a negative byte carries once promoted to int.
        value = (data[19] << 24) & 0xff000000  |  
                (data[18] << 16) & 0x00ff0000 |  
                (data[17] << 8) & 0x0000ff00  |
                (data[16]) & 0x000000ff;
      }
      else if (section.equals("P1F5"))
      {
        value = (data[23] << 24) & 0xff000000  |  
                (data[22] << 16) & 0x00ff0000 |  
                (data[21] << 8) & 0x0000ff00  |
                (data[20]) & 0x000000ff;
      }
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
    if (!packet.equals(PacketType.HMPacketAData.toString()))
      throw new IllegalArgumentException("Type not match!");
    
    if (data == null)
      throw new NullPointerException("Data not exist!");
    else 
    {
      // Bytes 10 and 11 are read by no section; P1F1 with data[8] = 0x34 and data[9] = 0x12 yields
      // 0x1234.
      if (section.equals("P1F1"))
        value = (short)((data[9] << 8) & 0xff00  |  
                (data[8]) & 0x00ff);
      else if (section.equals("P1F2"))
        value = (short)((data[13] << 8) & 0xff00  |  
                (data[12]) & 0x00ff);
      else if (section.equals("P1F3"))
        value = (short)((data[15] << 8) & 0xff00  |  
                (data[14]) & 0x00ff);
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
    // Keeps the caller's array, so later changes to it show in reads; any other type throws
    // ClassCastException.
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
