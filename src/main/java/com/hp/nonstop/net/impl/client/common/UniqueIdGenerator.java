package com.hp.nonstop.net.impl.client.common;

import java.util.BitSet;

public class UniqueIdGenerator {
	private static Object LOCK_OBJECT = new Object();
	private static BitSet idRegister = new BitSet();

	public static int getId() {
		synchronized (LOCK_OBJECT) {
			// Always hands out the lowest free id, so a cancelled id is reused first.
			int uniqueId = idRegister.nextClearBit(0);
			idRegister.set(uniqueId);
			return uniqueId;
		}
	}
	
	/*
	 * Note: by giving the option of cancelling an id, there is a possibility of a 
	 * tag being used for two entities at the same time.
	 */
	public static void cancelId(int id) {
		synchronized (LOCK_OBJECT) {
			idRegister.clear(id);
		}
	} 
}
