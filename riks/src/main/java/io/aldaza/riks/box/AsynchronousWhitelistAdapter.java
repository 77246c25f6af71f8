/*
 * Turns a callback-based whitelist into the blocking RiksWhitelist calls. Each check is handed to
 * the Worker, and the calling thread waits on a fresh Callback until the handler reports a result.
 * Both methods synchronize on the adapter, so a check that is still waiting also holds back other
 * checks and newKey notifications.
 */
package io.aldaza.riks.box;

import io.aldaza.Worker;

public class AsynchronousWhitelistAdapter implements RiksWhitelist {
	private final AllowedForKey allowedForKey;
	private final NewKey newKey;
	
	public AsynchronousWhitelistAdapter(AllowedForKey allowedForKey, NewKey newKey){
		this.allowedForKey = allowedForKey;
		this.newKey = newKey;
	}
	
	public interface AllowedForKey {
		public void allowedForKey(String uid, String namespace, String keyId, Callback callback);
	}
	
	public interface NewKey {
		public void newKey(String keyId);
	}
	
	public class Callback {
		boolean result;
		/**
		 * Set under the Callback's own lock together with result, so a waiter that arrives after
		 * the answer reads the flag and never waits for a notify that has already passed.
		 */
		boolean done;
		public void callback(boolean result) {
			synchronized(this){
				this.result = result;
				this.done = true;
				this.notifyAll();
			}
		}
	}

	@Override
	public final synchronized boolean allowedForKey(final String uid, final String namespace, final String keyId) {
		final Callback callback = new Callback();
		Worker.submit(new Runnable(){
			@Override
			public void run(){
				allowedForKey.allowedForKey(uid, namespace, keyId, callback);
			}
		});
		
		try {
			synchronized(callback){
				// The callback may already have fired before we got here.
				while(!callback.done){
					callback.wait();
				}
				return callback.result;
			}
		} catch (InterruptedException e) {
			// An interrupt while waiting counts as a denial.
			return false;
		}
	}

	@Override
	public final synchronized void newKey(final String keyId) {
		Worker.submit(new Runnable(){
			@Override
			public void run(){
				newKey.newKey(keyId);
			}
		});
	}

}
