/*
 * Adds a short file-system file number to the tag, payload and sizes kept by RequestDataMessage.
 * The default constructor leaves fileNum at -1. toString prefixes FSM: to the file number and the
 * base info, for example FSM:FILENUM[3],TAG[5],MSG_SIZE[10].
 */
package com.hp.nonstop.net.impl.client.fs.message;

import com.hp.nonstop.net.impl.client.common.message.RequestDataMessage;

public class FSMessage extends RequestDataMessage
{
    public FSMessage()
    {
        super();
        fileNum = -1;
    }

    public FSMessage(short fileNum, int tag, byte[] data,
		     int reqMsgSize, int resMsgSize)
    {

        super(tag, data, reqMsgSize, resMsgSize );
        this.fileNum = fileNum;
    }

    public final short getFileNum()
    {
        return fileNum;
    }

    public final void setFileNum(short fileNum)
    {
        this.fileNum = fileNum;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("FSM:").append(getFSMessageInfo());

        return sb.toString();
    }

    public final String getFSMessageInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("FILENUM[").append(fileNum).append("],").append(
                  getRequestDataMessageInfo());

        return sb.toString();
    }

    // file system file number
    private short fileNum;

}
