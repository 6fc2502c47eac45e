import java.io.BufferedReader;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

public class AsyncReadLine {

	/** Input buffered reader. @category Base data */
	public BufferedReader inBuffer;
	
	/** Event var: Indicates the type of the object 
	 *          that raised an event.
	 *          @category Base data */
	public String type = "";
	
	/** The level of diagnostic messages. Higher numbers mean fewer messages.
	 *  Values: ( -2 .. 2 ) 
	 *  @category Settings */
	public int msgDisplayLevel = 1;
	
	/** Set when done, or when the timeout expires. @category Settings */
	public volatile boolean isDone = false;
	
	/** Indicates that the last read returned no line. @category Settings */
	public boolean wasNullRead = false;
	
	/** Indicates how incoming messages that would be raised in events beyond the
	 * maximum number of pending events are handled: 
	 * 0 => events are raised and data is retained
	 * 1 => no events are raised, data is not retained
	 * @category Settings */
	public int overflowMode = 0;
	
	/** Total number of events received. @category Settings */
	public long eventsReceived = 0;
	
	/** Total number of events notified. @category Settings */
	public long eventsNotified = 0;

	/** Total number of events processed. @category Settings */
	public long eventsProcessed = 0;

	/** Last event processed. @category Settings */
	public long lastEventProcessed = 0;

	/** Number of pending events beyond which overflow protection 
	 * begins to operate. @category Settings */
	public int maxEventsBacklog = 100;
	
	private long timeout;
	
	private volatile boolean wasTimeout = false;
	
	/** Input thread . @category Threads. */
	public InputThread inputThread;
	
	/** Timeout thread . @category Threads. */
	public TimeoutThread timeoutThread;

	/**
	 * Constructor. Creates a thread that reads lines from the given reader
	 * and raises a "message" event for each line. The thread starts when
	 * the first listener is added.
	 */
	public AsyncReadLine(BufferedReader inBuffer) {
		this(inBuffer, "");
	}

	public AsyncReadLine(BufferedReader inBuffer, String type) {
		this.inBuffer = inBuffer;
		this.type = type;
		inputThread = new InputThread();
	}
	
	public String toString() 
	{
		return  "AsyncReadLine (" + type + "): "  + inBuffer;
	}

	class InputThread extends Thread {
		/* InputThread.run () */
		public void run() {
			String newLine;
			while (true) {
				try {
					try {
						while ((newLine = inBuffer.readLine()) != null) {
							wasNullRead = false;
							if (msgDisplayLevel < 1)
								System.out.println ("<" + type + "> " + newLine);
							
							eventsReceived++;
							
							// In mode 1 the backlog is eventsNotified minus lastEventProcessed, so
							// it only shrinks if a listener advances lastEventProcessed. With
							// maxEventsBacklog 100, 150 notified and 50 processed, the line is
							// dropped but still counted in eventsReceived.
							if (overflowMode == 1 && (eventsNotified - lastEventProcessed) >= maxEventsBacklog) {
								/* line is dropped */;
							} else {
								// Ids start at 1 and count only notified lines, so dropped lines
								// take no id.
								Object[] eventData = { newLine, type, eventsNotified + 1 };
								String[] paramNames = { "text", "type", "id" };
								raiseEvent("message", eventData, paramNames);
								eventsNotified++;
							}
						}

						// back off only on consecutive empty reads
						if (wasNullRead) {
							sleep(1000);
						}
						wasNullRead = true;
					} catch (Exception e) {
						if (e instanceof InterruptedException)
							throw e;
						// At levels 1 and above, a "Read timed out" message is not printed, and
						// level 2 prints nothing.
						if (msgDisplayLevel < 2 && ! (msgDisplayLevel >= 1 && "Read timed out".equals(e.getMessage())))
							System.err.println ("<" + type + "> " +  e.getMessage() + " ");
						// Of the read errors, only "Connection reset" ends the thread. Others are
						// retried after 1 s.
						if ("Connection reset".equals(e.getMessage())) {
							return;
						}
						sleep(1000);
					}
				} catch (Exception e) {
					// Reached when interrupted while sleeping, which ends the thread.
					return;
				}
			}

		}

	}

	class TimeoutThread extends Thread {
		/** TimeoutThread.run () */
		public void run() {
			try {
				sleep(timeout);
			} catch (InterruptedException e) {
				return;
			}
			// This only flags completion. The input thread keeps reading.
			wasTimeout = true;
			isDone = true;
		}
	} // timeoutThread

	// setDoneAfter ()
	public void setDoneAfter(double timeoutSecs) {
		if (timeoutThread != null)
			timeoutThread.interrupt();
		isDone = false;
		wasTimeout = false;
		// For example, 2.5 s gives 2500 ms.
		timeout = (long) (timeoutSecs * 1000);
		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	} // setDoneAfter()

	public void setDone( boolean done ) {
		isDone = done;
	}
	public boolean isDone() {
		return isDone;
	}

	/** Check whether a timeout has occurred. */
	public boolean wasTimeout() {
		return wasTimeout;
	}


	/*
	 * =======================================================================
	 * 
	 * EVENTS
	 */

	private final Vector<JavaEventListener> listeners = new Vector<JavaEventListener>();

	public interface JavaEventListener extends EventListener {
		public void Java(JavaEvent evt);
	}

	public synchronized void addJavaEventListener(JavaEventListener lis) {
		listeners.addElement(lis);
		if (inputThread.getState() == Thread.State.NEW)
			inputThread.start();
	}

	public synchronized void removeJavaEventListener(JavaEventListener lis) {
		listeners.removeElement(lis);
	}

	public class JavaEvent extends EventObject {

		private static final long serialVersionUID = 1L;

		// event class for transmission of events
		public final String eventName;
		
		/** Contains the event parameters. @category Setting */
		public final Object [] eventData;
		
		/** Contains the event parameter names. @category Setting */
		public final String [] paramNames;

		public String getEventName() {
			return eventName;
		}

		public Object[] getEventData() {
			return eventData;
		}

		public String[] getParamNames() {
			return paramNames;
		}


		JavaEvent(Object src, String eventName, Object[] eventData, String [] paramNames) {
			super(src);
			this.eventName = eventName;
			this.eventData = eventData;
			this.paramNames = paramNames;
		}
	}

	public void raiseEvent(String eventName, Object[] eventData, String [] paramNames) {
		if (msgDisplayLevel <= -2) {
			System.out.println ("[raiseEvent] " + eventName + ", eventData=" + eventData);
			// paramNames must be at least as long as eventData.
			for (int i = 0; i < eventData.length; ++i) {
				System.out.println ("[raiseEvent] " + eventName
						+ " => " + paramNames[i] + "=" + eventData[i]);
			}
		} else if (msgDisplayLevel <= -1) {
			System.out.println ("[raiseEvent] " + eventName);
		}
		Vector<JavaEventListener> listenersCopy;
		synchronized (this) {
			listenersCopy = (Vector<JavaEventListener>) listeners.clone();
		} // copies only the reference/s, NOT the data itself.
		for (int i = 0; i < listenersCopy.size(); i++) {
			// Each listener gets its own event, but all share the same eventData array.
			JavaEvent evt = new JavaEvent(this, eventName, eventData, paramNames);
			listenersCopy.elementAt(i).Java(evt);
		}
	} // raiseEvent()
} // class AsyncReadLine

/* end-of-file */
