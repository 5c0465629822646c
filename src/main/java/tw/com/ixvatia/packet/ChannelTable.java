package tw.com.ixvatia.packet;

/**
 * 通道資料表格
 */
public class ChannelTable {

	/**
	 * 讀取影像通道值
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return 狀態值
	 */
	public static int readChannelValue(int channel, byte[] context) {
		return
			channel == 0
				? ((context[4807] << 24) & 0xFF000000)
			| ((context[4806] << 16) & 0x00FF0000)
			| ((context[4805] << 8) & 0x0000FF00)
			| (context[4804] & 0x000000FF)
			: channel == 1
				? ((context[4811] << 24) & 0xFF000000)
			| ((context[4810] << 16) & 0x00FF0000)
			| ((context[4809] << 8) & 0x0000FF00)
			| (context[4808] & 0x000000FF)
			: channel == 2
				? ((context[4815] << 24) & 0xFF000000)
			| ((context[4814] << 16) & 0x00FF0000)
			| ((context[4813] << 8) & 0x0000FF00)
			| (context[4812] & 0x000000FF)
			: channel == 3
				? ((context[4819] << 24) & 0xFF000000)
			| ((context[4818] << 16) & 0x00FF0000)
			| ((context[4817] << 8) & 0x0000FF00)
			| (context[4816] & 0x000000FF)
			: 0;
	}

	/**
	 * 讀取影像通道啟用狀態
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return true：啟用、false：未啟用
	 */

	public static boolean readChannelEnabled(int channel, byte[] context) {
		return context[channel + 4699] != 0;
	}

	/**
	 * 讀取通道狀態
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return 狀態值
	 */
	public static byte readChannelState(int channel, byte[] context) {
		return context[channel + 5108];
	}

	/**
	 * 讀取通道模式
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return 模式值
	 */
	public static byte readChannelMode(int channel, byte[] context) {
		return context[channel + 5124];
	}

	/**
	 * 讀取通道等級
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return 等級值
	 */

	public static byte readChannelLevel(int channel, byte[] context) {
		return context[channel + 5140];
	}

	/**
	 * 讀取通道的狀態
	 * @param channel 通道編號
	 * @param context 通道內容
	 * @return 狀態值
	 */

	public static byte readChannelFlag(int channel, byte[] context) {
		return context[channel + 5092];
	}

	/**
	 * 擷取通道內容中的16位元組區塊
	 * @param context 通道內容
	 * @return 16位元組的資料陣列
	 */
	public static byte[] extractKeyBlock(byte[] context) {
		byte[] block = new byte[16];
		for (int i = 0; i < block.length; ++i) {
			block[i] = context[i + 4132];
		}
		return block;

	}

	/**
	 * 讀取位元欄位
	 * @param context 通道內容
	 * @return 位元欄位值
	 */

	public static int readBitField(byte[] context) {
		return
			(context[4917] << 3)
			| (context[4916] << 2)
			| (context[4915] << 1)
			| (context[4914]);
	}

}
