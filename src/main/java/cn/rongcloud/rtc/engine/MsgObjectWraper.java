package cn.rongcloud.rtc.engine;

/**
 * Read access to a message's payload. A payload sent as one object is read whole with getData();
 * a payload sent as several objects is an Object[] whose items are read with getData(index).
 * The result type is taken from the assignment or the explicit type argument, unchecked.
 */
public class MsgObjectWraper {
  private final Object mMsgObj;

  public MsgObjectWraper(Object msgObj) {
    this.mMsgObj = msgObj;
  }

  /**
   * The whole msg.obj: the single object, or the Object[] of a multi-object payload.
   */
  @SuppressWarnings("unchecked")
  public <T> T getData() {
    return (T) mMsgObj;
  }

  /**
   * Item index of an Object[] payload; null past its end, for a negative index, and when the
   * payload is not an array.
   */
  @SuppressWarnings("unchecked")
  public <T> T getData(int index) {
    // A payload that is not an array, null included, gives null here even for index 0; read it
    // whole with getData().
    if (!(mMsgObj instanceof Object[])) {
      return null;
    }
    Object[] objs = (Object[]) mMsgObj;
    if (index < 0 || index >= objs.length) {
      return null;
    }
    // The cast is unchecked, so a wrong type argument fails with ClassCastException where the
    // caller uses the result, not here.
    return (T) objs[index];
  }
}
