/*
 * Fans out result notifications from a channel to registered event listeners, turning each core
 * callback into the matching IEventListener call, with the channel cast to IService and the
 * results cast to push events. Listeners are held as weak keys of a synchronized WeakHashMap, so
 * being registered does not keep a listener alive. Every method locks the map itself, so adding,
 * removing and dispatch never interleave. Dispatch runs over an array snapshot of the keys taken
 * under that lock.
 */
package com.valtevo.me.client_modules.shared.content_aloqame;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.me.client_modules.shared.content_core.CoreChannel;
import com.valtevo.me.client_modules.shared.content_core.CoreResult;
import com.valtevo.me.client_modules.shared.content_core.IResultListenerMultiplexer;
import com.valtevo.me.client_modules.shared.gui.content.IEventListener;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.client_modules.shared.gui.content.IService;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakRefResultListMultiplexer implements IResultListenerMultiplexer {
    
    /**
     * The value stored for every key; only whether it is non-null matters, because addListener and
     * removeListener test get() against null.
     */
    private final Object present = new Object();

    // Listeners are held weakly as keys, so they can be garbage collected while registered;
    // the values are only a marker.
    private Map listeners = Collections.synchronizedMap(new WeakHashMap());
    
    
    @Override
    public void handleBulkResultChange(CoreChannel subtree, CoreResult[] removedResults, CoreResult[] newResults) {
	synchronized (listeners) {
	    // When both arrays are empty, no listener is called at all.
	    if (newResults.length > 0 || removedResults.length > 0) {
		// Iterating a snapshot rather than the live key set lets a listener add or remove itself
		// inside its callback without disturbing the loop, because the lock is reentrant for this
		// thread.
		Object[] keyArray = listeners.keySet().toArray();
		for (int i = keyArray.length - 1; i >= 0; i--) {
		    // Keys that are not IEventListener are skipped and only logged at verbose level.
		    if (keyArray[i] instanceof IEventListener) {
			((IEventListener) keyArray[i]).handleBulkEventChange((IService) subtree, (PushEvent[]) removedResults, (PushEvent[]) newResults);
		    } else if (CoreLog.canLogV()) {
			CoreLog.v("handleBulkResultChange: Not an IEventListener: " + keyArray[i]);
		    }
		}
	    }
	}
    }
    
    @Override
    public void handleNewResult(CoreResult nuResult, CoreChannel subtree) {
	synchronized (listeners) {
	    Object[] keyArray = listeners.keySet().toArray();
	    for (int i = keyArray.length - 1; i >= 0; i--) {
		if (keyArray[i] instanceof IEventListener) {
		    ((IEventListener) keyArray[i]).handleNewEvent((IPushEvent) nuResult, (IService) subtree);
		} else if (CoreLog.canLogV()) {
		    CoreLog.v("handleNewResult: Not an IEventListener: " + keyArray[i]);
		}
	    }
	}
    }
    
    @Override
    public void handleResultChanged(CoreResult changed, CoreChannel subTree, byte changeType) {
	synchronized (listeners) {
	    Object[] keyArray = listeners.keySet().toArray();
	    for (int i = keyArray.length - 1; i >= 0; i--) {
		if (keyArray[i] instanceof IEventListener) {
		    ((IEventListener) keyArray[i]).handleEventChanged((IPushEvent) changed, (IService) subTree, changeType);
		} else if (CoreLog.canLogV()) {
		    CoreLog.v("handleResultChanged: Not an IEventListener: " + keyArray[i]);
		}
	    }
	}
    }
    
    @Override
    public void handleResultRemoved(CoreChannel subtree, CoreResult deleted) {
	synchronized (listeners) {
	    Object[] keyArray = listeners.keySet().toArray();
	    for (int i = keyArray.length - 1; i >= 0; i--) {
		if (keyArray[i] instanceof IEventListener) {
		    ((IEventListener) keyArray[i]).handleEventRemoved((IPushEvent) deleted, (IService) subtree);
		} else if (CoreLog.canLogV()) {
		    CoreLog.v("handleResultRemoved: Not an IEventListener: " + keyArray[i]);
		}
	    }
	}
    }
    
    @Override
    public void removeListener(Object toRemove) {
	synchronized (listeners) {
	    // Removing an object that is not registered changes nothing.
	    if (listeners.get(toRemove) != null) {
		listeners.remove(toRemove);
	    }
	}
    }
    
    @Override
    public void addListener(IEventListener nuListener) {
	synchronized (listeners) {
	    // A listener that is already present is not added again, so each listener is called once
	    // per event.
	    if (listeners.get(nuListener) == null) {
		listeners.put(nuListener, present);
	    }
	}
    }
    
}
