/*
 * Holds deferred dialogs in numbered priority queues and shows them one at a time on an Activity.
 * Callers get the shared instance, enqueue FutureDialog builders with add or addUnlessPresent,
 * then call showDialogs, which takes the head of the lowest-numbered non-empty queue, builds it
 * against the activity and shows it. The showingDialogs flag makes a second showDialogs call
 * return false while one dialog is open. Cancelling a dialog moves on to the next one, while
 * dismissing only clears the flag; showNextDialog pops and shows without touching the flag.
 */
package com.heyzap.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DialogQueue {
	protected static DialogQueue _instance;

	/**
	 * Lower numbers are served first: getNextDialog tries queue 0 (high) before 1 (normal) and 2
	 * (low).
	 */
	public static int PRIORITY_HIGH;
	public static int PRIORITY_NORMAL;
	public static int PRIORITY_LOW;
	
	static {
		PRIORITY_LOW = 2;
		PRIORITY_NORMAL = 1;
		PRIORITY_HIGH = 0;
	}
	
	/**
	 * Building is put off until the dialog is about to be shown, so the Context it gets is the
	 * Activity passed to showDialogs or showNextDialog.
	 */
	public static abstract class FutureDialog {
		public abstract Dialog build(Context context);
	}
    
    private Map<Integer, LinkedList<FutureDialog>> dialogQueues;
    /**
     * Highest queue number added so far; it only grows, and it bounds the scan in getNextDialog.
     */
    private int maxQueueNumber = 0;
    
    protected DialogQueue() { // singleton
        dialogQueues = new HashMap<Integer, LinkedList<FutureDialog>>();
        
    }
    
    /**
     * Removes and builds the head of the first non-empty queue, counting up from 0 to
     * maxQueueNumber. Once PRIORITY_LOW has been used, queues 0, 1 and 2 are tried in that order.
     * Returns null when every scanned queue is empty.
     */
    private Dialog getNextDialog(Activity activity) {
    	for(int index=0;index <= maxQueueNumber;index++) {
        	LinkedList<FutureDialog> queue = dialogQueues.get(index);
        	if(queue != null) {
	        	FutureDialog dialog = queue.poll();
	        	if(dialog != null) {
	            	Dialog d = dialog.build(activity);
	            	
	                d.setOwnerActivity(activity);
	                
	                return d;
	        	}
        	}
    	}
    	
    	return null;
    }
    
    public static DialogQueue instance() {
    	synchronized(DialogQueue.class) {
	        if(_instance == null) {
	            _instance = new DialogQueue();
	        }
	
	        return _instance;
    	}
    }
    
    public void add(FutureDialog dialog) {
    	this.add(dialog, DialogQueue.PRIORITY_NORMAL);
    }
    
    public void add(FutureDialog dialog, int queueNumber) {
    	LinkedList<FutureDialog> queue = dialogQueues.get(queueNumber);
    	
    	if(queue == null) {
    		queue = new LinkedList<FutureDialog>();
    		dialogQueues.put(queueNumber, queue);
    		this.maxQueueNumber = Math.max(this.maxQueueNumber, queueNumber);
    	}
    	
        queue.add(dialog);
    }
    
    public void addUnlessPresent(FutureDialog dialog) {
        this.addUnlessPresent(dialog, PRIORITY_NORMAL);
    }
    public void addUnlessPresent(FutureDialog dialog, int queueNumber) {
    	
    	LinkedList<FutureDialog> queue = dialogQueues.get(queueNumber);
    	if(queue != null) {
	        for(FutureDialog d : queue) {
	            // Duplicates are judged by concrete class, and only within this one queue, so two
	            // instances of the same FutureDialog subclass count as the same dialog.
	            if(d.getClass() == dialog.getClass()) {
	                return; // already exists
	            }
	        }
    	}
        
        this.add(dialog, queueNumber);
    }
        
    private boolean showingDialogs = false;
        
    public boolean showDialogs(final Activity activity) {
    	
        if(showingDialogs) {
            // already calling this function, don't run twice.
            return false;
        }

        Dialog d = getNextDialog(activity);

        if(d == null) {
        	return false;
        } else {
            // Set before show, so a showDialogs call made while this dialog is open returns false.
            showingDialogs = true;
            
            d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                	showingDialogs = false;
                }
            });
            
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
			@Override
				public void onCancel(DialogInterface dialog) {
					showingDialogs = false;
					// The flag ends up true only if another dialog was found and shown.
					showingDialogs = showDialogs(activity); // recursively process next dialog in the queue.
				}
			});
            
            d.show();
            return true;
        }
    }
    /**
     * Shows the next dialog, if any, without checking or setting showingDialogs.
     */
    public void showNextDialog(Activity activity) {
    	Dialog d = getNextDialog(activity);
    	if (d != null) {
    		d.show();
    	}
    }
}
