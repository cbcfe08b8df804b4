/*
 * Supplies this package's selector and socket channels: openSelector returns a JISelectorImpl tied
 * to this provider, and each channel factory returns the instrumented MX variant when MgmtUtil
 * reports JMX enabled, else the plain variant.
 */
package sun.nio.ch;

import com.hp.nonstop.net.mgmt.MgmtUtil;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;

public class JISelectorProvider extends SelectSelectorProvider {
	
	public JISelectorProvider(){
		
	}
	@Override 
	public AbstractSelector openSelector() throws IOException {
		return new JISelectorImpl(this);
	}

	@Override
	public ServerSocketChannel openServerSocketChannel() throws IOException {
		// The JMX setting is read on every call, not cached, so if it changes, later channels get
		// the other class.
		if(MgmtUtil.getInstance().isJMXEnabled()){
			return new JIServerSocketChannelMXImpl(this);
		}
		return new JIServerSocketChannelImpl(this);
	}

	@Override
	public SocketChannel openSocketChannel() throws IOException {
		if(MgmtUtil.getInstance().isJMXEnabled()){
			return new JISocketChannelMXImpl(this);
		}

		return new JISocketChannelImpl(this);
	}

}
