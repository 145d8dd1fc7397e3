/*
 * Sends each request to several decoder sub-modules and merges their events into one stream for
 * the real owner. Decoders report to a private arbiter instead of the owner. The arbiter passes
 * ordinary events straight on and forwards the first finish at once. It forwards an error only
 * when the number of finish and error reports reaches the decoder count with no finish among them.
 * Once a finish or error is forwarded, later events are dropped, so setOwner must run before any
 * decoder emits.
 */
package com.baidu.speech;

import android.util.Log;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManagerDecProxy implements EventManagerSubModule {
	private static final String TAG = "EventManagerDecProxy";
	private static final Logger logger = Logger.getLogger(TAG);
	
	/**
	 * Copied from the constructor argument, so later changes to the caller's list do not affect
	 * which decoders receive requests.
	 */
	ArrayList<EventManagerSubModule> decoders = new ArrayList<EventManagerSubModule>();

	private EventManager owner;
	private String prefInput, prefOutput;
	public EventManagerDecProxy(String prefInput, String prefOutput, ArrayList<EventManagerSubModule> pDecoders) {
		this.prefInput = prefInput;
		this.prefOutput = prefOutput;
		for (EventManagerSubModule p : pDecoders) {
			decoders.add(p);
		}
	}
	public EventManagerDecProxy(ArrayList<EventManagerSubModule> pDecoders) {
		this("dec", pDecoders);
	}
	public EventManagerDecProxy(String pref, ArrayList<EventManagerSubModule> pDecoders) {
		this(pref, pref, pDecoders);
	}

	@Override
	public void setOwner(EventManager owner) {
		this.owner = owner;
		for (EventManagerSubModule d : decoders) {
			// Decoders are pointed at the arbiter, not the owner, so their finish and error events
			// can be merged.
			d.setOwner(arbiter);
		}
	}

	@Override
	public void registerListener(EventListener listener) {
	}

	@Override
	public void unregisterListener(EventListener listener) {
	}

	@Override
	public void send(String name, String params, byte[] data, int offset,
			int length) {
		// Every decoder gets the same request in list order, each parsing the params itself.
		for (EventManagerSubModule d: decoders) {
			d.send(name, params, data, offset, length);
		}
	}

	private final EventManager arbiter = new EventManager() {
		// Never cleared, so a proxy instance forwards at most one finish or error.
		boolean calledFinishOrErrorMessage;
		
		@Override
		public void registerListener(EventListener listener) {
		}

		@Override
		public void unregisterListener(EventListener listener) {
		}

		ArrayList<InnerMessage> successMessages = new ArrayList<InnerMessage>();
		ArrayList<InnerMessage> failedMessages = new ArrayList<InnerMessage>();
		
		@Override
		public void send(String name, String params, byte[] data, int offset, int length) {
			if (name.contains(".finish") || name.contains(".error")) {
			
				if (name.contains(".finish")) {
					//success
					successMessages.add(new InnerMessage(name, params, data, offset, length));
				} else if (name.contains(".error")) {
					//fail
					failedMessages.add(new InnerMessage(name, params, data, offset, length));
				}
				
				if (!calledFinishOrErrorMessage
						&& successMessages.size() > 0) {
					InnerMessage m = successMessages.get(0);
					EventManagerMessagePool.offer(
							owner, m.name, m.params, m.data, m.offset,m.length);
					calledFinishOrErrorMessage = true;
				} 
				// With two decoders, an error from A is held; if B then finishes, B's finish is
				// forwarded, and if B errors, B's error, the last one received, is forwarded.
				if (!calledFinishOrErrorMessage
						&& successMessages.size() + failedMessages.size() == decoders.size()) {
					InnerMessage m = failedMessages.get(failedMessages.size() - 1);
					EventManagerMessagePool.offer(
							owner, m.name, m.params, m.data,m.offset, m.length);
					calledFinishOrErrorMessage = true;
				}
			} else {
				if (!calledFinishOrErrorMessage)
					EventManagerMessagePool.offer(
							owner, name, params, data, offset, length);
				else if (Log.isLoggable(TAG, Log.DEBUG) 
						|| logger.isLoggable(Level.ALL))
					logger.warning(" ignore message, cause by: called finish or error, " 
						+ name + ", " + params);
			}
		}
	};
	
	
	/**
	 * Holds a finish or error report until the arbiter decides which one to forward.
	 */
	private final class InnerMessage {
		public InnerMessage(String name, String params, byte[] data,
				int offset, int length) {
			this.name = name;
			this.params = params;
			this.data = data;
			this.offset = offset;
			this.length = length;
		}
		final String name;
		final String params;
		final byte[] data;
		final int offset;
		final int length;
		
		final long createdTime = System.currentTimeMillis();
	}
	
}
