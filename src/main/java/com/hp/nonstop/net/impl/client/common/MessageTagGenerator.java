package com.hp.nonstop.net.impl.client.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide message tags run from 1 to MAX. After 999999 the next tag is 1 again.
 */
public class MessageTagGenerator {
  private static Object LOCK_OBJECT = new Object();
  private static MessageTagGenerator instance = null;
  static int MAX = 999999;
  private AtomicInteger tag = new AtomicInteger(0);

  private MessageTagGenerator() {

  }

  private int getTag() {
    // The check, the reset and the increment hold the lock together, so no tag passes MAX and
    // none is handed out twice.
    synchronized (LOCK_OBJECT) {
      if (tag.get() == MAX) {
        tag = new AtomicInteger(0);
      }
      return tag.incrementAndGet();
    }
  }

  public static int getMessageTag() {
    // The single instance is created lazily under LOCK_OBJECT.
    synchronized (LOCK_OBJECT) {
      if (instance == null) {
        instance = new MessageTagGenerator();
      }
    }
    return instance.getTag();
  }
}
