/*
 * Rejects reused nonces per key id with a sliding window. Each key id gets its own ReplayWindow on
 * its first check, holding the highest nonce seen so far and one flag per slot. Checks and resets
 * synchronize on the protector.
 */
package io.aldaza.riks.box;

import io.aldaza.riks.keys.Nonce;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class ReplayProtector implements Serializable {
	private final int windowSize;
	private final Map<String, ReplayWindow> replayWindows;
	private static final String REPLAY_PROTECTOR_EXTENSION = ".replay";
	
	ReplayProtector(int windowSize){
		this.replayWindows = new HashMap<String, ReplayWindow>();
		this.windowSize = windowSize;
	}
	
	synchronized void check(String keyId, Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
		if(!replayWindows.containsKey(keyId)){
			replayWindows.put(keyId, new ReplayWindow());
		}
		replayWindows.get(keyId).check(nonce);
	}
	
	synchronized void reset(){
		for(ReplayWindow window : replayWindows.values()){
			window.reset();
		}
	}
	
	synchronized void reset(String keyId){
		if(replayWindows.containsKey(keyId)){
			replayWindows.get(keyId).reset();
		}
	}
	
	private static String getPath(String parent, String name) throws IOException {
		return new File(parent, name + REPLAY_PROTECTOR_EXTENSION).getCanonicalPath();
	}
	
	private class ReplayWindow implements Serializable {
		final boolean[] window;
		Nonce currentNonce;
		
		ReplayWindow(){
			window = new boolean[windowSize];
			currentNonce = new Nonce();
		}
		
		/**
		 * Slots are the nonce modulo windowSize. A higher nonce advances the window and clears the
		 * slots it skips; a lower one is accepted only within windowSize below the current nonce
		 * and only if its slot is unset. Example with size 1000 and current 998: nonce 1002 clears
		 * slots 999, 0 and 1, becomes current and sets slot 2. After that, 1002 again is a replay,
		 * 2 is outside the window, and 999 is accepted once.
		 */
		void check(Nonce nonce) throws ReplayException, NonceOutsideReplayWindowException {
			long currentValue = currentNonce.getLongRepresentation();
			long nonceValue = nonce.getLongRepresentation();
			
			int from = (int) (currentValue + 1) % windowSize;
			int to = (int) nonceValue % windowSize;
			
			if(nonceValue == currentValue){
				throw new ReplayException("Nonce has already been used.");
			}
			
			if(nonceValue > currentValue){			
				if(nonceValue < currentValue + windowSize){		
					if(to >= from){
						Arrays.fill(window, from, to, false);
					} else {		
						Arrays.fill(window, from, windowSize, false);
						Arrays.fill(window, 0, to, false);
					}
				} else {
					// A jump of windowSize or more leaves no slot valid, so all slots are cleared.
					Arrays.fill(window, 0, windowSize, false);
				}
				currentNonce = nonce;
			} else {				
				if(nonceValue > currentValue - windowSize){
					if(window[to]){
						throw new ReplayException("Nonce has already been used.");
					}
				} else {
					throw new NonceOutsideReplayWindowException("Nonce is outside the range of the replay window.");
				}
			}
			
			window[to] = true;		
		}
		
		void reset(){
			Arrays.fill(window, 0, windowSize, false);
			currentNonce = new Nonce();
		}
	}
}
