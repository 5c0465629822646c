package tw.com.ixvatia.packet;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 封包元件通訊技術的原始封包建造工廠類別
 */
final public class PacketFactory {

	/**
	 * 建立封包對應的封包解析器
	 * @param type 封包型態
	 * @return 封包解析器
	 */
	public static PacketReader createReader(String type) {
		return
			type.equals(PacketType.HMPacketVData.toString())
				? new VideoDataPacket()
			: type.equals(PacketType.HMPacketAData.toString())
				? new ADataPacketReader()
			: type.equals(PacketType.HMPacketCMD.toString())
				? new CmdPacketReader()
			: type.equals(PacketType.HMPacketVChInfo.toString())
				? new ChannelInfoPacket()
			: type.equals(PacketType.HMPacketFileHeader.toString())
				? new FileHeaderPacket()
			: type.equals(PacketType.HMPacketGroupSeek.toString())
				? new GroupSeekPacket()
			: type.equals(PacketType.HMPacketJobFinish.toString())
				? new JobFinishPacket()
			: type.equals(PacketType.HMPacketTimerRST.toString())
				? new TimerResetPacket()
			:	null;
	}

	/**
	 * 建立8個位元組封包
	 * @param b1 位元組
	 * @param b2 位元組
	 * @param b3 位元組
	 * @param b4 位元組
	 * @param b5 位元組
	 * @param b6 位元組
	 * @param b7 位元組
	 * @param b8 位元組
	 * @return 8個位元組封包
	 */
	public static byte[] pack8Bytes(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7, byte b8) {
		return new byte[] { b1, b2, b3, b4, b5, b6, b7, b8 };
	}

	/**
	 * 建立指令封包
	 * @param cid 命令編號
	 * @param sub 子命令編號
	 * @param control 控制編號
	 * @param offset 位移
	 * @param data 實務資料
	 * @return 指令封包
	 */
	public static byte[] buildCommand(
		short cid, byte sub, byte control, int offset, byte[] data
	) {
		// build cmd packet:
		int pktlen = 16;
		if (data != null) pktlen = 16 + data.length;
		ByteBuffer buf = ByteBuffer.allocate(pktlen);
		((Buffer) buf).clear();
		buf.put((byte)'H');
		buf.put((byte)'C');
		buf.put((byte)'M');
		buf.put((byte)-1);
		buf.put((byte)(pktlen & 0xFF));
		buf.put((byte)((pktlen >> 8) & 0xFF));
		buf.put((byte)((pktlen >> 16) & 0xFF));
		buf.put((byte)0);
		buf.put((byte)(cid & 0xFF));
		buf.put((byte)((cid >> 8) & 0xFF));
		buf.put(sub);
		buf.put(control);
		buf.put((byte)(offset & 0xFF));
		buf.put((byte)((offset >> 8) & 0xFF));
		buf.put((byte)((offset >> 16) & 0xFF));
		buf.put((byte)((offset >> 24) & 0xFF));
		if (data != null) buf.put(data);
		return buf.array();
	}


	/**
	 * 建立指令封包
	 * @param cid 命令編號
	 * @param sub 子命令編號
	 * @param control 控制編號
	 * @param offset 位移
	 * @param data 實務資料
	 * @param start 開始位置
	 * @param len 資料長度
	 * @return 指令封包
	 */
	public static byte[] buildCommandRange(
		short cid, byte sub, byte control, int offset, byte[] data, int start, int len
	) {
		// build cmd packet:
		int pktlen = 16;
		if (data != null) pktlen = 16 + len;
		ByteBuffer buf = ByteBuffer.allocate(pktlen);
		((Buffer) buf).clear();
		buf.put((byte)'H');
		buf.put((byte)'C');
		buf.put((byte)'M');
		buf.put((byte)-1);
		buf.put((byte)(pktlen & 0xFF));
		buf.put((byte)((pktlen >> 8) & 0xFF));
		buf.put((byte)((pktlen >> 16) & 0xFF));
		buf.put((byte)0);
		buf.put((byte)(cid & 0xFF));
		buf.put((byte)((cid >> 8) & 0xFF));
		buf.put(sub);
		buf.put(control);
		buf.put((byte)(offset & 0xFF));
		buf.put((byte)((offset >> 8) & 0xFF));
		buf.put((byte)((offset >> 16) & 0xFF));
		buf.put((byte)((offset >> 24) & 0xFF));
		if (data != null) buf.put(data, start, len);
		return buf.array();
	}

	/**
	 * 建立HAR封包
	 * @param kind 型態
	 * @param cid 類別編碼
	 * @param sub 子類別編碼
	 * @param index 索引
	 * @param offset 位移
	 * @param help 資料
	 * @return HAR封包
	 */
	public static byte[] buildHarPacket(
		short kind, short cid, short sub, int index, int offset, byte[] help
	) {
		// build har cmd:
		int pktlen = help.length + 24;
		ByteBuffer buf = ByteBuffer.allocate(pktlen);
		((Buffer) buf).clear();
		buf.put((byte)'H');
		buf.put((byte)'A');
		buf.put((byte)'R');
		buf.put((byte)-1);
		buf.put((byte)(pktlen & 0xFF));
		buf.put((byte)((pktlen >> 8) & 0xFF));
		buf.put((byte)((pktlen >> 16) & 0xFF));
		buf.put((byte)0);
		buf.put((byte)(kind & 0xFF));
		buf.put((byte)((kind >> 8) & 0xFF));
		buf.put((byte)0);
		buf.put((byte)0);
		buf.put((byte)(cid & 0xFF));
		buf.put((byte)((cid >> 8) & 0xFF));
		buf.put((byte)(sub & 0xFF));
		buf.put((byte)((sub >> 8) & 0xFF));
		buf.put((byte)(index & 0xFF));
		buf.put((byte)((index >> 8) & 0xFF));
		buf.put((byte)((index >> 16) & 0xFF));
		buf.put((byte)((index >> 24) & 0xFF));
		buf.put((byte)(offset & 0xFF));
		buf.put((byte)((offset >> 8) & 0xFF));
		buf.put((byte)((offset >> 16) & 0xFF));
		buf.put((byte)((offset >> 24) & 0xFF));
		buf.put(help);
		return buf.array();
	}

}
