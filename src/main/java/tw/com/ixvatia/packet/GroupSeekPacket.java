/*
 * Decodes two 32-bit little-endian integers from an HMPacketGroupSeek byte array given through
 * setData. Only getInt answers: it checks the type string, then that data is set. The byte, long
 * and short getters throw.
 */
package tw.com.ixvatia.packet;

/**
 * 分組索引封包
 */
final public class GroupSeekPacket implements PacketReader {

	private byte[] data = null;

	public GroupSeekPacket() {}

	@Override
	public byte getByte(String type, String part, byte fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
	}

	@Override
	public int getInt(String type, String part, int fallback) {
		if (!type.equals(PacketType.HMPacketGroupSeek.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		int value;
		// P4F1 spans bytes 8 to 11 and P4F2 spans bytes 12 to 15, lowest byte first; for example
		// 0x01,0x00,0x00,0x00 yields 1, and a top byte of 0x80 or more yields a negative int.
		if (part.equals("P4F1"))
			value = ((data[11] << 24) & 0xFF000000)
			| ((data[10] << 16) & 0x00FF0000)
			| ((data[9] << 8) & 0x0000FF00)
			| (data[8] & 0x000000FF);
		else {
			if (!part.equals("P4F2"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = ((data[15] << 24) & 0xFF000000)
			| ((data[14] << 16) & 0x00FF0000)
			| ((data[13] << 8) & 0x0000FF00)
			| (data[12] & 0x000000FF);
		}
		return value;
	}

	@Override
	public long getLong(String type, String part, long fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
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
