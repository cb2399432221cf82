package com.dralato.sdk.internal;

import com.dralato.sdk.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Registry of per-command callbacks kept in static state; nothing here synchronizes, so all calls
 * are expected on one thread.
 */
public class CommandObservers {
	public interface Observer
	{
		void runCommand(String cmd, JSONObject msg);
	}

	/**
	 * One registration; the same owner may hold several records, even for the same command.
	 */
	static class ObserverRecord
	{
		Observer onChange;
		Object owner;
		boolean inactive;
	}
	
	static HashMap<String, Vector<ObserverRecord>> observers = new HashMap<String, Vector<ObserverRecord>>(); 

	private static ObserverRecord addObserver(String cmd, Object owner, Observer onChange)
	{
		// A command gets its list on first registration; removeAllObservers drops lists that
		// become empty.
		Vector<ObserverRecord> observerList = observers.get(cmd);
		if( observerList == null )
		{
			observerList = new Vector<>();
			observers.put(cmd, observerList);
		}
		
		ObserverRecord obs = new ObserverRecord();
		obs.owner = owner;
		obs.onChange = onChange;
		observerList.add(obs);
		return obs;
	}
	
	/**
	 * Starts listening for a command.
	 * 
	 * When cmd is received, onChange will be invoked with the command and its data.
	 * 
	 * @param cmd
	 *   the command to listen for
	 * @param owner
	 *   the object that owns this listener
	 * @param onChange
	 *   the function to call when the command is received
	 */
	public static void observe(String cmd, Object owner, Observer onChange) {
		addObserver(cmd, owner, onChange);
	}
	
	/**
	 * Starts listening for a command, but with the observer paused.
	 * 
	 * The observer is not called until it is re-enabled with resumeObservers.
	 */
	public static void observePaused(String cmd, Object owner, Observer onChange) {
		ObserverRecord r = addObserver(cmd, owner, onChange);
		r.inactive = true;
	}
	
	/**
	 * Removes all listeners belonging to the given owner.
	 */
	public static void removeAllObservers(Object owner) {
		for (Iterator<Vector<ObserverRecord>> i = observers.values().iterator(); i.hasNext(); ) {
			Vector<ObserverRecord> observers = i.next();
			// Walks backwards so removing index j does not shift the entries still to be visited.
			for( int j = observers.size() - 1; j >= 0; j-- )
			{
				ObserverRecord obs = observers.get(j);
				if( obs.owner == owner )
					observers.remove(j);
			}
			
			// Dropping empty lists keeps runCommand's null check as the only "no listeners" path.
			if( observers.size() == 0 )
				i.remove();
		}
	}
	
	public static void runCommand(String cmd, JSONObject msg)
	{
		Vector<ObserverRecord> observerList = observers.get(cmd);
		if( observerList == null )
			return;
		
		// Iterates a snapshot so a callback may observe or remove observers without disturbing
		// this loop; records removed mid-dispatch are still called.
		Vector<ObserverRecord> observerCopy = new Vector<ObserverRecord>(observerList);
		
		for( ObserverRecord observer : observerCopy ) {
			// The flag is read per record at call time, so a callback that pauses a later record
			// in the snapshot stops it from running.
			if( !observer.inactive )
				observer.onChange.runCommand(cmd, msg);
		}
	}
	
	/**
	 * Owner is matched by identity, not equals(); an owner with no records is a no-op.
	 */
	private static void setObserversActive(Object owner, boolean active) {
		for( Vector<ObserverRecord> obs : observers.values() )
			for( ObserverRecord o : obs ) {
				if( o.owner == owner )
					o.inactive = !active;
			}
	}
	
	/**
	 * Disables observer callbacks based on owner
	 * 
	 * This does not remove observers, just prevents them from being called
	 */
	public static void pauseObservers(Object owner) {
		setObserversActive(owner, false);
	}
	
	
	/**
	 * Re-enables observer callbacks based on owner
	 */
	public static void resumeObservers(Object owner) {
		setObserversActive(owner, true);
	}

}
