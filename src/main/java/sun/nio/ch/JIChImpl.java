/*
 * Adds to event generation the queries and accept operations a mapped channel provides, letting
 * callers test readiness, start accepting and take connections.
 */
package sun.nio.ch;

import com.hp.nonstop.net.impl.server.Channel;
import com.hp.nonstop.net.impl.server.event.EventGenerator;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface JIChImpl extends EventGenerator {
    boolean isJIChannel();
    Channel getChannel();
    boolean isAcceptReady();
    void startAccept();
    SocketChannel accept(long timeout) throws IOException;
    boolean isInErrorState();
}
