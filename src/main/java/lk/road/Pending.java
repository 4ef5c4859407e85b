/*
 * Holds an atomic request counter starting at zero, an atomic upload flag, and the state codes 0,
 * 2 and 3.
 */
package lk.road;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Pending {
	AtomicInteger startRequest = new AtomicInteger(0);
	AtomicBoolean uploading;
	public static final int STATE_NONE = 0;
	public static final int STATE_PENDING = 2;
	public static final int STATE_COMPLETED = 3;
}
