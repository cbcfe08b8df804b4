/*
 * Keeps a dialog open with a server class across several sends. The first send opens the dialog in
 * one of two ways. It either opens it with the caller's data, or, when an opening text was given,
 * sends that text first and holds the caller's data in a DialogSendInfo until the reply event.
 * Later sends continue the dialog on the stored dialogId. onEvent handles both the reply to the
 * opening text and ordinary replies, storing data and changing state under statelock. A code-0
 * reply ends the dialog and resets dialogId to -1, so the next send opens a new one. Outside the
 * constructor, dialogId changes only under dialogLock.
 */
package com.hp.nonstop.net.impl.client.pathsend;

import com.hp.nonstop.net.impl.client.common.ClientChannel;
import com.hp.nonstop.net.impl.client.common.ProcessUtil;
import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.client.event.SocketCriteria;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogBeginStatusMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.DialogSendMessage;
import com.hp.nonstop.net.impl.client.pathsend.message.PathsendMessage;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Event;
import com.hp.nonstop.net.impl.server.event.IOEvent;

import java.io.IOException;

public class ContextSensitiveChannel extends ClientChannel
{
    public ContextSensitiveChannel(ServerClassIdentifier serverClass)
    {
        super();

        svrClassIdentifier = serverClass;
        // -1 means no dialog is open; send checks it to choose between opening and continuing.
        dialogId = -1;
        dialogBeginMsg = null;
        dlgBeginMsgCriteria = null;
        setState(CONNECTED | WRITE_READY);
    }

    public ContextSensitiveChannel(ServerClassIdentifier serverClass, String dialogBeginMsg)
    {
        this(serverClass);
        // A non-null opening text makes the first send open the dialog with that text instead of
        // the caller's data.
        this.dialogBeginMsg = dialogBeginMsg;
    }

    public void sendDummyMessage() throws IOException
    {
        // The channel id serves as the tag, so the reply matches the criteria registered just
        // below.
        int tag = channelId;

        writeChannelCriteria = SocketCriteria.createServerResponseMessageCriteria(tag);
        // Registered before sending, so a fast reply still finds its listener.
        registerAsMessageListener(writeChannelCriteria, null);

        // An empty final piece, so up to recvBufSize reply bytes are asked for.
        dialogSend(tag, new byte[0], 0, true);
    }

    public void send(int tag, byte[] data, int numbytes, boolean endOfMessage)
        throws IOException
    {
        // Only the last piece of a message clears WRITE_READY.
        if(endOfMessage)
        {
            synchronized(statelock) {
                resetState(WRITE_READY);
            }
        }

        // No dialog is open yet, so this send opens one.
        if(dialogId.intValue() == -1) {
            if (dialogBeginMsg != null) {
                // in this case beginDialog() does not have the data that needs to be transmitted.

                unRegisterMessageListener(writeChannelCriteria);
                writeChannelCriteria = null;

                // A criteria of the explicit-dialog-begin type takes the place of the ordinary
                // reply criteria for this tag.
                dlgBeginMsgCriteria =
                        SocketCriteria.createContextSensitiveExplicitDialogBeginCriteria(tag);

                // The data is cloned because it goes out later, from onEvent, after the caller may
                // have reused its array.
                DialogSendInfo dlgSendInfo = new DialogSendInfo(tag, data.clone(), numbytes, endOfMessage);
                // dlgSendInfo is passed with the listener and comes back to onEvent through
                // getEventObject.
                registerAsMessageListener(dlgBeginMsgCriteria, dlgSendInfo);

                try {
                    // The opening text goes as a non-final piece, so beginDialog asks for no reply
                    // data (replySize 0). getBytes uses the platform's default charset.
                    beginDialog(tag, dialogBeginMsg.getBytes(), dialogBeginMsg.getBytes().length, false);
                } catch(IOException ex) {
                    // On failure the begin criteria is removed again and the error passed on;
                    // writeChannelCriteria stays null.
                    unRegisterMessageListener(dlgBeginMsgCriteria);
                    dlgBeginMsgCriteria = null;
                    throw ex;
                }
            } else {
                // in this case beginDialog() has the data to be transmitted

                beginDialog(tag, data, numbytes, endOfMessage);
            }
        } else {
            // A dialog is already open, so the data continues it.
            dialogSend(tag, data, numbytes, endOfMessage);
        }
    }

