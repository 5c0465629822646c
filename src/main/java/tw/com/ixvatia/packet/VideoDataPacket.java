/*
 * Reads fields of an HMPacketVData byte array supplied through setData: single bytes, a 3-byte
 * value at 12 to 14, and two 4-byte little-endian values at 16 to 19 and 20 to 23. getByte and
 * getInt check the type string and that data is set before reading; getShort always throws.
 */
package tw.com.ixvatia.packet;

/**
 * 影像資料封包
 */
final public class VideoDataPacket implements PacketReader {

	private byte[] data = null;

	public VideoDataPacket() {}

	@Override
	public byte getByte(String type, String part, byte fallback) {
		if (!type.equals(PacketType.HMPacketVData.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		byte value;
		// P7F1, P7F2 and P7F3 map to bytes 8, 9 and 10.
		if (part.equals("P7F1"))
			value = data[8];
		else if (part.equals("P7F2"))
			value = data[9];
		else {
			if (!part.equals("P7F3"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = data[10];
		}
		return value;
	}

	@Override
	public int getInt(String type, String part, int fallback) {
		if (!type.equals(PacketType.HMPacketVData.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		int value;
		// P7F4 joins only three bytes, so its range is 0 to 0xFFFFFF and it is never negative.
		if (part.equals("P7F4"))
			value = ((data[14] << 16) & 0x00FF0000)
			| ((data[13] << 8) & 0x0000FF00)
			| (data[12] & 0x000000FF);
		else if (part.equals("P7F6"))
			value = ((data[19] << 24) & 0xFF000000)
			| ((data[18] << 16) & 0x00FF0000)
			| ((data[17] << 8) & 0x0000FF00)
			| (data[16] & 0x000000FF);
		else {
			if (!part.equals("P7F7"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = ((data[23] << 24) & 0xFF000000)
			| ((data[22] << 16) & 0x00FF0000)
			| ((data[21] << 8) & 0x0000FF00)
			| (data[20] & 0x000000FF);
		}
		return value;
	}

	@Override
	public long getLong(String type, String part, long fallback) {
		if (!part.equals("P7F7"))
			throw new IllegalArgumentException( "Command not exist!" );
		// Masking the top byte with a long constant widens the result, so bytes 20 to 23 of
		// 0,0,0,0x80 give 2147483648 here, while getInt for P7F7 gives -2147483648.
		return ((data[23] << 24) & 0xFF000000L)
			| ((data[22] << 16) & 0x00FF0000)
			| ((data[21] << 8) & 0x0000FF00)
			| (data[20] & 0x000000FF);
	}

	@Override
	public short getShort(String type, String part, short fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
	}

	@Override
	public void setData(Object d) {
		data = (byte[])d;
	}

	@Override
	protected void finalize() {
		data = null;
	}

}
