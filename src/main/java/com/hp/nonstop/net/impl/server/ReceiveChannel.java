/*
 * Turns a requester's messages, received and answered through DollarReceiveUtil, into a
 * server-side byte stream. Request data is queued for read(), and bytes given to write() and
 * flush() go back as replies to a requester message the channel is holding. In request-response
 * mode one requester identity (c2s) carries both directions; in bidirectional mode a second
 * identity (s2c) carries the server's data. onEvent, called for each routed message, and the
 * application's read, write and close calls share the state bit set, the receive queue and two
 * latches, guarded by syncLock. Each requester message may be answered only once, so its tag is
 * saved and consumed by the next reply, and writers block on writeReadyLatch until a new message
 * supplies a fresh tag.
 */
package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.common.JIBufferSize;
import com.hp.nonstop.net.impl.common.JILogger;
import com.hp.nonstop.net.impl.common.Message;
import com.hp.nonstop.net.impl.common.config.ServerMapping;
import com.hp.nonstop.net.impl.server.event.EventListener;
import com.hp.nonstop.net.impl.server.event.IOEvent;
import com.hp.nonstop.net.impl.server.message.DataMessage;
import com.hp.nonstop.net.impl.server.message.DialogMessage;
import com.hp.nonstop.net.impl.server.message.ErrorMessage;
import com.hp.nonstop.net.impl.server.message.IOMessage;
import com.hp.nonstop.net.impl.server.message.OpenSystemMessage;
import com.hp.nonstop.net.impl.server.message.OutputMessage;
import com.hp.nonstop.net.impl.server.message.RequesterSystemMessage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ReceiveChannel extends Channel implements EventListener
{
  /**
   * Set once by a private constructor to REQUEST_RESPONSE or BI_DIRECTIONAL; it decides which
   * identity replies go to and which close flag write() checks.
   */
  private int                                     mode                        = 0;
  private static final int                        BI_DIRECTIONAL              = 0x000A0001;
  private static final int                        REQUEST_RESPONSE            = 0x000A0002;
  private static final int                        DIALOG_CLIENT               = 0x000A0005;  
  private static final int                        CONTEXT_FREE_CLIENT         = 0x000A0006;
  private static final int                        FS_CLIENT                   = 0x000A0007;  
  private ServerMapping                           serverMapping;

  /**
   * Maximum sizes: the send and receive sizes below start at these values, and the setters refuse
   * anything larger.
   */
  private JIBufferSize                            bufferSize      = JIBufferSize.getBufSize(DollarReceiveUtil.getDataProvider());
  private static final int                        INITIAL                       = 0x00080000;
  private static final int                        CONNECTION_IN_PROGRESS        = 0x00000001;
  private static final int                        CONNECTED                     = 0x00000002;
  private static final int                        READ_CHANNEL_PENDING_REPLY    = 0x00000004;
  private static final int                        WRITE_CHANNEL_PENDING_REPLY   = 0x00000008;
  private static final int                        READ_READY                    = 0x00000010;
  private static final int                        WRITE_READY                   = 0x00000020;
  private static final int                        CHANNEL_CLOSED                = 0X00000080;
  private static final int                        C2S_CHANNEL_CLOSED            = 0X00000100;
  private static final int                        S2C_CHANNEL_CLOSED            = 0X00000200;
  private static final int                        NEW_TRANSACTION               = 0X00000800;
  
  /**
   * Bit set of the flags above, changed only through setState and resetState; it starts with
   * INITIAL, and the constructors add CONNECTED or CONNECTION_IN_PROGRESS.
   */
  private int                                     state                         = INITIAL;

  /**
   * c2s carries requests in both modes and, in request-response mode, the replies too; s2c exists
   * only in bidirectional mode.
   */
  private ChannelIdentifier                       c2s;
  private ChannelIdentifier                       s2c;

  /**
   * FS_CLIENT for an open system message, DIALOG_CLIENT or CONTEXT_FREE_CLIENT for a dialog
   * message; it chooses reply error codes and whether a flush ends the channel.
   */
  private int                                     client                      = -1;

  /**
   * Replaced by a copy of a received transaction id in handleReceiveData, and applied by read()
   * once NEW_TRANSACTION is set.
   */
  private short[]                               currentTransId            = new short[10];

  /**
   * Buffers wrapping each received data array in arrival order; the head may be partly consumed,
   * and readAvailable holds the bytes left across all of them.
   */
  private Queue<ByteBuffer>                       recvq                       = new ConcurrentLinkedQueue<ByteBuffer>();
  // Listeners
  private ListenerData                            readReadyListener           = null;
  private ListenerData                            readChannelClosedListener   = null;
  private ListenerData                            writeChannelClosedListener  = null;
  private ListenerData                            writeReadyListener          = null;
  /**
   * Keyed by listener, so adding the same listener again replaces its entry instead of adding a
   * second one.
   */
  private HashMap<EventListener, ListenerData>    connectReadyListeners       = new HashMap<EventListener, ListenerData>(2);

  /**
   * In bidirectional mode a requester message is left unanswered while more than this many bytes
   * are waiting to be read.
   */
  private int                                     recvBufSize                 = bufferSize.getRcvBufSize();
  /**
   * Starts as a 10-byte placeholder; write() swaps it for one of sendBufSize bytes while it is
   * empty.
   */
  private ByteBuffer                              sendbuf                     = ByteBuffer.allocate(10);
  private int                                     sendBufSize                 = bufferSize.getSndBufSize();
  private AtomicInteger                           readAvailable               = new AtomicInteger(0);
  private Object                                  syncLock                    = new Object();
  /**
   * A count of 0 lets waits pass at once; it is replaced by a count-1 latch when a reply needs a
   * new requester message, and onEvent or a close path counts it down.
   */
  private CountDownLatch                          writeReadyLatch             = new CountDownLatch(0);
  /**
   * Count 1 only in bidirectional mode, released when the first message arrives on s2c or s2c is
   * closed.
   */
  private CountDownLatch                          connectReadyLatch           = new CountDownLatch(0);
  /**
   * Set by close() under delayed flush, so the last flush replies with code 0 instead of
   * EFECONTINUE.
   */
  private boolean                                 flushAndClose               = false;

  /**
   * Constructs a Channel object to listen for messages from the requester. This constructor is
   * called in case of REQUESTER-RESPONDER or a one way communication with the client.
   * 
   * @param request
   * @param serverMapping 
   */
  public ReceiveChannel(OpenSystemMessage request, ServerMapping serverMapping)
  {
    this(request, null, REQUEST_RESPONSE, serverMapping);
  }

  /**
   * Constructs a Channel object to listen for messages from the requester. This constructor is
   * called in case of DIalog request with data.
   * 
   * @param request
   * @param serverMapping 
   */
  public ReceiveChannel(DialogMessage request, boolean isContextFree, ServerMapping serverMapping)
  {
    // isContextFree, not the dialog status, decides whether the request's data is queued and its
    // sizes adopted.
    this(request, null, REQUEST_RESPONSE, isContextFree, serverMapping);
  }

  /**
   * Constructs a Channel object to listen for messages from the requester and send data to the
   * requester. This constructor is called in case of CLIENT-SERVER interaction.
   * 
   * @param c2sRequest
   * @param s2cRequest
   * @param serverMapping 
   */
  public ReceiveChannel(OpenSystemMessage c2sRequest, OpenSystemMessage s2cRequest,
      ServerMapping serverMapping)
  {
    this(c2sRequest, s2cRequest, BI_DIRECTIONAL, serverMapping);
  }

  /**
   * Constructs a Channel object to listen for messages from the requester and send data to the
   * requester. This constructor is called in case of CLIENT-SERVER interaction and the c2s is a
   * DialogMessage
   * 
   * @param c2sRequest
   * @param s2cRequest
   * @param serverMapping 
   */
  public ReceiveChannel(DialogMessage c2sRequest, OpenSystemMessage s2cRequest,
      ServerMapping serverMapping)
  {
    // Passes isContextFree as false, so data carried by this dialog request is not queued.
    this(c2sRequest, s2cRequest, BI_DIRECTIONAL, false, serverMapping);
  }

  private ReceiveChannel(OpenSystemMessage c2sRequest, OpenSystemMessage s2cRequest, int mode,
      ServerMapping serverMapping)
  {
    this.mode = mode;
    this.serverMapping = serverMapping;

    // Request-response needs the c2s open and bidirectional needs both; a null here throws before
    // any reply is sent.
    if (mode == REQUEST_RESPONSE && c2sRequest == null)
    {
      throw new NullPointerException();
    }
    else if (mode == BI_DIRECTIONAL && (c2sRequest == null || s2cRequest == null))
    {
      throw new NullPointerException();
    }

    if (null != c2sRequest)
    {
      c2s = new ChannelIdentifier();
      c2s.procHandle = c2sRequest.procHandle;
      c2s.fileNumber = c2sRequest.fileNumber;
      c2s.cpu = c2sRequest.cpu;
      c2s.pin = c2sRequest.pin;

      // Only in request-response mode does this constructor answer the c2s open, so only then is
      // its tag kept; in bidirectional mode c2s.mrt stays -1 until the first c2s message.
      if (mode == REQUEST_RESPONSE)
      {
        c2s.mrt = c2sRequest.messageTag;
      }
    }

    if (null != s2cRequest)
    {
      s2c = new ChannelIdentifier();
      s2c.procHandle = s2cRequest.procHandle;
      s2c.fileNumber = s2cRequest.fileNumber;
      s2c.mrt = s2cRequest.messageTag;
      s2c.cpu = s2cRequest.cpu;
      s2c.pin = s2cRequest.pin;
    }

    client = FS_CLIENT;
    
    // Under a single-dialog mapping, close() makes the last flush a final reply with code 0.
    if(serverMapping.isSingleDialog() && mode == REQUEST_RESPONSE)
    {
      setDelayFlush(true);
    }

    if (mode == REQUEST_RESPONSE)
    {
      // Registering before the reply means the channel is already listening when the reply frees
      // the requester to send its next message.
      registerAsMessageListener(c2s);
      setState(CONNECTED);

      // Send a dummy message from the PROCESS to say that I am ready for
      // for the open
      reply(c2s, null, 0, (short) 0);
    }
    else if (mode == BI_DIRECTIONAL)
    {
      // The s2c identity brings the connecting message, and c2s brings data once connected, so
      // both are listened for.
      registerAsMessageListener(c2s);
      registerAsMessageListener(s2c);

      // Writers wait in waitTillConnected until onEvent sees the first message on s2c; the reply
      // below answers the s2c open with code 0.
      setState(CONNECTION_IN_PROGRESS);
      connectReadyLatch = new CountDownLatch(1);

      // Send a dummy message from the PROCESS to say that I am ready for
      // for the open
      reply(s2c, null, 0, (short) 0);
    }

  }

  private ReceiveChannel(DialogMessage c2sRequest, OpenSystemMessage s2cRequest, int mode,
      boolean isContextFree, ServerMapping serverMapping)
  {
    this.mode = mode;
    this.serverMapping = serverMapping;

    if (mode == REQUEST_RESPONSE && c2sRequest == null)
    {
      throw new NullPointerException();
    }
    else if (mode == BI_DIRECTIONAL && (c2sRequest == null || s2cRequest == null))
    {
      throw new NullPointerException();
    }

    if (null != c2sRequest)
    {
      c2s = new ChannelIdentifier();
      c2s.procHandle = c2sRequest.procHandle;
      c2s.fileNumber = c2sRequest.fileNumber;
      // Unlike the open-system constructor, the dialog's tag is kept in both modes.
      c2s.mrt = c2sRequest.messageTag;
      c2s.cpu = c2sRequest.cpu;
      c2s.pin = c2sRequest.pin;
    }

    if (null != s2cRequest)
    {
      s2c = new ChannelIdentifier();
      s2c.procHandle = s2cRequest.procHandle;
      s2c.fileNumber = s2cRequest.fileNumber;
      s2c.mrt = s2cRequest.messageTag;
      s2c.cpu = s2cRequest.cpu;
      s2c.pin = s2cRequest.pin;
    }

    // Dialog status 0 marks a context free request
    if (c2sRequest.dialogStatus == DialogMessage.CONTEXT_FREE)
    {
      client = CONTEXT_FREE_CLIENT;
    }
    else
    {
      client = DIALOG_CLIENT;
    }
    
    if(serverMapping.isSingleDialog() && mode == REQUEST_RESPONSE)
    {
      setDelayFlush(true);
    }

    if (isContextFree)
    {
      // Asks for the larger of the maximum and the data length; with a maximum of 32000 and 40000
      // bytes of data, 40000 is refused by setRecvBufSize and the size stays 32000.
      setReceiveBuffer((getMaxRecvBufSize() > c2sRequest.data.length) ? getMaxRecvBufSize()
          : c2sRequest.data.length);
      // Takes the smaller of the maximum and the reply count: a maximum of 32000 and a count of
      // 4000 gives 4000; a count of 0 is ignored by setSendBufSize.
      setSendBuffer((getMaxSendBufSize() > (int)c2sRequest.maxReplyCount) ? (int)c2sRequest.maxReplyCount
          : getMaxSendBufSize());
    }

    if (mode == REQUEST_RESPONSE)
    {
      setState(CONNECTED);
      registerAsMessageListener(c2s);

      // Only in the context-free case is the first dialog message's data queued, like any later
      // message.
      if (isContextFree)
      {
        handleReceiveData(c2sRequest.data, c2sRequest.transId);
        // A positive reply count means the requester waits for data, so its tag stays in c2s.mrt
        // for the first flush instead of being answered now.
        if (c2sRequest.maxReplyCount > 0)
        {
          setState(READ_READY);
          setState(WRITE_READY);
        }
        else
        {
          // A context free client gets no reply here; a dialog client
          // is told that the server is ready for data
          if(client == DIALOG_CLIENT)
          {
            reply(c2s, null, 0, Constants.EFECONTINUE);
          }
        }
      }
      else
      {
        // Not context-free: the request is answered at once with EFECONTINUE, and its data is not
        // queued.
        reply(c2s, null, 0, Constants.EFECONTINUE);
      }
    }
    else if (mode == BI_DIRECTIONAL)
    {
      registerAsMessageListener(c2s);
      registerAsMessageListener(s2c);

      setState(CONNECTION_IN_PROGRESS);
      connectReadyLatch = new CountDownLatch(1);

      // Send a dummy message from the PROCESS to say that I am ready for
      // for the open
      reply(s2c, null, 0, (short) 0);
    }

  }

  public boolean isOpen()
  {
    synchronized (syncLock)
    {
      return !isState(CHANNEL_CLOSED) && isState(CONNECTED);
    }
  }

  public boolean isConnectionPending()
  {
    synchronized (syncLock)
    {
      return isState(CONNECTION_IN_PROGRESS);
    }
  }

  public boolean isClosed()
  {
    synchronized (syncLock)
    {
      return isState(CHANNEL_CLOSED);
    }
  }

  public boolean isWritable()
  {
    synchronized (syncLock)
    {
      if (isState(CHANNEL_CLOSED))
      {
        return false;
      }
      return !isState(S2C_CHANNEL_CLOSED);
    }
  }

  public boolean isReadable()
  {
    synchronized (syncLock)
    {
      if (isState(CHANNEL_CLOSED))
      {
        return false;
      }
      return !isState(C2S_CHANNEL_CLOSED);
    }
  }

  /**
   * False while a write reply is outstanding, even though bidirectional write() leaves WRITE_READY
   * set between a full-buffer reply and the next s2c message.
   */
  public boolean isWriteReady()
  {
    synchronized (syncLock)
    {
      return isState(WRITE_READY) && !isState(WRITE_CHANNEL_PENDING_REPLY);
    }
  }

  public boolean isReadReady()
  {
    synchronized (syncLock)
    {
      return isState(READ_READY);
    }
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    synchronized (syncLock)
    {
      ByteBuffer buf = null;
      int bytesRead = 0;
      int bytesToRead = 0;
      int bytesInBuf = 0;
      int bytesToProcess = 0;

      throwIfNotConnected();
      throwIfClosed();
      // Both a zero length and an empty queue give 0 instead of blocking; the single-byte read()
      // turns that 0 into -1.
      if (len == 0)
      {
        return 0;
      }

      if (readAvailable.get() == 0)
      {
        return 0;
      }
      // Never reads more than is queued: len 100 with 30 bytes available reads 30.
      bytesToRead = (len > readAvailable.get()) ? readAvailable.get() : len;

      buf = recvq.peek();
      // Example: buffers of 5 and 3 bytes queued, len 6. Five bytes come from the first buffer, it
      // is polled on the next pass, one byte comes from the second, and readAvailable drops from 8
      // to 2.
      while (bytesRead < bytesToRead)
      {
        // An exhausted head is dropped only when the next byte is needed, so it can stay queued
        // between calls.
        if (!buf.hasRemaining())
        {
          recvq.poll();
          buf = recvq.peek();
        }
        else
        {
          bytesInBuf = buf.remaining();
          bytesToProcess = bytesToRead - bytesRead;
          bytesToProcess = Math.min(bytesToProcess, bytesInBuf);
          buf.get(b, off + bytesRead, bytesToProcess);

          bytesRead += bytesToProcess;
        }
      }
      readAvailable.getAndSet(readAvailable.get() - bytesRead);

      // Releases a bidirectional request held by onEvent once the backlog is down to recvBufSize,
      // letting the client send more.
      if (readAvailable.get() <= recvBufSize && isState(READ_CHANNEL_PENDING_REPLY))
      {
        resetState(READ_CHANNEL_PENDING_REPLY);
        reply(c2s, null, 0, Constants.EFECONTINUE);
      }
      if (readAvailable.get() == 0)
      {
        resetState(READ_READY);
      }

      // The transaction id saved from the most recent request is applied once, after a read, and
      // then the flag is cleared.
      if (isState(NEW_TRANSACTION))
      {
        DollarReceiveUtil.setTransactionContext(currentTransId);
        resetState(NEW_TRANSACTION);
      }

      return bytesRead;
    }
  }

  /**
   * Maps a 0 from read(b, 0, 1), meaning nothing queued, to -1; otherwise returns the byte as 0 to
   * 255.
   */
  public int read() throws IOException
  {
    byte[] b = new byte[1];
    if (read(b, 0, 1) != 1)
    {
      return -1;
    }
    return b[0] & 0xFF;
  }

  /**
   * Only the low 8 bits of b are sent.
   */
  public void write(int b) throws IOException
  {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    int written = 0;
    int leftInBuf = 0;
    int toWrite = 0;

    throwIfClosed();

    // In bidirectional mode the first write blocks up to 10 seconds for the connecting message on
    // s2c.
    if (isState(CONNECTION_IN_PROGRESS))
    {
      waitTillConnected();
    }
    
    // A reply sent for an earlier full buffer or flush must be answered by the requester before
    // more data is buffered.
    if(isState(WRITE_CHANNEL_PENDING_REPLY))
    {
      waitTillWriteReady();
    }

    // In request-response mode WRITE_READY needs a requester message with a positive reply count,
    // so writing before one arrives throws.
    if (!isState(WRITE_READY))
    {
      throw new IOException("Channel not ready to write yet");
    }

    // The buffer is resized only while empty, so buffered bytes are kept; the size changes when a
    // requester message gives a new reply count.
    if (sendbuf == null || (sendbuf.position() == 0 && sendbuf.capacity() != sendBufSize))
    {
      sendbuf = ByteBuffer.allocate(sendBufSize); 
    }
    
    // Example with sendBufSize 4 and len 10: four bytes fill the buffer and are sent, the writer
    // waits for the next requester message, four more go the same way, and the last two stay
    // buffered for flush().
    while (written < len)
    {
      //If the buffer has less bytes than the bytes to write, fill the buffer upto
      //its limit. If the buffer has more bytes than the bytes to write, then just write
      //as much as requested
      leftInBuf = sendbuf.remaining();
      toWrite = len - written;
      toWrite = Math.min(leftInBuf, toWrite);
      
      sendbuf.put(b, off + written, toWrite);
      written += toWrite;
      
      
      // A full buffer is sent at once as a reply that keeps the conversation going.
      if (sendbuf.position() == sendBufSize)
      {
        synchronized (syncLock)
        {
          // Throw an exception in case any of the readchannel of write channel is closed
          if (mode == REQUEST_RESPONSE)
          {
            throwIfC2SClosed();
          }
          else
          {
            throwIfS2CClosed();
          }
          
          // A context-free requester takes a single reply, so a full buffer becomes the final
          // reply with code 0, the channel closes, and any bytes of b not yet copied are not sent.
          if(client == CONTEXT_FREE_CLIENT)
          {
            flushInternal(sendbuf, sendBufSize, (short) 0);
            sendbuf.clear();
            
            String error = "The application is trying to write more than " +
                "what the context free pathsend client can receive.";
            if(JILogger.isLoggable(Constants.LOG_WARNING))
            {
              JILogger.warning(error);
            }
            setState(CHANNEL_CLOSED);
            closeC2SChannel();
            return;
          }
          
          // The latch and flag are set under syncLock before the reply goes out, so onEvent, which
          // takes the same lock, cannot handle the requester's answer before they exist.
          writeReadyLatch = new CountDownLatch(1);
          setState(WRITE_CHANNEL_PENDING_REPLY);
          flushInternal(sendbuf, sendBufSize, Constants.EFECONTINUE);
          sendbuf.clear();
        }
        // The wait happens outside syncLock because onEvent needs that lock to count the latch
        // down; holding it here would block both threads.
        waitTillWriteReady();
        // The requester's message may have carried a new reply count, so the next buffer uses the
        // new size.
        if(sendbuf.capacity() != sendBufSize)
        {
          sendbuf = ByteBuffer.allocate(sendBufSize);
        }
      }
    }
  }

  public void flush() throws IOException
  {
    // An empty buffer, including the initial placeholder, returns before any state check, so
    // flushing a closed channel with nothing buffered does not throw.
    if(sendbuf.position() == 0)
    {
      return;
    }
    
    throwIfClosed();
    throwIfNotConnected();

    // Wait till the channel becomes writeready. We enforce the protocol at our end
    waitTillWriteReady();

    synchronized (syncLock)
    {
      // Throw an exception in case any of the readchannel of write channel is closed
      if (mode == REQUEST_RESPONSE)
      {
        throwIfC2SClosed();
      }
      else
      {
        throwIfS2CClosed();
      }

      // In request-response mode each flush answers the held c2s message, so a later write needs a
      // new message with a positive reply count.
      if (mode == REQUEST_RESPONSE)
      {
        writeReadyLatch = new CountDownLatch(1);
        setState(WRITE_CHANNEL_PENDING_REPLY);

        // Code 0 ends the exchange; it is used for a context-free client, which accepts one reply,
        // and for the last flush from close() under delayed flush.
        if(client == CONTEXT_FREE_CLIENT || isFlushAndClose())
        {
          flushInternal(sendbuf, sendbuf.position(), (short) 0);
          sendbuf.clear();

          if(client == CONTEXT_FREE_CLIENT)
          {
            setState(CHANNEL_CLOSED);
            closeC2SChannel();
          }
        }
        else if(client == DIALOG_CLIENT || client == FS_CLIENT)
        {
          // EFECONTINUE keeps the dialog or file open for more requests; WRITE_READY is cleared so
          // write() throws until the next request arrives.
          flushInternal(sendbuf, sendbuf.position(), Constants.EFECONTINUE);
          sendbuf.clear();
          resetState(WRITE_READY);
        }
      }
      else if (mode == BI_DIRECTIONAL)
      {
        // Replies on s2c, and then waits for the requester's next s2c message, which onEvent
        // treats as permission to write again.
        writeReadyLatch = new CountDownLatch(1);
        setState(WRITE_CHANNEL_PENDING_REPLY);   
        resetState(WRITE_READY);    
        flushInternal(sendbuf, sendbuf.position(), Constants.EFECONTINUE);
        sendbuf.clear();
      }
    }
  }

  /**
   * Bytes queued and not yet read, counted across all received messages.
   */
  public int available() throws IOException
  {
    throwIfNotConnected();
    throwIfClosed();

    synchronized (syncLock)
    {
      return readAvailable.get();
    }
  }

  public void close() throws IOException
  {
    // Buffered bytes are flushed only when a write is allowed; otherwise the latch is counted down
    // to release a writer blocked in waitTillWriteReady, which then rechecks the state.
    if(isWriteReady())
    {
      // Makes this last flush a final reply with code 0.
      if(isDelayFlush())
      {
        setFlushAndClose(true);
      }
      
      if(client != CONTEXT_FREE_CLIENT)
      {
        flush();
      }
      else
      {
        // A context-free channel closed by an overflowing write has already sent its one reply.
        synchronized (syncLock)
        {
          if(isState(CHANNEL_CLOSED))
          {
            return;
          }
        }
        
        flush();        
      }
    }
    else
    {
      writeReadyLatch.countDown();
    }

    synchronized (syncLock)
    {
      // Once CHANNEL_CLOSED is set, a second close does nothing.
      if (isState(CHANNEL_CLOSED))
      {
        return;
      }

      // In request-response mode there is no s2c, and closeS2CChannel closes the whole channel
      // instead.
      closeC2SChannel();
      closeS2CChannel();
      
      closeChannel();
    }
  }

  public void closeReadChannel() throws IOException
  {
    synchronized (syncLock)
    {
      closeC2SChannel();
    }
  }

  public void closeWriteChannel() throws IOException
  {
    synchronized (syncLock)
    {
      // A context-free channel closed by its final reply has nothing left to close.
      if(client == CONTEXT_FREE_CLIENT && isState(CHANNEL_CLOSED))
      {
        return;
      }
    }
    
    // Throws if a bidirectional connection is still incomplete after 10 seconds.
    waitTillConnected();

    // Releases a waiting writer when a write reply is outstanding; otherwise it sends any buffered
    // bytes before closing.
    if (!isWriteReady())
    {
      writeReadyLatch.countDown();
    }
    else
    {
      flush();
    }

    synchronized (syncLock)
    {
      closeS2CChannel();
    }
  }

  public void onEvent(Event event)
  {
    boolean readReady = false;
    boolean writeReady = false;

    if (event == null)
    {
      JILogger.warning("Null event. Do not know how to handle this");
      return;
    }

    // System message
    if (event.getEventId() == Event.SYSTEM_MESSAGE)
    {
      JILogger.warning("A SYSTEM MESSAGE cannot be handled in a channel !");
      return;
    }

    // Any event past this point is cast to IOEvent, so another event type throws
    // ClassCastException.
    IOMessage ioMessage = (IOMessage) ((IOEvent) event).getMessage();
    int messageType = 0;

    // messageType 1 means the sender matches c2s by process handle and file number; 2 means it
    // matches s2c, which is checked only in bidirectional mode.
    if (isSameRequester(ioMessage.procHandle, ioMessage.fileNumber, c2s))
    {
      messageType = 1;
    }
    else if (mode == BI_DIRECTIONAL && isSameRequester(ioMessage.procHandle, ioMessage.fileNumber, s2c))
    {
      messageType = 2;
    }
    else
    {
      JILogger.warning("Received a message that does not belong to this channel");
      return;
    }

    // Replies to this message go through a copy that carries its own tag, so they do not consume
    // the tag saved in c2s or s2c.
    ChannelIdentifier channel = new ChannelIdentifier();

    switch (messageType)
    {
      case 1:
        createCopy(c2s, channel);
        break;
      case 2:
        createCopy(s2c, channel);
        break;
    }
    channel.mrt = ioMessage.messageTag;
    
    // Requester system message
    if (event.getEventId() == Event.REQUESTER_SYSTEM_MESSAGE)
    {
      RequesterSystemMessage message = (RequesterSystemMessage) ((IOEvent) event).getMessage();
      synchronized (syncLock)
      {
        // A close on c2s ends the read side: closeC2SChannel answers any held request, the close
        // message itself gets 0, and readers are woken to see it.
        if (message.number == Constants.CLOSE_MESSAGE)
        {
          if (messageType == 1)
          {
            closeC2SChannel();
            reply(channel, null, 0, (short) 0);
            
            // Read Channel is closed. Notify the readers....
            readReady = true;
          }
          else if (messageType == 2)
          {
            // A close on s2c before the connecting message still completes the connection,
            // releasing waitTillConnected instead of leaving it to time out.
            if (isState(CONNECTION_IN_PROGRESS))
            {
              resetState(CONNECTION_IN_PROGRESS);
              setState(CONNECTED);
              connectReadyLatch.countDown();
            }
            closeS2CChannel();
            reply(channel, null, 0, (short) 0);
          }
        }
        else if (message.number == Constants.DIALOG_ABORT_MESSAGE)
        {
          if (messageType == 1)
          {
            closeC2SChannel();
            reply(channel, null, 0, (short) 0);
            
            // Read Channel is closed. Notify the readers....
            readReady = true;
          }
        }
        else
        {
          // Unknown requester system messages are answered with code 0 by their tag, and the
          // channel listens again for that requester.
          JILogger.warning("Unhandled requester system message:" + message.number);
          registerAsMessageListener(channel);
          reply(message.messageTag, null, 0, (short) 0);
        }
      }
      // Listeners are told after syncLock is released.
      if (readReady)
      {
        intimateReadReadyListeners();
      }
      return;
    }

    /*
     * It is an IO Message
     */
    if (event.getEventId() == Event.REQUESTER_MESSAGE)
    {
      // Messages arriving after close get EAPP_SOCKET_CLOSED at once and are not processed.
      if (isState(CHANNEL_CLOSED))
      {
        reply(channel, null, 0, Constants.EAPP_SOCKET_CLOSED);
        return;
      }

      DataMessage reqMessage = (DataMessage) ((IOEvent) event).getMessage();

      if (isState(CONNECTION_IN_PROGRESS))
      {

        // While connecting, only an s2c message with IOtype 3 completes the connection; any c2s
        // message or any other s2c type is refused and the channel is closed.
        if ((messageType == 2 && reqMessage.IOtype != 3)
            || messageType == 1)
        {
            if (messageType == 1)
            {
              JILogger
                .warning("I got a premature message from the client before completing the connection. So shutting down the Channel");
            }
            else
            {
              JILogger.warning("The connection is not fully established. Was expecting a dummy message on the s2c channel. But I have reaceived a message with IOType = "
                              + reqMessage.IOtype
                              + ". Do not know how to handle this so shutting down the Channel.");
            }
            // FS clients get EAPP_INVALID_MESSAGE, and dialog clients get EFEEOF.
            reply(channel, null, 0, (client == FS_CLIENT ? Constants.EAPP_INVALID_MESSAGE
                : Constants.EFEEOF));
            try
            {
              close();
            }
            catch (IOException e)
            {
              JILogger.warning(e);
            }
            return;
          }
        synchronized (syncLock)
        {
          // The connecting message is not answered here; its tag is held in s2c.mrt for the first
          // flush, and its reply count sets the send size.
          resetState(CONNECTION_IN_PROGRESS);
          setState(CONNECTED);
          setState(WRITE_READY);

          setSendBuffer((int)reqMessage.maxReplyCount);   
          s2c.mrt = ioMessage.messageTag;
          registerAsMessageListener(s2c);

          // Frees a writer waiting in waitTillConnected.
          connectReadyLatch.countDown();
        }

        // Connect and write-ready listeners are told outside syncLock.
        intimateConnectReadyListeners();
        intimateWriteReadyListeners();
        return;
      }

      else if (isState(CONNECTED))
      {

        // The finally block tells listeners even when a branch returns early, and only after
        // syncLock is released.
        try
        {
          synchronized (syncLock)
          {
            // Dialog status 3 aborts the dialog
            if (client == DIALOG_CLIENT && reqMessage instanceof DialogMessage
                && ((DialogMessage) reqMessage).dialogStatus == DialogMessage.DIALOG_ABORT)
            {
              closeC2SChannel();
              reply(channel, null, 0, (short) 0);
              readReady = true;
              return;
            }
            // After connection, an s2c message answers the server's last reply, so it grants the
            // next write; its reply count may change the send buffer size.
            if (messageType == 2)
            {
              // This is most probably a pending write. The use might have
              // stopped writing data and there is no more pending data to
              // be transferred...So the dummy message is used to keep the
              // dialog alive.
              if (!isState(WRITE_CHANNEL_PENDING_REPLY))
              {
                JILogger.warning("Message on the S2C but state is not WRITE CHANNEL PENDING REPLY");
              }

              // Clearing the pending flag before countDown lets the woken writer pass the final
              // check in waitTillWriteReady.
              resetState(WRITE_CHANNEL_PENDING_REPLY);
              setState(WRITE_READY);
              // Update the sending buffer size
              setSendBufSize((int)reqMessage.maxReplyCount);               
              
              s2c.mrt = ioMessage.messageTag;
              registerAsMessageListener(s2c);

              writeReadyLatch.countDown();
              writeReady = true;
              return;
            }

            if (messageType == 1)
            {
              // The request's tag is stored for the reply, and the channel registers again to
              // receive the next message.
              c2s.mrt = ioMessage.messageTag;
              registerAsMessageListener(c2s);

              // Transfer the data
              handleReceiveData(reqMessage.data, reqMessage.transId);
              // In request-response mode a request with a positive reply count keeps its tag for
              // the application's write; otherwise it is answered at once with EFECONTINUE.
              if (mode == REQUEST_RESPONSE)
              {
                if (reqMessage.maxReplyCount > 0)
                {
                  // Update the sending buffer size
                  setSendBuffer((int)reqMessage.maxReplyCount);   
                  
                  // Permit writes
                  setState(WRITE_READY);

                  resetState(WRITE_CHANNEL_PENDING_REPLY);
                  writeReadyLatch.countDown();
                }
                else
                {
                  // Else wait for the user to initiate a write
                  reply(c2s, null, 0, Constants.EFECONTINUE);
                }
              }
              else if (mode == BI_DIRECTIONAL)
              {
                // Flow control, where readAvailable already counts the new data. With recvBufSize
                // 1000 and 1200 bytes queued the message is held; once read() brings the backlog
                // to 1000 or less, read() sends the EFECONTINUE.
                if (readAvailable.get() <= recvBufSize)
                {
                  reply(c2s, null, 0, Constants.EFECONTINUE);
                }
                else
                {
                  setState(READ_CHANNEL_PENDING_REPLY);
                }
              }
              readReady = true;
            }
          }
        }
        finally
        {
          if (readReady)
          {
            intimateReadReadyListeners();
          }
          if(writeReady)
          {
            intimateWriteReadyListeners();
          }
        }
      }
    }
    else
    {
      JILogger.warning("Unexpected message id " + event.getEventId());
      return;
    }
  }

  /**
   * Subject to the limits in setSendBufSize; a size outside them is ignored without error.
   */
  public void setSendBuffer(int size)
  {
    synchronized (syncLock)
    {
      setSendBufSize(size);
    }
  }

  /**
   * Sizes above the maximum are ignored without error.
   */
  public void setReceiveBuffer(int size)
  {
    synchronized (syncLock)
    {
      setRecvBufSize(size);
    }
  }

  public int getSendBufferSize()
  {
    synchronized (syncLock)
    {
      return sendBufSize;
    }
  }

  public int getReceiveBufferSize()
  {
    synchronized (syncLock)
    {
      return recvBufSize;
    }
  }

  public void addEventListener(EventListener listener, Criteria criteria, Object obj,
      boolean removeOnEvent)
  {
    // Read ready
    if (criteria.getCriteriaType() == Criteria.CHANNEL_READ_READY_CRITERIA)
    {
      // Each criteria type except connection has a single slot, so a new registration replaces the
      // old listener.
      readReadyListener = new ListenerData(listener, obj, removeOnEvent);
    }
    // Read channel closed
    else if (criteria.getCriteriaType() == Criteria.READ_CHANNEL_CLOSED_CRITERIA)
    {
      readChannelClosedListener = new ListenerData(listener, obj, removeOnEvent);
    }
    // Write channel closed
    else if (criteria.getCriteriaType() == Criteria.WRITE_CHANNEL_CLOSED_CRITERIA)
    {
      writeChannelClosedListener = new ListenerData(listener, obj, removeOnEvent);
    }
    // Write ready
    else if (criteria.getCriteriaType() == Criteria.CHANNEL_WRITE_READY_CRITERIA)
    {
      writeReadyListener = new ListenerData(listener, obj, removeOnEvent);
    }
    // Connection ready
    else if (criteria.getCriteriaType() == Criteria.CHANNEL_CONNECTED_CRITERIA)
    {
      connectReadyListeners.put(listener, new ListenerData(listener, obj, removeOnEvent));
    }
    else
    {
      throw new InvalidParameterException("Unknown criteria type:" + criteria.getCriteriaType());
    }

    // Data queued before a listener was added is reported at once, whatever criteria was just
    // registered.
    if ((isReadReady()) && (readAvailable.get() > 0))
    {
      intimateReadReadyListeners();
    }
  }

  /**
   * Only the read-ready slot is cleared, and only if it holds this listener; criteria is not
   * consulted.
   */
  public void removeEventListener(EventListener listener, Criteria criteria)
  {
    if (readReadyListener != null && readReadyListener.listener == listener)
    {
      readReadyListener = null;
    }
  }

  public void throwIfErrorOccurred() throws IOException
  {

  }

  int getMaxSendBufSize()
  {
    return this.bufferSize.getSndBufSize();
  }

  int getMaxRecvBufSize()
  {
    return this.bufferSize.getRcvBufSize();
  }

  /**
   * Sizes above the maximum, and zero, are ignored and the previous size is kept. The maximum is
   * the send buffer size.
   */
  private void setSendBufSize(int newBufSize)
  {
    if (newBufSize > getMaxSendBufSize())
    {
      return;
    }
    if (newBufSize == 0)
    {
      return;
    }
    this.sendBufSize = newBufSize;
  }

  /**
   * Unlike the send size, zero is accepted; with 0, a bidirectional request is held whenever any
   * data is still queued.
   */
  private void setRecvBufSize(int newBufSize)
  {
    if (newBufSize > getMaxRecvBufSize())
    {
      return;
    }
    this.recvBufSize = newBufSize;
  }

  private void closeC2SChannel()
  {
    // The flag makes repeat calls return at once; every caller in this class holds syncLock.
    if (isState(C2S_CHANNEL_CLOSED))
    {
      return;
    }
    // A final reply is owed when a request is being held: for a read backlog, or in
    // request-response mode while WRITE_READY shows a tag kept for writing. A tag already
    // consumed, below 0, gets no reply.
    if ((isState(READ_CHANNEL_PENDING_REPLY))
        || (mode == REQUEST_RESPONSE && isState(WRITE_READY)))
    {
      if (!(c2s.mrt < 0 ))
      {
        // Dialog and context-free clients get EFEEOF, and FS clients get EAPP_SOCKET_CLOSED.
        switch (client)
        {
          case DIALOG_CLIENT:
          case CONTEXT_FREE_CLIENT:
            reply(c2s, null, 0, Constants.EFEEOF);
            break;
          case FS_CLIENT:
            reply(c2s, null, 0, Constants.EAPP_SOCKET_CLOSED);
            break;
        }
      }      
    }
  
    setState(C2S_CHANNEL_CLOSED);
    // In request-response mode c2s also carries writes, so a blocked writer is released.
    if (mode == REQUEST_RESPONSE)
    {
      writeReadyLatch.countDown();
    }
    // criteria is null only if this identity was never registered.
    if (c2s.criteria != null)
    {
      DollarReceiveUtil.getInstance().removeEventListener(this, c2s.criteria);
    }
    intimateReadChannelClosedListeners();
  }

  private void closeS2CChannel()
  {
    if (isState(S2C_CHANNEL_CLOSED))
    {
      return;
    }

    // Request-response mode has no s2c, so closing the write side closes the channel, and
    // S2C_CHANNEL_CLOSED is not set in this mode.
    if (mode == REQUEST_RESPONSE)
    {
      // Else no need to send a reply
      closeChannel();
    }
    else if (mode == BI_DIRECTIONAL)
    {
      // With a write reply outstanding the s2c tag is already consumed, so no reply is sent;
      // otherwise the held s2c message is answered with EAPP_SOCKET_CLOSED.
      if (!isState(WRITE_CHANNEL_PENDING_REPLY))
      {
        // This is here only for correctness sake. For writes initiated from
        // the application
        // we dont REALLY need to send a reply
        if (!(s2c.mrt < 0))
        {
          reply(s2c, null, 0, Constants.EAPP_SOCKET_CLOSED);
        }
      }
      setState(S2C_CHANNEL_CLOSED);
      writeReadyLatch.countDown();
    }
    // s2c is null in request-response mode.
    if (s2c != null && s2c.criteria != null)
    {
      DollarReceiveUtil.getInstance().removeEventListener(this, s2c.criteria);
    }

    intimateWriteChannelClosedListeners();
  }

  /**
   * Sets CHANNEL_CLOSED without touching the direction flags, and tells both closed listeners
   * directly.
   */
  private void closeChannel()
  {
    setState(CHANNEL_CLOSED);
    if(readChannelClosedListener != null)
    {
      readChannelClosedListener.listener.onEvent(createReadChannelClosedEvent(readChannelClosedListener.eventObject));
    }
    if(writeChannelClosedListener != null)
    {
      writeChannelClosedListener.listener.onEvent(createWriteChannelClosedEvent(writeChannelClosedListener.eventObject));
    }
  }

  /**
   * Sends the first length bytes of the buffer's backing array, to c2s in request-response mode
   * and to s2c in bidirectional mode; the caller clears the buffer afterwards.
   */
  private void flushInternal(ByteBuffer buf, int length, short code)
  {
    if (mode == REQUEST_RESPONSE)
    {
      reply(c2s, buf.array(), length, code);
    }
    else if (mode == BI_DIRECTIONAL)
    {
      reply(s2c, buf.array(), length, code);
    }
  }

  /**
   * True only when every bit of stateFlag is set; every caller passes a single flag.
   */
  private boolean isState(int stateFlag)
  {
    return (state & stateFlag) == stateFlag;
  }

  private void setState(int stateFlag)
  {
    state |= stateFlag;
  }

  /**
   * Subtracting only when the bit is set clears it without a borrow: 0x80032 minus READ_READY
   * gives 0x80022.
   */
  private void resetState(int stateFlag)
  {
    if (isState(stateFlag))
    {
      state -= stateFlag;
    }
  }

  private void waitTillWriteReady() throws IOException
  {
    try
    {
      // Blocks only while a write reply is outstanding and neither the write side nor the channel
      // is closed; there is no timeout.
      if (isState(WRITE_CHANNEL_PENDING_REPLY) && (!(isState(S2C_CHANNEL_CLOSED)) && (!(isState(CHANNEL_CLOSED)))))
      {
        writeReadyLatch.await();
      }
    }
    catch (InterruptedException e)
    {
      // Interrupted: fall through to the state checks below
    }

    /*
     * Case 1: Channel is closed - Throw an IOException
     */
    throwIfClosed();

    /*
     * Case 2: WriteChannel is closed
     */
    throwIfS2CClosed();
    
    // A pending flag still set after the wait means the latch was released by a close path, or the
    // wait was interrupted, rather than by a requester message; in request-response mode, closing
    // c2s ends up here.
    if (isState(WRITE_CHANNEL_PENDING_REPLY))
    {
      throw new IOException("Channel is not writable.");
    }
  }

  private void waitTillConnected() throws IOException
  {
    try
    {
      if (isState(CONNECTION_IN_PROGRESS) && !isState(CHANNEL_CLOSED))
      {
        // Waits at most 10 seconds; a timeout is detected below because CONNECTION_IN_PROGRESS is
        // still set.
        connectReadyLatch.await(10L, TimeUnit.SECONDS);
      }
    }
    catch (InterruptedException e)
    {
      // Interrupted: fall through to the state checks below
    }

    throwIfClosed();
    if (isState(CONNECTION_IN_PROGRESS))
    {
      throw new IOException("Client is not responding. Unable to establish a connection");
    }
  }

  private void throwIfClosed() throws IOException
  {
    if (isState(CHANNEL_CLOSED))
    {
      throw new IOException("Channel closed");
    }
  }

  private void throwIfNotConnected() throws IOException
  {
    if (!isState(CONNECTED))
    {
      throw new IOException("Channel not connected");
    }
  }

  private void throwIfC2SClosed() throws IOException
  {
    if (isState(C2S_CHANNEL_CLOSED))
    {
      throw new IOException("Read channel is closed");
    }
  }

  private void throwIfS2CClosed() throws IOException
  {
    if (isState(S2C_CHANNEL_CLOSED))
    {
      throw new IOException("Write channel is closed");
    }
  }

  private void handleReceiveData(byte[] data, short[] transId)
  {
    // Null or empty data adds nothing and leaves READ_READY unchanged.
    if (data == null)
      return;
    if (data.length == 0)
      return;

    // The array is wrapped, not copied, so the queue reads the message's own bytes.
    ByteBuffer buf = ByteBuffer.wrap(data);
    readAvailable.addAndGet(data.length);
    recvq.add(buf);
    setState(READ_READY);
    
    // Transaction ids are kept only in request-response mode with propagation enabled; read()
    // applies the latest one.
    if (mode == REQUEST_RESPONSE && this.serverMapping.isPropagateTransaction() && (transId != null))
    {
      setState(NEW_TRANSACTION);
      currentTransId = Arrays.copyOf(transId, transId.length);
    }  
  }

  /**
   * Runs the listener synchronously on the caller's thread.
   */
  private void intimateReadReadyListeners()
  {
    if(readReadyListener != null)
    {
      readReadyListener.listener.onEvent(createReadReadyEvent(readReadyListener.eventObject));
    }
  }

  private void intimateWriteReadyListeners()
  {
    if(writeReadyListener != null)
    {
      writeReadyListener.listener.onEvent(createWriteReadyEvent(writeReadyListener.eventObject));
    }
  }

  /**
   * Every registered connect listener is told, in HashMap iteration order.
   */
  private void intimateConnectReadyListeners()
  {
    if(!connectReadyListeners.isEmpty())
    {
      for(ListenerData data : connectReadyListeners.values())
      {
        data.listener.onEvent(createConnectReadyEvent(data.eventObject));
      }
    }
  }
  
  public boolean isBidirectional()
  {
    return mode == BI_DIRECTIONAL;
  }

  /**
   * Called by closeC2SChannel while syncLock is held.
   */
  protected void intimateReadChannelClosedListeners()
  {
    if (readChannelClosedListener != null)
    {
      readChannelClosedListener.listener.onEvent(createReadChannelClosedEvent(readChannelClosedListener.eventObject));
    }
  }

  protected void intimateWriteChannelClosedListeners()
  {
    if (writeChannelClosedListener != null)
    {
      writeChannelClosedListener.listener.onEvent(createWriteChannelClosedEvent(writeChannelClosedListener.eventObject));
    }
  }

  /**
   * The criteria match on the requester's process handle and file number and are stored in
   * id.criteria so the close methods can remove them. removeOnEvent is passed as true, and the
   * channel registers again for each message it accepts.
   */
  private void registerAsMessageListener(ChannelIdentifier id)
  {
    id.criteria = Criteria.createMessageCriteria(id.procHandle, id.fileNumber);
    DollarReceiveUtil.getInstance().addEventListener(this, id.criteria, null, true);
  }

  /**
   * Each saved tag answers one message: it is read and reset to -1, so a second reply before a new
   * message arrives throws IllegalArgumentException. An ErrorMessage from the write becomes a
   * RuntimeException.
   */
  private void reply(ChannelIdentifier id, byte[] data, int length, short errorCode)
  {
   short messageTag = -1;
   if(id.mrt > -1)
   {
     messageTag = id.mrt;
     id.mrt = -1;
   }
   else
   {
     throw new IllegalArgumentException("Message tag is negative." + (id.mrt < 0 ? 
         " Message tag is "+ id.mrt : ""));
   }
    Message resp;
    OutputMessage outMessage = new OutputMessage();
    outMessage.data = data;
    outMessage.errorCode = errorCode;
    outMessage.messageTag = messageTag;
    // writeCount is 0 whenever data is null, whatever length says.
    if (data == null)
    {
      outMessage.writeCount = 0;
    }
    else
    {
      outMessage.writeCount = length;
    }
    outMessage.cpu = id.cpu;
    outMessage.pin = id.pin;
    outMessage.fileNumber = id.fileNumber;

    resp = DollarReceiveUtil.write(outMessage);
    if (resp instanceof ErrorMessage)
    {
      StringBuffer msg = new StringBuffer();
      msg.append("A Reply returned with an error:").append(((ErrorMessage) resp).error);
      throw new RuntimeException(msg.toString());
    }
  }

  
  /**
   * Takes the tag directly and sets no cpu, pin or file number; it is used for system messages not
   * bound to a saved identity.
   */
  private void reply(short messageTag, byte[] data, int length, short errorCode)
  {
    Message resp;
    OutputMessage outMessage = new OutputMessage();
    outMessage.data = data;
    outMessage.errorCode = errorCode;
    outMessage.messageTag = messageTag;
    if (data == null)
    {
      outMessage.writeCount = 0;
    }
    else
    {
      outMessage.writeCount = length;
    }

    resp = DollarReceiveUtil.write(outMessage);
    if (resp instanceof ErrorMessage)
    {
      StringBuffer msg = new StringBuffer();
      msg.append("A Reply returned with an error:").append(((ErrorMessage) resp).error);
      throw new RuntimeException(msg.toString());
    }
  }
    
  /**
   * File numbers are compared first, and process handles are then compared by content.
   */
  private boolean isSameRequester(short[] procHandle, short fileNum, ChannelIdentifier channel)
  {
    if (fileNum != channel.fileNumber)
    {
      return false;
    }
    return Arrays.equals(procHandle, channel.procHandle);
  }

  
  /**
   * Each event built here and below carries the object given when its listener was added.
   */
  private Event createReadReadyEvent(final Object eventObject)
  {
    return new Event()
    {
      public int getEventId()
      {
        return Event.CHANNEL_READ_READY;
      }
      public Object getEventObject()
      {
        return eventObject;
      }
    };
  }
  
  private Event createWriteReadyEvent(final Object eventObject)
  {
    return new Event()
    {
      public Object getEventObject()
      {
        return eventObject;
      }
      public int getEventId()
      {
        return Event.CHANNEL_WRITE_READY;
      }
    };
  }
  
  private Event createReadChannelClosedEvent(final Object eventObject)
  {
    return new Event()
    {
      public int getEventId()
      {
        return Event.READ_CHANNEL_CLOSED;
      }
      public Object getEventObject()
      {
        return eventObject;
      }
    };
  }
  
  private Event createWriteChannelClosedEvent(final Object eventObject)
  {
    return new Event()
    {
      public int getEventId()
      {
        return Event.WRITE_CHANNEL_CLOSED;
      }
      public Object getEventObject()
      {
        return eventObject;
      }
    };
  }

  private Event createConnectReadyEvent(final Object eventObject)
  {
    return new Event()
    {
      public int getEventId()
      {
        return Event.CHANNEL_CONNECTED;
      }
      public Object getEventObject()
      {
        return eventObject;
      }
    };
  }

  
  /**
   * Copies the process-handle array but shares criteria; onEvent then replaces mrt with the
   * incoming message's tag.
   */
  private void createCopy(ChannelIdentifier source, ChannelIdentifier target)
  {
    target.procHandle = Arrays.copyOf(source.procHandle, source.procHandle.length);
    target.fileNumber = source.fileNumber;
    target.mrt = source.mrt;
    target.cpu = source.cpu;
    target.pin = source.pin;
    target.criteria = source.criteria;
  }
  
  /**
   * Identifies one requester opening; -1 marks an unset value, and for mrt a tag already answered.
   */
  private class ChannelIdentifier 
  {
    short[] procHandle;
    short fileNumber = -1;
    short mrt = -1;
    short cpu = -1;
    short pin = -1;
    Criteria criteria;
  }

  /**
   * Holds the listener, its event object and the removeOnEvent flag as given to addEventListener.
   */
  private class ListenerData
  {
    private ListenerData(EventListener listener, Object eventObject, boolean removeOnEvent)
    {
      this.listener = listener;
      this.eventObject = eventObject;
      this.removeOnEvent = removeOnEvent;
    }

    EventListener listener;
    boolean removeOnEvent;
    Object eventObject;
  }

  /**
   * Reads the inherited delayFlush field; the constructors set it for a single-dialog mapping in
   * request-response mode, and close() then flushes with flushAndClose.
   */
  @Override
  public boolean isDelayFlush()
  {
    return delayFlush;
  }

  @Override
  public void setDelayFlush(boolean delayFlush)
  {
    this.delayFlush = delayFlush;
  }

  private boolean isFlushAndClose()
  {
    return flushAndClose;
  }

  private void setFlushAndClose(boolean flushAndClose)
  {
    this.flushAndClose = flushAndClose;
  }
}
