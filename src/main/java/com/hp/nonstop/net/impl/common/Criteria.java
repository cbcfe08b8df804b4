/*
 * Abstract event filter: subclasses decide through matches whether an incoming Message is wanted,
 * and report through isGenericCriteria whether the filter is generic. Static factories check their
 * arguments for null and then build dialog, file-open or message criteria; the dialog factories
 * return anonymous subclasses of DialogCriteria. The integer constants name the kinds of criteria
 * that setCriteriaType can store. isSameProcess is a helper that compares process handles element
 * by element.
 */
package com.hp.nonstop.net.impl.common;

import com.hp.nonstop.net.impl.server.StringManager;
import com.hp.nonstop.net.impl.server.event.DialogCriteria;
import com.hp.nonstop.net.impl.server.event.FileOpenCriteria;
import com.hp.nonstop.net.impl.server.event.MessageCriteria;

/**
 * A Criteria is basically a filter that provides a way for the application to
 * specify the specific events it requires.
 * 
 */
public abstract class Criteria {

  /**
   * Private base value; every public kind constant is above it.
   */
  private static final int CRITERIA_ID = 131072;

  public static final int IO_DIALOG_CRITERIA = 131073;

  public static final int IO_FILE_OPEN_CRITERIA = 131074;

  public static final int IO_MESSAGE_CRITERIA = 131075;

  public static final int ACCEPT_CRITERIA = 131082;

  public static final int CHANNEL_READ_READY_CRITERIA = 131083;

  public static final int CHANNEL_WRITE_READY_CRITERIA = 131084;

  public static final int READ_CHANNEL_CLOSED_CRITERIA = 131085;

  public static final int WRITE_CHANNEL_CLOSED_CRITERIA = 131086;

  public static final int CHANNEL_CONNECTED_CRITERIA = 131087;

  public static final int NIO_ACCEPT_READY_CRITERIA = 131092;

  public static final int NIO_CONNECT_READY_CRITERIA = 131093;

  public static final int NIO_READ_READY_CRITERIA = 131094;

  public static final int NIO_WRITE_READY_CRITERIA = 131095;

  /**
   * Stays 0 until setCriteriaType is called; none of the factories here set it.
   */
  private int criteriaType = 0;

  protected static final StringManager sm = StringManager.getManager("com.hp.nonstop.net.impl");

  public static Criteria createAnyDialogCriteria() {
    return new DialogCriteria() {
    };
  }

  /**
   * A null qualifier throws NullPointerException with a message looked up from the StringManager.
   */
  public static Criteria createNewDialogCriteria(String qualifier1) {
    if (qualifier1 == null)
      throw new NullPointerException(sm.getString("dialog.criteria.null"));

    return new DialogCriteria(qualifier1) {
    };
  }

  public static Criteria createAnyFileOpenCriteria() {
    return new FileOpenCriteria() {
    };
  }

  public static Criteria createFileOpenCriteria(String qualifier1) {
    if (qualifier1 == null)
      throw new NullPointerException(sm.getString("qualifier1.null"));

    return new FileOpenCriteria(qualifier1);
  }

  /**
   * The null checks run in the order qualifier1, qualifier2, processHandle, so the first null
   * found decides the message.
   */
  public static Criteria createFileOpenCriteria(short[] processHandle,
      String qualifier1, String qualifier2) {
    if (qualifier1 == null)
      throw new NullPointerException(sm
          .getString("qualifier1.criteria.null"));
    if (qualifier2 == null)
      throw new NullPointerException(sm
          .getString("qualifier2.criteria.null"));
    if (processHandle == null)
      throw new NullPointerException(sm.getString("phandle.criteria.null"));

    return new FileOpenCriteria(processHandle, qualifier1, qualifier2);
  }

  /**
   * A null handle throws IllegalArgumentException, unlike the other factories, which throw
   * NullPointerException.
   */
  public static Criteria createMessageCriteria(short[] phandle, short requestCode) {
    if (phandle == null) {
      throw new IllegalArgumentException("Process Handle cannot be null");
    }
    return new MessageCriteria(phandle, requestCode);
  }

  // Check if the message from Guardian matches the criteria specified by the
  // criteria.
  public abstract boolean matches(Message message);

  public abstract boolean isGenericCriteria();

  public void setCriteriaType(int criteriaType) {
    this.criteriaType = criteriaType;
  }

  public int getCriteriaType() {
    return criteriaType;
  }

  /**
   * Handles of different lengths never match, and two empty arrays do match; a null argument
   * throws NullPointerException.
   */
  protected boolean isSameProcess(short[] lhs, short[] rhs) {
    if (lhs.length != rhs.length)
      return false;
    else
      for (int i = 0; i < lhs.length; i++) {
        if (lhs[i] != rhs[i])
          return false;
      }
    return true;
  }

  // Defined For Pathsend
  public static final int PATHSEND_CONNECT_CRITERIA = 131102;

  public static final int CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_CRITERIA = 131103;

  public static final int SERVER_RESPONSE_MESSAGE_CRITERIA = 131104;

  public static final int SERVER_REPLY_READ_CHANNEL_CRITERIA = 131105;
}
