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
   * @param topic 主題
   * @param payload 事件資料
   */
  public final synchronized void fireEvent(String topic, Object payload) {
    Subscription target;
    Iterator i = new ArrayList(listeners).iterator();
    while (i.hasNext()) {
      try {
        target = (Subscription)i.next();
        if (target.matchesTopic(topic))
          target.deliver(this, topic, payload);
      } catch (NoSuchElementException ex) { /* pass */ }
    }
  }

  /**
   * 增加監聽物件
   * @param listener 監聽物件
   * @param topic 主題
   */
  public final synchronized void addListener(Listener listener, String topic) {
    Subscription target = new Subscription(listener, topic);
    listeners.add(target);
  }

  /**
   * 增加輸入
   * @param port 輸入埠
   * @param strict 是否通過嚴格測試
   * @return 新增的結果
   */
  public final boolean addInput(Port port, boolean strict) {
    return strict && port != null
      && ((port.getDirection() == Direction.Input) || (port.getDirection() == Direction.IO))
        ? inputs.add(port)
      : false;
  }

  /**
   * 移除監聽物件
   * @param listener 監聽物件
   * @param topic 主題
   */
  public final synchronized void removeListener(
    Listener listener, String topic
  ) {
    Subscription target = new Subscription(listener, topic);
    listeners.remove(target);
  }

  /**
   * 移除輸入
   * @param port 輸入埠
   * @param strict 是否通過嚴格測試
   * @return 移除的結果
   */
  public final boolean removeInput(Port port, boolean strict) {
    return strict && port != null
      && ((port.getDirection() == Direction.Input) || (port.getDirection() == Direction.IO))
        ? inputs.remove(port)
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
