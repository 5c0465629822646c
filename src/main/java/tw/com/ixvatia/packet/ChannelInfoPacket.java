/*
 * Reads single-byte fields from a raw byte array given through setData, after checking that the
 * requested type is HMPacketVChInfo and that data has been set. Only getByte yields values; the
 * int, long and short getters throw for any part.
 */
package tw.com.ixvatia.packet;

/**
 * 通道資訊封包
 */
final public class ChannelInfoPacket implements PacketReader {

	private byte[] data = null;

	public ChannelInfoPacket() {}

	@Override
	public byte getByte(String type, String part, byte fallback) {
		if (! type.equals(PacketType.HMPacketVChInfo.toString()) )
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException("Data not exist!");
		byte value;
		// P6F1 reads byte 8 and P6F2 reads byte 9; any other part throws rather than returning the
		// fallback.
		if (part.equals("P6F1"))
			value = data[8];
		else {
			if (!part.equals("P6F2"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = data[9];
		}
		return value;
	}

	@Override
	public int getInt(String type, String part, int fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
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
