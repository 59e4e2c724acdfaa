package com.garvevik.carcrash;

import java.util.concurrent.atomic.AtomicInteger;

public class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	// A new request code at each call, so no two PendingIntents match.
	public static int nextCode() {
		return lastCode.incrementAndGet();
	}
}
