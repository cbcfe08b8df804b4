/*
 * Abstract base for a two-way byte channel that is also an EventGenerator. Subclasses supply the
 * reading, writing, flushing, readiness checks, buffer sizing, half and full closing, and the
 * error check in throwIfErrorOccurred. The base class itself holds only a public delay-flush flag
 * and a default setProperty that does nothing.
 */
package com.hp.nonstop.net.impl.server;

import com.hp.nonstop.net.impl.server.event.EventGenerator;

import java.io.IOException;

public abstract class Channel implements EventGenerator {

	/**
	 * Starts false. It is separate from the abstract isDelayFlush and setDelayFlush, so each
	 * subclass decides whether those accessors read or change this field.
	 */
	public boolean delayFlush = false;
	
	public abstract boolean isWritable();
	
	public abstract boolean isReadable();
	
	public abstract boolean isWriteReady();
	
	public abstract boolean isReadReady();
	
	public abstract int read()  throws IOException;
	
	public abstract int read(byte inBytes[], int offset, int length) throws IOException;
	
	public abstract void write(int b) throws IOException ;
	
	public abstract void write(byte inBytes[], int offset, int length) throws IOException ;
	
	public abstract void flush() throws IOException ;
	
	public abstract int available() throws IOException ;
	
	public abstract void setSendBuffer(int inSize) throws IOException ;
	
	public abstract void setReceiveBuffer(int inSize) throws IOException ;
	
	public abstract int getSendBufferSize();
	
	public abstract int getReceiveBufferSize();
	
	public abstract boolean isOpen() ;
	
	public abstract boolean isConnectionPending() ;
	
	public abstract boolean isClosed();
	
	public abstract void close() throws IOException ;
	
	public abstract void closeReadChannel() throws IOException ;
	
	public abstract void closeWriteChannel() throws IOException ;
	
	public abstract boolean isBidirectional();
	
	public abstract boolean isDelayFlush();
	
	public abstract void setDelayFlush(boolean b);
	
	/**
	 * Ignores every key and value, so a setting has an effect only in a subclass that overrides
	 * this method.
	 */
	public void setProperty(String key, Object value) {
		
	}
	
	public abstract void throwIfErrorOccurred() throws IOException ;
	
	
}
