package tw.com.ixvatia.packet;

/**
 * 封包記錄器
 */
public class PacketRecordReader {

  public int sequence = 0;
  public int offset = 0;
  public int size = 0;
  public int index = 0;

  /**
   * 設定紀錄索引
   * @param i 索引
   */
  public void setIndex(int i) {
    index = i;
  }

  /**
   * 解析封包資料為記錄
   * @param data 封包資料
   */
  public void parseFrom(byte[] data) {
    if (data.length != 12) return;
    /* seperate into sequence: 4 */
    sequence = ((data[3] << 24) & 0xFF000000)
      | ((data[2] << 16) & 0x00FF0000)
      | ((data[1] << 8) & 0x0000FF00)
      | (data[0] & 0x000000FF);

    /* seperate into offset: 4 */
    offset = ((data[7] << 24) & 0xFF000000)
      | ((data[6] << 16) & 0x00FF0000)
      | ((data[5] << 8) & 0x0000FF00)
      | (data[4] & 0x000000FF);

    /* seperate into size: 4 */
    size = ((data[11] << 24) & 0xFF000000)
      | ((data[10] << 16) & 0x00FF0000)
      | ((data[9] << 8) & 0x0000FF00)
      | (data[8] & 0x000000FF);
  }
}
