package tw.com.ixvatia.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Six 32-bit fields, 24 bytes, in the chosen byte order. The defaults stand until decode()
 * overwrites them.
 */
public class PacketHeader
{
	public int version = 1;
	public int signature = 0x1FFBB800;
  public int param1 = 0xFFFF;		
	public int param2 = 0xFFFF;
	public int param3 = 0xFFFF;
	public int param4 = 0;

  public ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

	public PacketHeader()
	{
	}

	/**
	 * With little-endian order, version 1 becomes bytes 01 00 00 00 at offset 0.
	 */
	public static byte[] encodeHeader(int version, int signature, int param1, int param2, int param3,
                                    int param4, ByteOrder order)
	{
		ByteBuffer headerBB = ByteBuffer.wrap(new byte[24]);
		headerBB.order(order);

		headerBB.putInt(version);
		headerBB.putInt(signature);
		headerBB.putInt(param1);
		headerBB.putInt(param2);
		headerBB.putInt(param3);
    headerBB.putInt(param4);

		return headerBB.array();
	}

	public void decode(byte[] header)
	{
		// Only 20-byte input is read, as five little-endian ints starting at signature. Version is
		// left as is, and other lengths change nothing.
		if (header.length == 20)
		{
			ByteBuffer headerBB = ByteBuffer.wrap(header);
			headerBB.order(ByteOrder.LITTLE_ENDIAN);

			signature = headerBB.getInt();
			param1 = headerBB.getInt();
			param2 = headerBB.getInt();
			param3 = headerBB.getInt();
			param4 = headerBB.getInt();
		}
	}

	public byte[] toBytes()
	{
		return PacketHeader.encodeHeader(version, signature, param1, param2, param3, param4, byteOrder);
	}
}
