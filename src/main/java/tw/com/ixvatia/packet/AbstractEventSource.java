package tw.com.ixvatia.packet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import tw.com.ixvatia.event.Direction;
import tw.com.ixvatia.event.Listener;
import tw.com.ixvatia.event.Port;
import tw.com.ixvatia.event.Source;
import tw.com.ixvatia.event.Subscription;

/**
 * 事件的抽象來源的管理模組
 */
abstract public class AbstractEventSource implements Port, Source {

  private int count;
  protected ArrayList listeners = new ArrayList();
  protected ArrayList inputs = new ArrayList();

  /**
   * 清空監聽事件
   */
  private final synchronized void clearListeners() {
    listeners.clear();
  }

  @Override
  public Direction getDirection() { return Direction.IO; }

  /**
   * 觸發事件
   * @param tp 主題
   * @param evt 事件資料
   */
  public final synchronized void fireEvent(String tp, Object evt) {
    Subscription targe;
    Iterator i = new ArrayList(listeners).iterator();
    while (i.hasNext()) {
      try {
        targe = (Subscription)i.next();
        if (targe.matchesTopic(tp))
          targe.deliver(this, tp, evt);
      } catch (NoSuchElementException ex) { /* pass */ }
    }
  }

  /**
   * 增加監聽物件
   * @param listener 監聽物件
   * @param tp 主題
   */
  public final synchronized void addListener(Listener listener, String tp) {
    Subscription target = new Subscription(listener, tp);
    listeners.add(target);
  }

  /**
   * 增加輸入
   * @param p 輸入埠
   * @param strict 是否通過嚴格測試
   * @return 新增的結果
   */
  public final boolean addInput(Port p, boolean strict) {
    return strict && p != null
      && ((p.getDirection() == Direction.Input) || (p.getDirection() == Direction.IO))
        ? inputs.add(p)
      : false;
  }

  /**
   * 移除監聽物件
   * @param listener 監聽物件
   * @param tp 主題
   */
  public final synchronized void removeListener(
    Listener listener, String tp
  ) {
    Subscription target = new Subscription(listener, tp);
    listeners.remove(target);
  }

  /**
   * 移除輸入
   * @param p 輸入埠
   * @param strict 是否通過嚴格測試
   * @return 移除的結果
   */
  public final boolean removeInput(Port p, boolean strict) {
    return strict && p != null
      && ((p.getDirection() == Direction.Input) || (p.getDirection() == Direction.IO))
        ? inputs.remove(p)
      : false;
  }

  @Override
  protected void finalize() {
    clearListeners();
  }

  /**
   * 取得筆數
   * @return 筆數
   */
  public final int getCount() { return count; }

}
