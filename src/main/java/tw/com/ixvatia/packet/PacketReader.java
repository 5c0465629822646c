/*
 * Reads typed fields from packet bytes given by setData, picked by packet type name and section
 * name.
 */
package tw.com.ixvatia.packet;

public interface PacketReader
{
	public short getShort(String packet, String section, short value);

	public int getInt(String packet, String section, int value);

	public long getLong(String packet, String section, long value);

  public byte getByte(String packet, String section, byte value);

	public void setData(Object data);
}
