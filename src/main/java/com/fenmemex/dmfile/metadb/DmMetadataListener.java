/*
 * Keeps one process-wide registry of metadata change listeners, created lazily through a holder
 * class. Adding, removing and listing all synchronize on the list, and adding a listener already
 * present does nothing.
 */
package com.fenmemex.dmfile.metadb;

import java.util.ArrayList;

class DmMetadataListener {

	private DmMetadataListener()
	{		
	}
	
	private static class DmMetadataListenerHolder
	{
		public static final DmMetadataListener INSTANCE = new DmMetadataListener();
	}
	
	public static DmMetadataListener getInstance()
	{
		return DmMetadataListenerHolder.INSTANCE;
	}
	
	public void addMetadataChangeListener(final IMetadataChangeListener listener)
	{
		synchronized (listeners) 
		{
			if (!listeners.contains(listener))
			{
				listeners.add(listener);
			}
		}
	}

	public void removeMetadataChangeListener(final IMetadataChangeListener listener) 
	{
		synchronized (listeners) 
		{
			listeners.remove(listener);
		}
	}
	
	IMetadataChangeListener[] getListeners()
	{
		synchronized (listeners) 
		{
			// Returns a copy, so callers can notify listeners without holding the lock.
			return listeners.toArray(new IMetadataChangeListener[listeners.size()]);
		}
	}
	
	private ArrayList<IMetadataChangeListener> listeners = new ArrayList<IMetadataChangeListener>();

}
