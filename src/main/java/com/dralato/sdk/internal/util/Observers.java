/*
 * Keeps a registry of callbacks keyed by target object and field name. Notify(target, field) runs
 * each active record for that target whose field matches. Records also carry an owner, so one
 * owner's callbacks can be paused, resumed or removed together across all targets. The map holds
 * targets weakly, so a target's records drop out once the target is otherwise unreachable.
 */
package com.dralato.sdk.internal.util;

import java.util.Iterator;
import java.util.Vector;
import java.util.WeakHashMap;

public class Observers {
	static class ObserverRecord {
		Object owner;
		String field;
		Runnable onChange;
		boolean inactive;
	}
	
	static WeakHashMap<Object, Vector<ObserverRecord> > observers =
			new WeakHashMap<Object, Vector<ObserverRecord> >();
	
	private static ObserverRecord addObserver(Object target, Object owner, String field, Runnable onChange) {
		Vector<ObserverRecord> observerList = observers.get(target);
		if (observerList == null) {
			observerList = new Vector<ObserverRecord>();
			observers.put(target, observerList);
		}
		
		ObserverRecord obs = new ObserverRecord();
		obs.owner = owner;
		obs.field = field;
		obs.onChange = onChange;
		observerList.add(obs);
		
		return obs;
	}
		
	public static void Observe(Object target, Object owner, String field, Runnable onChange) {
		addObserver(target, owner, field, onChange);
	}
	
	/**
	 * The record is registered but inactive until resumeObservers is called for its owner.
	 */
	public static void observePaused(Object target, Object owner, String field, Runnable onChange) {
		ObserverRecord obs = addObserver(target, owner, field, onChange);
		obs.inactive = true;
	}
	
	private static void setObserversActive(Object owner, boolean active) {
		// Owners are matched by identity, not equals, here and in RemoveAllObservers.
		for (Vector<ObserverRecord> obs : observers.values())
			for (ObserverRecord record : obs)
				if (record.owner == owner)
					record.inactive = !active;
	}
	
	public static void pauseObservers(Object owner) {
		setObserversActive(owner, false);
	}
	
	public static void resumeObservers(Object owner) {
		setObserversActive(owner, true);
	}
	
	public static void RemoveAllObservers(Object owner) {
		Iterator<Vector<ObserverRecord>> it = observers.values().iterator();
		while (it.hasNext()) {
			Vector<ObserverRecord> observers = it.next();
			// Iterates backwards so that removing index i does not shift entries still to be
			// checked; emptied lists are then dropped from the map.
			for (int i = observers.size() - 1; i >= 0; i--) {
				ObserverRecord obs = observers.get(i);
				if (obs.owner == owner)
					observers.remove(i);
			}
			if (observers.size() == 0)
				it.remove();
		}
	}

	public static void Notify(Object target, String field) {
		Vector<ObserverRecord> observerList = observers.get(target);
		if (observerList != null) {
			// Runs over a copy so callbacks may add or remove observers on this target without
			// disturbing the loop.
			Vector<ObserverRecord> observerCopy = new Vector<ObserverRecord>(observerList);
			for (ObserverRecord observer : observerCopy) {
				if (observer.field.equals(field) && !observer.inactive) {
					observer.onChange.run();
				}
			}
		}
	}
}
