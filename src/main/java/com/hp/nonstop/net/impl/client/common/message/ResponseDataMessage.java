/*
 * Carries a reply matched back to its request by tag: the received bytes, how many of them are
 * valid (readCount) and the reply code. getData hands back a copy trimmed to readCount. equals and
 * hashCode look only at the tag, so two replies with the same tag are equal whatever their data.
 * isErrorMessage, isEOFMessage and getErrorMessage all read the reply code: 0 and 70 are not
 * errors, and a code of 1000 or more packs two error numbers.
 */
package com.hp.nonstop.net.impl.client.common.message;

import com.hp.nonstop.net.impl.common.Message;

public final class ResponseDataMessage extends Message
{

    public ResponseDataMessage()
    {
        super();
        tag = -1;
        data = null;
        replyCode = -1;
        readCount = -1;
    }

    public ResponseDataMessage(byte[] data, int readCount, int tag,
			   int replyCode)
    {
        super();
        this.data = data;
        this.readCount = readCount;
        this.tag = tag;
        this.replyCode = replyCode;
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
        byte[] returnData = null;

        // Gives null when there is no buffer or readCount is 0 or -1. Otherwise it gives a new
        // array of readCount bytes, so a 4096-byte buffer with readCount 12 yields 12 bytes. A
        // readCount larger than the buffer makes arraycopy throw.
        if(data != null && readCount > 0) {
    	    // Create a new data array of the read message size and do an array copy
    	    // to this new array.
    	    returnData = new byte[readCount];
    	    System.arraycopy( data, 0, returnData, 0, readCount );
        }

    	return returnData;
    }

     public final void setData(byte[] data)
    {
        this.data = data;
    }

    public final int getReplyCode()
    {
        return replyCode;
    }

    public final void setReplyCode(int replyCode)
    {
        this.replyCode = replyCode;
    }

    public final int getReadCount()
    {
        return readCount;
    }

    public final void setReadCount(int readCount)
    {
        this.readCount = readCount;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only the tag feeds the hash, keeping it in line with equals.
        result = prime * result + tag;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj) return true;
        if(obj == null) return false;
        if(!(obj instanceof ResponseDataMessage)) return false;

        ResponseDataMessage other = (ResponseDataMessage)obj;
        if(tag != other.tag) return false;
        return true;
    }

    public boolean isErrorMessage()
    {
        // Every code other than 0 and 70 counts as an error, including the unset value -1.
        if((replyCode != 70) &&
	    (replyCode != 0))
            return true;
        else
            return false;
    }

    public boolean isEOFMessage()
    {
        // Only 303 and 304 report end of file; isErrorMessage also treats both as errors.
        if((replyCode == 304) ||
	    (replyCode == 303)) {
            return true;
        } else {
            return false;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("RESP:").append(getResponseDataMessageInfo());
        return sb.toString();
    }

    // get class information
    public final String getResponseDataMessageInfo()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("TAG[").append(tag).append("],MSGSIZE[").append(
                  readCount).append("],ERROR[").append(replyCode).append("]");
        return sb.toString();
    }

   public String getErrorMessage()
   {
        String message = "";

        // The unset value -1, 0 and 70 all give the empty string.
        if (replyCode != -1 && isErrorMessage()) {
            // Codes of 1000 and up hold two numbers; for example, 2011 splits into Pathsend error
            // 2 and file system error 11, while 11 alone is a plain file system error.
            if ((replyCode / 1000) > 0) {
                int pathsendErrorCode = replyCode / 1000;
                int fsErrorCode = replyCode % 1000;

      	        message = "The server has responded with the Pathsend " +
                        "error code " + pathsendErrorCode + " and the " +
                        "File System error code " + fsErrorCode;
            } else {
	        message = "The server has responded with the File System " +
                        "error code " + replyCode;
            }
        }

        return message;
    }

    // request tag
    private int tag;

    /**
     * Raw receive buffer, held by reference; getData uses only its first readCount bytes.
     */
    private byte[] data;

    // number of bytes read
    private int readCount;
    // file system/pathsend return code
    private int replyCode;
}
