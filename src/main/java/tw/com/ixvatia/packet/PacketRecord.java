/*
 * Serializes the four public fields into the first 12 bytes of a caller's array, lowest byte
 * first.
 */
package tw.com.ixvatia.packet;

/**
 * 封包紀錄
 */
public class PacketRecord {

	public short command;
	public short subCommand;
	public long timeLow;
	public long timeHigh;

	/**
	 * 將封包資料寫入
	 * @param data 封包資料
	 */
	public void writeTo(byte[] data) {
		// Shorter arrays are left unchanged; only the low 32 bits of timeLow and timeHigh and the
		// 16 bits of each command field are written.
		if (data.length < 12) return;
		data[0] = (byte)(command & 0xFF);
		data[1] = (byte)((command >> 8) & 0xFF);
		data[2] = (byte)(subCommand & 0xFF);
		data[3] = (byte)((subCommand >> 8) & 0xFF);
		data[4] = (byte)(timeLow & 0xFF);
		data[5] = (byte)((timeLow >> 8) & 0xFF);
		data[6] = (byte)((timeLow >> 16) & 0xFF);
		data[7] = (byte)((timeLow >> 24) & 0xFF);
		data[8] = (byte)(timeHigh & 0xFF);
		data[9] = (byte)((timeHigh >> 8) & 0xFF);
		data[10] = (byte)((timeHigh >> 16) & 0xFF);
		data[11] = (byte)((timeHigh >> 24) & 0xFF);
	}

}
