package com.welredor.facility;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import java.util.Vector;

/**
 * A Handler that buffers messages while paused, for example while the activity is paused. While
 * paused, processMessage is not called, and buffered messages are replayed on resume.
 */
public abstract class PauseHandler extends Handler {
	protected FragmentActivity activity;
	/**
	 * FIFO buffer of copies. It is touched only from handleMessage and resume.
	 */
	final Vector<Message> messageQueueBuffer = new Vector<Message>();

	public final void setActivity(FragmentActivity activity) {
		this.activity = activity;
	}
	
	public FragmentActivity getActivity() {
		return activity;
	}
	
	private boolean paused;

	public final void resume() {
		// The flag is cleared first so that replayed messages reach processMessage instead of
		// being buffered again. They are enqueued after any messages already in the queue, keeping
		// their relative order.
		paused = false;
		while (messageQueueBuffer.size() > 0) {
			final Message msg = messageQueueBuffer.elementAt(0);
			messageQueueBuffer.removeElementAt(0);
			sendMessage(msg);
		}
	}

	public final void pause() {
		paused = true;
	}

	/**
	* Called when a message arrives while the handler is paused.
	* @param message
	* @return true if message should be stored for later processing, false otherwise
	*/
	protected boolean storeMessage(Message message) {
		// The default keeps every message. Override to drop messages that are pointless to replay.
		return true;
	}

	/**
	* While paused, messages are copied into the buffer (if storeMessage allows it)
	* and re-sent on resume; otherwise they go straight to processMessage.
	* @param message
	*/
	@Override
	public final void handleMessage(Message message) {
		if (paused) {
			if (storeMessage(message)) {
				// A copy is needed because the Looper recycles the original message after
				// handleMessage returns.
				Message msg = new Message();
				msg.copyFrom(message);
				messageQueueBuffer.add(msg);
			}
		} else {
			processMessage(message);
		}
	}

	/**
	 * Handles a message while the handler is not paused. Subclasses implement this.
	 * @param message
	 */
	protected abstract void processMessage(Message message);
}