    /**
     * Opens the dialog and stores its operation number and id. dialogId stays -1 unless this
     * succeeds. The server's reply can come before the native call returns, so its handler waits
     * on dialogLock for the id.
     */
    protected void beginDialog(int tag, byte[] data, int numbytes, boolean endOfMessage)
        throws IOException
    {
        // A non-final piece asks for 0 reply bytes; the final one asks for up to recvBufSize.
        int replySize = recvBufSize;

        if(!endOfMessage)
            replySize = 0;

        PathsendMessage msg = new PathsendMessage(
                                      PathsendMessage.DIALOG_BEGIN,
							    svrClassIdentifier,
							    tag, data, numbytes, replySize);

        DialogBeginStatusMessage value;
        synchronized(dialogLock) {
            value = ProcessUtil.getInstance().getDataProvider().beginDialog(msg);

            if (value != null) {
                scsendOpNum = value.getScsendOpnum();
                dialogId = value.getDialogID();
            } else {
                // A null result leaves dialogId at -1 and fails the send.
                throw new IOException("Unknown error. beginDialog has returned NULL object.");
            }
        }
    }

    protected void dialogSend(int tag, byte[] data, int numbytes, boolean endOfMessage)
        throws IOException
    {
        int replySize = recvBufSize;

        if(!endOfMessage)
            replySize = 0;

        // Uses dialogId as it is now; onEvent holds dialogLock around this call, so it sees the id
        // stored by beginDialog.
        DialogSendMessage msg = new DialogSendMessage(dialogId.intValue(), tag, data, numbytes, replySize);

        Short value;
        value = ProcessUtil.getInstance().getDataProvider().dialogSend(msg,
								       svrClassIdentifier.
								       isPropagateTransaction());

        if (value != null) {
            // Overwrites the stored operation number, so an abort on close targets the latest
            // send.
            scsendOpNum = value;
        } else {
            throw new IOException("Unknown error. dialogSend has returned NULL object.");
        }
    }

