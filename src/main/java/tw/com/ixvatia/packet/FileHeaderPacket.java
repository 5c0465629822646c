/*
 * Exposes fields of an HMPacketFileHeader byte array supplied through setData: getByte returns
 * single bytes and getShort returns a two-byte little-endian value. Each working accessor first
 * checks the type string and then that data was set; int and long requests always throw.
 */
package tw.com.ixvatia.packet;

/**
 * 檔頭資訊封包
 */
final public class FileHeaderPacket implements PacketReader {

	private byte[] data = null;

	public FileHeaderPacket() {}

	@Override
	public byte getByte(String type, String part, byte fallback) {
		if (!type.equals(PacketType.HMPacketFileHeader.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		byte value;
		// P3F2 through P3F5 map in order to bytes 12 through 15.
		if (part.equals("P3F2"))
			value = data[12];
		else if (part.equals("P3F3"))
			value = data[13];
		else if (part.equals("P3F4"))
			value = data[14];
		else {
			if (!part.equals("P3F5"))
				throw new IllegalArgumentException( "Command not exist!" );
			value = data[15];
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
		if (!type.equals(PacketType.HMPacketFileHeader.toString()))
			throw new IllegalArgumentException( "Type not match!" );
		if (data == null) throw new NullPointerException( "Data not exist!" );
		if (!part.equals("P3F1"))
			throw new IllegalArgumentException( "Command not exist!" );
		// Little-endian from bytes 8 and 9, and the masks drop sign extension, so data[8]=0x34 and
		// data[9]=0x12 give 0x1234, and data[8]=(byte)0x80 contributes 0x80 rather than 0xFF80.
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
