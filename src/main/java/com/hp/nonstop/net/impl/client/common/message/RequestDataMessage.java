/*
 * Holds one outgoing request: a tag, a byte payload, the number of bytes to send and the reply
 * size to ask for. Both constructors and the setters fill the same four fields. The default
 * constructor marks them unset with -1 and null. FSMessage builds its text form on
 * getRequestDataMessageInfo.
 */
package com.hp.nonstop.net.impl.client.common.message;

import com.hp.nonstop.net.impl.common.Message;

public class RequestDataMessage extends Message
{
    public RequestDataMessage()
    {
        super();
        tag = -1;
        data = null;
        reqMsgSize = -1;
        resMsgSize = -1;
    }

    public RequestDataMessage(int tag, byte[] data,
			      int reqMsgSize, int resMsgSize)
    {
        super();
        this.tag = tag;
        // The array is stored by reference, not copied, so later changes by the caller show
        // through.
        this.data = data;
        this.reqMsgSize = reqMsgSize;
        this.resMsgSize = resMsgSize;
    }

    public final int getTag()
    {
        return tag;
    }

    public final void setTag(int tag)
    {
        this.tag = tag;
    }

    public final byte[] getData()
    {
        return data;
    }

    public final void setData(byte[] data)
    {
        this.data = data;
    }

    public final int getReqMsgSize()
    {
        return reqMsgSize;
    }

    public final void setReqMsgSize(int reqMsgSize)
    {
        this.reqMsgSize = reqMsgSize;
    }

    public final int getResMsgSize()
    {
        return resMsgSize;
    }

    public final void setResMsgSize(int resMsgSize)
    {
        this.resMsgSize = resMsgSize;
    }

    public final String getRequestDataMessageInfo()
    {
         StringBuffer sb = new StringBuffer();
         // Only tag and request size are printed; for example, tag 5 with reqMsgSize 10 gives
         // TAG[5],MSG_SIZE[10].
         sb.append("TAG[").append(tag).append("],MSG_SIZE[").append(
                   reqMsgSize).append("]");
         return sb.toString();
    }

    // request tag
    protected int tag;

    protected byte[] data;

    // request message length
    protected int reqMsgSize;

    // reply message length
    protected int resMsgSize;
}
