/*
 * Reads fields of an HMPacketJobFinish byte array supplied through setData: a little-endian short
 * at bytes 8 and 9, single bytes at 10 and 11, and a little-endian int at bytes 12 to 15. Each
 * working getter checks the type string first and then that data is set; getLong always throws.
 */
package tw.com.ixvatia.packet;

/**
 * 工作結束封包
 */
final public class JobFinishPacket implements PacketReader {

	private byte[] data = null;

	public JobFinishPacket() {}

	@Override
	public byte getByte(String type, String part, byte fallback) {
		if (!type.equals(PacketType.HMPacketJobFinish.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		byte value;
		// P5F2 reads byte 10 and P5F3 reads byte 11; other parts throw.
		if (part.equals("P5F2"))
			value = data[10];
		else {
			if (!part.equals("P5F3"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = data[11];
		}
		return value;
	}

	@Override
	public int getInt(String type, String part, int fallback) {
		if (!type.equals(PacketType.HMPacketJobFinish.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		if (!part.equals("P5F4"))
			throw new IllegalArgumentException( "Command not exist!" );
		// Each byte is masked after shifting so that a negative byte does not spread ones into the
		// higher bits; bytes 12 to 15 of 0xFF,0,0,0 give 255, not -1.
		return ((data[15] << 24) & 0xFF000000)
			| ((data[14] << 16) & 0x00FF0000)
			| ((data[13] << 8) & 0x0000FF00)
			| (data[12] & 0x000000FF);
	}

	@Override
	public long getLong(String type, String part, long fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
	}

	@Override
	public short getShort(String type, String part, short fallback) {
		if (!type.equals(PacketType.HMPacketJobFinish.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		if (!part.equals("P5F1"))
			throw new IllegalArgumentException( "Command not exist!" );
		return (short)(
					((data[9] << 8) & 0xFF00)
					|
					(data[8] & 0x00FF)
				);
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
