package com.dralato.sdk.internal.util;

/**
 * A Runnable tagged with its owner, so all callbacks of one owner can be removed together.
 */
public abstract class OwnedRunnable implements Runnable {
	/**
	 * Final, so a runnable keeps the owner it was built with.
	 */
	public final Object owner;
	
	public OwnedRunnable(Object owner) {
		this.owner = owner;
	}
}