    public void onEvent(Event event)
    {
        if(event == null)
            return;

         // Reply to the opening text sent from send.
         if(event.getEventId() == Event.CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_MESSAGE) {
            ResponseDataMessage respMessage = (ResponseDataMessage)((IOEvent)event).getMessage();

            // Code 70 means the dialog stays open, so the held data goes out now, under dialogLock
            // so that beginDialog has already stored dialogId.
            if(respMessage.getReplyCode() == 70) {
                DialogSendInfo dlgSendInfo = (DialogSendInfo)event.getEventObject();

                try {
                    // The ordinary reply criteria is registered before sending, so the reply to
                    // the held data is not missed.
                    writeChannelCriteria =
                            SocketCriteria.createServerResponseMessageCriteria(dlgSendInfo.tag);
                    registerAsMessageListener(writeChannelCriteria, null);

                    synchronized(dialogLock) {
                        dialogSend(dlgSendInfo.tag, dlgSendInfo.data, dlgSendInfo.numbytes,
                                   dlgSendInfo.eom);
                    }
                } catch (IOException ex) {
                    // A failed send is recorded with setError, and waiting writers are released
                    // from writeReadyLatch instead of being left blocked.
                    unRegisterMessageListener(writeChannelCriteria);
                    writeChannelCriteria = null;

                    setError(ex.getMessage());
                    writeReadyLatch.countDown();
                }
            } else if (respMessage.getReplyCode() == 0) {
                // Code 0 means the server ended the dialog right after the opening text. The
                // dialog is ended locally, endDialog failures are ignored, and dialogId goes back
                // to -1.
                synchronized(dialogLock) {
                    if(dialogId.intValue() != -1) {
                        try {
                            ProcessUtil.getInstance().getDataProvider().endDialog(dialogId);
                        }
                        catch(IOException ex) { ; }

                        dialogId = -1;
                    }
                }

                setError("The server has ended the dialog.");
                // unblock waiting threads for this channel.

                writeReadyLatch.countDown();
            } else {
                // Any other code is treated as an error.
                handleErrorMessage(respMessage, true);
            }
        } else if (event.getEventId() == Event.SERVER_RESPONSE_MESSAGE) {
            ResponseDataMessage respMessage = (ResponseDataMessage)((IOEvent)event).getMessage();

            // Error replies stop here; only codes 0 and 70 go on.
            if(respMessage.isErrorMessage()) {
                handleErrorMessage(respMessage, true);
                return;
            }

             synchronized(statelock) {
                // Without MESSAGE_SEND_COMPLETE the reply's data is ignored: the pending reply is
                // cleared, writers are released, and no listeners are told.
                if(!isState(MESSAGE_SEND_COMPLETE)) {
                    resetState(WRITE_CHANNEL_PENDING_REPLY);
                    writeReadyLatch.countDown();
                    return;
                }
            }

            // Code 70 keeps the dialog open; for example, with recvBufSize 4096, a 100-byte reply
            // takes the first branch below.
            if(respMessage.getReplyCode() == 70) {
                synchronized(statelock) {
                    handleReceiveData(respMessage.getData());

                    // A reply that exactly fills recvBufSize sets READ_READY with
                    // READ_CHANNEL_PENDING_REPLY and keeps the latch closed instead of ending the
                    // message.
                    if(respMessage.getData().length < this.recvBufSize) {
                        setState(READ_READY | WRITE_READY);
                        resetState(WRITE_CHANNEL_PENDING_REPLY | MESSAGE_SEND_COMPLETE);
                        writeReadyLatch.countDown();
                    } else {
                        setState(READ_READY | READ_CHANNEL_PENDING_REPLY);
                    }
                }
            } else {
                // Only code 0 reaches here: the server's last reply. Writers are released as on the
                // code-70 path, and their next send begins a new dialog.
                synchronized(statelock) {
                    // Append the response to the appropriate buffer
                    handleReceiveData(respMessage.getData());
                    // WRITE_READY is not set here, unlike on the code-70 path.
                    setState(READ_READY | MESSAGE_RECEIVE_COMPLETE);
                    resetState(WRITE_CHANNEL_PENDING_REPLY | MESSAGE_SEND_COMPLETE);
                    writeReadyLatch.countDown();
                }

                // The dialog is ended after statelock is released. endDialog failures are ignored,
                // and dialogId still returns to -1.
                synchronized(dialogLock) {
                    if(dialogId.intValue() != -1) {
                        try {
                            ProcessUtil.getInstance().getDataProvider().endDialog(dialogId);
                        }
                        catch(IOException ex) { ; }

                        dialogId = -1;
                    }
                }
            }

            // Listeners are told outside both locks.
            intimateReadReadyListeners();

            if (isState(WRITE_READY))
                intimateWriteReadyListeners();
        }
    }

    protected void closeC2SChannel() throws IOException
    {
        // A pending opening-text listener is removed first.
        if(dlgBeginMsgCriteria != null)
            unRegisterMessageListener(dlgBeginMsgCriteria);

        synchronized(dialogLock) {
            // An open dialog is aborted together with its latest operation. dialogId is reset in
            // finally, so a failed abort still leaves no dialog open.
            if(dialogId.intValue() != -1) {
                unRegisterMessageListener(writeChannelCriteria);
                writeChannelCriteria = null;

                try {
                    ProcessUtil.getInstance().getDataProvider().
                        abortDialog(dialogId, scsendOpNum, channelId);
                } finally {
                    dialogId = -1;
                }
            }
        }

        super.closeC2SChannel();
    }

    /**
     * Holds the caller's first piece while the opening text awaits its reply.
     */
    private class DialogSendInfo
    {
        public DialogSendInfo(int tag, byte[] data, int numbytes, boolean eom)
        {
            this.tag = tag;
            this.data = data;
            this.numbytes = numbytes;
            this.eom = eom;
        }

        public int tag;
        public byte[] data;
        public int numbytes;
        public boolean eom;
    }

    protected ServerClassIdentifier svrClassIdentifier;
    /**
     * -1 while no dialog is open; set by beginDialog and reset when the dialog ends or the channel
     * closes.
     */
    protected Integer dialogId;
    // Guards dialogId; dialogId itself is replaced, so it cannot serve as the lock.
    private Object dialogLock = new Object();
    /**
     * Operation number of the latest begin or send, passed to abortDialog on close.
     */
    protected short scsendOpNum;

    /**
     * Opening text; null means the first send opens the dialog with its own data.
     */
    private String dialogBeginMsg;
    private Criteria dlgBeginMsgCriteria;
}
