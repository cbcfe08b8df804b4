/*
 * Abstract event that exposes an integer id and a payload object, and defines the id constants.
 * NULL_EVENT is 0, and all other ids are above the protected EVENTS base.
 */
package com.hp.nonstop.net.impl.common;

public abstract class Event
{
  public abstract int getEventId();

  public abstract Object getEventObject();

  /**
   * Protected base; every public id except NULL_EVENT is above it.
   */
  protected static final int EVENTS = 40961;

  public static final int NULL_EVENT = 0;

  public static final int DIALOG_NEW = 40962;

  public static final int DIALOG_CONTEXT_FREE = 40963;

  public static final int PROCESS_OPEN = 40966;

  public static final int REQUESTER_MESSAGE = 40967;

  public static final int REQUESTER_SYSTEM_MESSAGE = 40968;

  public static final int CHANNEL_READ_READY = 40969;

  public static final int CHANNEL_WRITE_READY = 40970;

  public static final int READ_CHANNEL_CLOSED = 40971;

  public static final int WRITE_CHANNEL_CLOSED = 40972;

  public static final int CHANNEL_CONNECTED = 40973;

  public static final int SYSTEM_MESSAGE = 40981;
  
  /**
   * The Pathsend ids run in sequence from 40991 to 40995.
   */
  public static final int PATHSEND_CONNECT_MESSAGE = 40991;
  
  public static final int CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_MESSAGE = 40992;
  
  public static final int SERVER_RESPONSE_MESSAGE = 40993;
  
  public static final int SERVER_REPLY_READ_CHANNEL_MESSAGE = 40994;
  
  public static final int ERROR_MESSAGE = 40995;
}
