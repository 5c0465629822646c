package tw.com.ixvatia.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One notification filter: six 32-bit fields, 24 bytes, in the chosen byte order. The defaults
 * (enabled, every day from 00:00 to 23:59, all 16 channels) stand until decode() overwrites them.
 */
public class PacketHeader
{
	public int enabled = 1;
	public int dateTime = 0x1FFBB800;
  public int motionMask = 0xFFFF;		
	public int videoLossMask = 0xFFFF;
	public int sensorMask = 0xFFFF;
	public int reserved = 0;

  public ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

	public PacketHeader()
	{
	}

	/**
	 * With little-endian order, enabled 1 becomes bytes 01 00 00 00 at offset 0.
	 */
	public static byte[] encodeHeader(int enabled, int dateTime, int motionMask, int videoLossMask,
                                    int sensorMask, int reserved, ByteOrder order)
	{
		ByteBuffer headerBB = ByteBuffer.wrap(new byte[24]);
		headerBB.order(order);

		headerBB.putInt(enabled);
		headerBB.putInt(dateTime);
		headerBB.putInt(motionMask);
		headerBB.putInt(videoLossMask);
		headerBB.putInt(sensorMask);
    headerBB.putInt(reserved);

		return headerBB.array();
	}

	public void decode(byte[] header)
	{
		// Only 20-byte input is read, as five little-endian ints starting at dateTime. enabled is
		// left as is, and other lengths change nothing.
		if (header.length == 20)
		{
			ByteBuffer headerBB = ByteBuffer.wrap(header);
			headerBB.order(ByteOrder.LITTLE_ENDIAN);

			dateTime = headerBB.getInt();
			motionMask = headerBB.getInt();
			videoLossMask = headerBB.getInt();
			sensorMask = headerBB.getInt();
			reserved = headerBB.getInt();
		}
	}

	public byte[] toBytes()
	{
		return PacketHeader.encodeHeader(enabled, dateTime, motionMask, videoLossMask, sensorMask, reserved, byteOrder);
	}
}
