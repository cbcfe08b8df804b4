package com.hp.nonstop.net.impl.server;

/**
 * getInstance sets only receiveDepth, so the other fields stay 0.
 */
public class DollarReceiveOpenOptions {
	public short access;                   /* access mode */
    public short exclusion;                /* exclusion mode */
    public short nowaitDepth;              /* nowait depth */
    public short receiveDepth;             /* receive depth */
    public short options;                  /* filesystem option */
}
