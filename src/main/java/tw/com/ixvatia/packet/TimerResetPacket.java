/*
 * Reader for a packet that has no readable fields: every getter throws IllegalArgumentException
 * and setData keeps nothing, so PacketFactory can give HMPacketTimerRST packets a reader without
 * any field access.
 */
package tw.com.ixvatia.packet;

/**
 * 計時器重設封包
 */
final public class TimerResetPacket implements PacketReader {

	@Override
	public byte getByte(String type, String part, byte fallback) {
		throw new IllegalArgumentException( "Command not exist!" );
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
	}

}
