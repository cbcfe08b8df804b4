/*
 * Matches replies to requests by tag. Each static factory builds a criteria for one tag and stamps
 * it with one of four criteria types kept by the Criteria base. matches then accepts only a
 * ResponseDataMessage carrying that same tag. Channels such as ContextSensitiveChannel register
 * one as a message listener before sending and unregister it when the exchange ends or the channel
 * closes.
 */
package com.hp.nonstop.net.impl.client.event;

import com.hp.nonstop.net.impl.client.common.message.ResponseDataMessage;
import com.hp.nonstop.net.impl.common.Criteria;
import com.hp.nonstop.net.impl.common.Message;

public class SocketCriteria extends Criteria implements Comparable<SocketCriteria>
{
    private int tag;

    public SocketCriteria(int tag)
    {
        this.tag = tag;
    }

    public static Criteria createPathSendConnectCriteria(int tag)
    {
        SocketCriteria criteria;

        criteria = new SocketCriteria(tag);
        // The type lives in the Criteria base; matches here ignores it and compares only the tag.
        criteria.setCriteriaType(PATHSEND_CONNECT_CRITERIA);
        return criteria;
    }

    public static Criteria createServerResponseMessageCriteria(int tag)
    {
        SocketCriteria criteria;

        criteria = new SocketCriteria(tag);
        criteria.setCriteriaType(SERVER_RESPONSE_MESSAGE_CRITERIA);
        return criteria;
    }

    public static Criteria createContextSensitiveExplicitDialogBeginCriteria(
        int tag)
    {
        SocketCriteria criteria;

        criteria = new SocketCriteria(tag);
        criteria.setCriteriaType(CONTEXT_SENSITIVE_EXPLICIT_DIALOG_BEGIN_CRITERIA);
        return criteria;
    }

    public static Criteria createServerReplyReadChannelCriteria(int tag)
    {
        SocketCriteria criteria;

        criteria = new SocketCriteria(tag);
        criteria.setCriteriaType(SERVER_REPLY_READ_CHANNEL_CRITERIA);

        return criteria;
    }

    @Override
    public int compareTo(SocketCriteria obj)
    {
        if(this == obj)
            return 0;
        // Orders by tag ascending; for example, tag 3 against tag 7 gives -4. The criteria type
        // plays no part.
        return tag - obj.tag;
    }

    @Override
    public boolean isGenericCriteria()
    {
        // Each SocketCriteria is bound to one tag, so it never reports itself as generic.
        return false;
    }

    // Returns true if the message provided is of the type
    // ResponseDataMessage and the tag present in
    // the ResponseDataMessage is same as the tag contained in the criteria.
    @Override
    public boolean matches(Message msg)
    {
        if((msg instanceof ResponseDataMessage) &&
	    ((ResponseDataMessage)msg).getTag() == tag) {
            return true;
        }
        return false;
    }

    public final int getTag()
    {
        return tag;
    }

    public final void setTag(int tag)
    {
        this.tag = tag;
    }
}
