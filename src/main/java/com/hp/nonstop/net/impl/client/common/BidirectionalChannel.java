package com.hp.nonstop.net.impl.client.common;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.event.SocketCriteria;
import com.hp.nonstop.net.impl.client.fs.message.FSMessage;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.io.IOException;

/**
 * Adds a separate read file number. Replies on the read side are matched by readChannelId, which
 * is channelId plus 1000000000; for example, channel 42 reads on 1000000042.
 */
public abstract class BidirectionalChannel extends ClientChannel {

  protected int readChannelId = -1;
  // Note: this number (READ_CHANNEL_ID_START_INDEX) is just an offset to
  // keep read channel id different from the write channel id.
  private int READ_CHANNEL_ID_START_INDEX = 1000000000;

  protected Object readFilenumLock = new Object();
  protected Short readFilenum = -1;

  public BidirectionalChannel(int channelId, short filenum) {
    super(channelId);
    this.readFilenum = filenum;
    this.readChannelId = channelId + READ_CHANNEL_ID_START_INDEX;
    bidirectionalChannel = true;
  }

  /**
   * channelId already holds the id assigned by the ClientChannel no-arg constructor, which runs
   * first.
   */
  public BidirectionalChannel(short filenum) {
    this.readFilenum = filenum;
    this.readChannelId = channelId + READ_CHANNEL_ID_START_INDEX;
    bidirectionalChannel = true;
  }

  /**
   * Send dummy message to server and register a message listener to get a
   * response with the matching read channel id.
   *
   * @throws IOException
   */
  @Override
  public void sendDummyMessage() throws IOException {
    // readFilenum of -1 means the read side is closed. The check and the write happen under one
    // lock, so closeS2CChannel cannot run in between.
    synchronized (readFilenumLock) {
      if (readFilenum == -1) {
        return;
      }
      int readChannelId = this.readChannelId;

      // One time listener
      readChannelCriteria = SocketCriteria.createServerReplyReadChannelCriteria(readChannelId);
      // The listener is registered before the write so that a fast reply is not missed.
      registerAsMessageListener(readChannelCriteria, null);

      byte data[] = new byte[0];
      FSMessage msg = new FSMessage(readFilenum, readChannelId, data, 0, recvBufSize);
      try {
        ProcessUtil.getInstance().getDataProvider().writeToProcess(msg);
      } catch (Throwable e) {
        JILogger.warning(e.getMessage());
        closeS2CChannel();
        throw new IOException(e.getMessage());
      }
    }
  }

  /**
   * This expects that read channel is to be closed.
   *
   * @throws IOException
   */
  @Override
  protected void closeS2CChannel() throws IOException {
    synchronized (readFilenumLock) {
      if (readFilenum == -1) {
        return;
      }
      unRegisterMessageListener(readChannelCriteria);
      try {
        ProcessUtil.getInstance().getDataProvider().close(readFilenum);
      } finally {
        readFilenum = -1;
      }
    }
    // Runs outside readFilenumLock. It is skipped when the read side was already closed, because
    // of the early return.
    super.closeS2CChannel();
  }

  /**
   * replyCode is not used, and failures are swallowed.
   */
  protected void closeWriteChannel(int replyCode) {
    try {
      closeWriteChannel();
    } catch (IOException e) {
      // ignored
    }
  }

  @Override
  public void onEvent(Event event) {
    if (event == null) {
      return;
    }
    // A read channel reply is handled as data for the read side; a server response as the reply
    // to a write.
    if (event.getEventId() == Event.SERVER_REPLY_READ_CHANNEL_MESSAGE) {
      ResponseDataMessage msg = (ResponseDataMessage) (((IOEvent) event).getMessage());
      if (msg.isErrorMessage()) {
        // EOF closes only the read side. Other errors set the error state, which also closes the
        // read side, and leave the write side open.
        if (msg.isEOFMessage()) {
          try {
            closeReadChannel();
          } catch (IOException e) {
          }
        } else {
          handleErrorMessage(msg, false);
        }
      } else {
        // Queueing data and setting READ_READY under statelock lets read() see both together.
        // Listeners are notified outside the lock.
        synchronized (statelock) {
          // Note: recvd. data is added to receive queue here from where
          // user read from.
          handleReceiveData(msg.getData());
          setState(READ_READY | READ_CHANNEL_PENDING_REPLY);
        }
        intimateReadReadyListeners();
        try {
          getPendingDataFromServer();
        } catch (IOException e) {
          // Note: set on error state, so user can find that
          // something is fishy.
          setError(e.getMessage());
        }
      }
    } else if (event.getEventId() == Event.SERVER_RESPONSE_MESSAGE) {
      boolean writable = false;
      ResponseDataMessage msg = (ResponseDataMessage) (((IOEvent) event).getMessage());
      // Any reply code other than 70 closes the write side.
      if (msg.getReplyCode() != 70) {
        JILogger.warning("Closing the write channel as the server has returned the error code "
            + msg.getReplyCode());
        closeWriteChannel(msg.getReplyCode());
      } else {
        writable = true;
      }
      // The latch is released in both cases so blocked writers wake. waitTillWriteReady then
      // throws if the write side was closed.
      synchronized (statelock) {
        resetState(WRITE_CHANNEL_PENDING_REPLY);
        writeReadyLatch.countDown();
      }
      if (writable) {
        intimateWriteReadyListeners();
      }
    }
  }

}
