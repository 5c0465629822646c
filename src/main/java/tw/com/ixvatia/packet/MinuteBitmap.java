/*
 * Marks, per hour of the day, which minutes have qualifying records, as one 64-bit mask per hour.
 * parse ORs into the existing masks, so reset clears them between unrelated parses; getBits
 * returns a copy.
 */
package tw.com.ixvatia.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Calendar;

public class MinuteBitmap
{
  private long[] hourBits = new long[24];
  
  public void reset()
  {
    for (int i = 0; i < hourBits.length; i++)
      hourBits[i] = 0;
  }
  
  public void parse(byte[] data, int from, int to, int currentTime)
  {
    ByteBuffer bb = ByteBuffer.wrap(data);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    IntBuffer ib = bb.asIntBuffer();
    
    Calendar calendar = Calendar.getInstance();
    
    int tzOffset = calendar.getTimeZone().getRawOffset() / 1000;
    currentTime = currentTime - tzOffset;

    // Reads 20-byte entries of five little-endian ints; fewer than 20 trailing bytes are ignored.
    while (ib.remaining() >= 0x05)
    {
      int head = ib.get();
      int timeZero = ib.get();
      int timestamp = timeZero - tzOffset;
      int chl = ib.get();
      int rec = ib.get();
      int expect = ib.get();
      
      // Entries with other first or last words are skipped; a bit is set only for times at or
      // after currentTime, within from..to, with a nonzero channel or record word.
      if (head == 0x4D48 && expect == 0x45000000)
      {
        calendar.setTimeInMillis(timestamp * 1000L);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        
        if (timestamp >= currentTime && timestamp >= from &&
            timestamp <= to && (chl != 0 || rec != 0))
        {
          hourBits[hour] |= (1L<<minute);
        }
      }
    }
  }
  
  public long[] getBits()
  {
    return hourBits.clone();
  }
}
