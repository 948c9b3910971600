package com.heyzap.android.util;

import java.util.ArrayList;
import java.util.List;

public class InitializationManager {
	/*
		For tasks that must be loaded when app first starts.
		Will run initialization tasks initially, then no sooner
		than one minute later.
	 */
	
	private static List<Runnable> initializers = new ArrayList<Runnable>();
	private static Long lastAttempt = 0l;
	
	public static void register(Runnable job){
		initializers.add(job);
	}
	
	/**
	 * Runs every registered job on a new thread, at most once per 60,000 ms. Calls within that
	 * window are dropped, not deferred. The first call always runs because lastAttempt starts at
	 * 0.
	 */
	public static void load() {
		boolean go = false;
		synchronized (lastAttempt) {
			long time = System.currentTimeMillis();
			long delta = time - lastAttempt;
			if(delta > 1000 * 60){
				go = true;
				lastAttempt = time;
			}
		}
		
		if(go){
			new Thread(new Runnable(){
				public void run(){
					// Jobs run one after another. An exception stops the rest of this attempt.
					for(Runnable initializer : initializers){
						initializer.run();
					}
				}
			}).start();
		
		}
	}
}
