/*
 * Sets type from the 4-byte head: load checks only the head, while isValid also checks the whole
 * array length against getLength or a fixed size. getLength reads bytes 4 to 6 and getExtraSize
 * reads byte 7, both from data directly, and getPayload copies what follows a type-specific header
 * plus that extra size.
 */
package tw.com.ixvatia.packet;

/**
 * Classifies a byte array by its first four bytes, read big-endian, and stores the PacketType name
 * in type.
 */
public final class HmPacket extends SettingsBase
{
  public HmPacket()
  {
    super();
  }
  
  public HmPacket(byte[] data)
  {
    super(data);
  }
	
  /**
   * @see tw.com.ixvatia.packet.SettingsBase#isValid()
   */
  @Override
  protected boolean isValid()
  {
    boolean ret = false;
    
    if (data != null && data.length >= 8) 
    {
      int head = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0x00ff0000 | (data[2] << 8) & 0x0000ff00 | (data[3] & 0xff);  
         
      switch (head)
      {
        case 0x48434DFF : // HMPacketCMD
          // getLength uses the type already stored by an earlier load or isValid call, not the
          // head just read; while that type is HMUnknownHeader it returns 0 and this check fails.
          // A 40-byte packet needs bytes 4 to 6 to be 28 00 00.
          if (data.length != getLength())
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketCMD.toString();
          
          break;
            
        case 0x485652FF : // HMPacketVData
          if (data.length != getLength())
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketVData.toString();
          
          break;
            
        case 0x484152FF : // HMPacketAData
          if (data.length != getLength())
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketAData.toString();
                
          break;
        case 0x484648FF : // HMPacketFileHeader
          // These kinds have fixed sizes instead of a length field: 16 here, 28 for GPS info, 12
          // for timer reset, 16 for job finish and 20 for group seek.
          if (data.length != 16)
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketFileHeader.toString();
          
          break;
        case 0x484750FF : // HMPacketGPSInfo
          if (data.length != 28)
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketGPSInfo.toString();
          
          break;
        case 0x485254FF : // HMPacketTimerRST
          if (data.length != 12)
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketTimerRST.toString();
        
          break;
        case 0x484A46FF : // HMPacketJobFinish
          if (data.length != 16)
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketJobFinish.toString();
  
          break;
        case 0x484349FF : // HMPacketVChInfo
          if (data.length != getLength())
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketVChInfo.toString();
              
          break;
        case 0x485350FF : // HMPacketGroupSeek
          if (data.length != 20)
            type = PacketType.HMUnknownHeader.toString();
          else
            type = PacketType.HMPacketGroupSeek.toString();
  
          break;
        default :
          type = PacketType.HMUnknownHeader.toString();
      }

      // True only when the head is known and its size check passed.
      ret = !type.equals(PacketType.HMUnknownHeader.toString());
    }
    else
      type = PacketType.HMUnknownHeader.toString();
    
    return ret;
  }
  
  @Override
	protected void load()
	{
		// Under 8 bytes is unknown, since the head plus length and extra-size bytes 4 to 7 are
		// needed.
		if (data != null && data.length >= 8)
		{
			int head = (data[0] << 24) & 0xff000000 | (data[1] << 16) & 0x00ff0000 | (data[2] << 8) & 0x0000ff00 | (data[3] & 0xff);
			
			// Only the head is checked here. Sizes are checked in isValid and getPayload.
			switch (head)
			{
				case 0x48434DFF : // HMPacketCMD
					type = PacketType.HMPacketCMD.toString();
					break;
					
				case 0x485652FF : // HMPacketVData
					type = PacketType.HMPacketVData.toString();
					break;
					
				case 0x484152FF : // HMPacketAData
					type = PacketType.HMPacketAData.toString();
					break;
					
				case 0x484648FF : // HMPacketFileHeader
					type = PacketType.HMPacketFileHeader.toString();
					break;
					
				case 0x484750FF : // HMPacketGPSInfo
					type = PacketType.HMPacketGPSInfo.toString();
					break;
					
				case 0x485254FF : // HMPacketTimerRST
          type = PacketType.HMPacketTimerRST.toString();
          break;
          
				case 0x484A46FF : // HMPacketJobFinish
					type = PacketType.HMPacketJobFinish.toString();
					break;
					
				case 0x484349FF : // HMPacketVChInfo
					type = PacketType.HMPacketVChInfo.toString();
					break;
					
        case 0x485350FF : // HMPacketGroupSeek
          type = PacketType.HMPacketGroupSeek.toString();
          break;
          
				default :
					type = PacketType.HMUnknownHeader.toString();
			}
		}
		else
			type = PacketType.HMUnknownHeader.toString();
	}
	
	public byte[] getPayload()
	{
		byte[] result = null;
		
		// Only VChInfo, AData, VData and CMD have a payload; every other type returns null.
		if (type.equals(PacketType.HMPacketVChInfo.toString()))
		{
			if (data.length == getLength())
			{
				result = copyPayload(12);
			}
		}
    else if (type.equals(PacketType.HMPacketAData.toString()))
    {
      if (data.length == getLength())
      {
        result = copyPayload(24);
      }
    }
    else if (type.equals(PacketType.HMPacketVData.toString()))
    {
      if (data.length == getLength())
      {
        result = copyPayload(24);
      }
    }
		else if (type.equals(PacketType.HMPacketCMD.toString()))
		{
			// A command packet of exactly 16 bytes returns null rather than an empty array.
			if (data.length == getLength() && data.length > 16)
			{
				result = copyPayload(16);
			}
		}
		
		return result;
	}

	private byte[] copyPayload(int headerSize)
	{
		// Example: a 40-byte AData packet with byte 7 = 4 gives offset 28 and a 12-byte copy of
		// bytes 28 to 39.
		int offset = headerSize + getExtraSize();

		// Byte 7 above 0x7F is negative, so it yields null; an offset equal to the length yields
		// an empty array.
		if (getExtraSize() < 0 || offset > data.length)
			return null;

		byte[] result = new byte[data.length - offset];
		System.arraycopy(data, offset, result, 0, data.length - offset);
		return result;
	}
	
	public int getLength()
	{
		// Three bytes, little-endian, at most 0xFFFFFF; unknown packets report 0.
		return ((type.equals(PacketType.HMUnknownHeader.toString())) ? 0 : 
      (data[6] << 16) & 0x00ff0000 | (data[5] << 8) & 0x0000ff00 | (data[4] & 0xff));
	}

	public byte getExtraSize()
	{
		// Signed, so 0x80 to 0xFF read as -128 to -1.
		return ((type.equals(PacketType.HMUnknownHeader.toString())) ? 0 : data[7]);
	}
}
