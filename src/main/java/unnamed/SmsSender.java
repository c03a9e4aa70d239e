package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	// OVERVIEW: Sends an outgoing sms text
	// message and reports the result to a listener.

	// Private Extensions -----------------------------------------------------
	public String phoneNumber; // payload text of the message.
	private String text; // destination address.
	public EffectScene listener; // observes the effect.
	private boolean done; // done? true:false
	private boolean failed; // failed? true:false

	// Constructor(s) ---------------------------------------------------------
	// Desc: Default constructor for class
	public SmsSender() {
		super();
	}

	// Params: phone- payload text
	// text- destination address
	public SmsSender(String phone, String text) {
		super();
		this.phoneNumber = phone;
		this.text = text;
	}

	// Private Methods --------------------------------------------------------

	// Params: none
	// Returns: none
	// Desc: sends an SMS transmission on its own thread.
	private final void sendSms() {
		Thread sendingThread = new Thread() {
			public final synchronized void run() {
				MessageConnection msgConnection = null;
				TextMessage tMsg = null;
				String url = null;
				try {
					// text is used as the address and phoneNumber as the payload, whatever their
					// names say.
					url = "sms://" + text;
					msgConnection = (MessageConnection) Connector.open(url);
					tMsg = (TextMessage) msgConnection.newMessage("text");
					tMsg.setPayloadText(phoneNumber);
					msgConnection.send(tMsg);
					msgConnection.close();
					done = true;

				} catch (IOException ioe) {
					try {
						failed = true;
						if (msgConnection != null) {
							msgConnection.close();
						}
					} catch (IOException ioe1) {
						ioe1.printStackTrace();
					}
				} catch (SecurityException se) {
					try {
						failed = true;
						if (msgConnection != null) {
							msgConnection.close();
						}
					} catch (IOException ioe1) {
						ioe1.printStackTrace();
					}
				} finally {
					// Runs on every path. Any catch sets failed before this, so the notifier reads
					// the right result once done is true.
					done = true;
					System.gc();
				}
			}
		};
		sendingThread.start();// start sending thread
	}

	// Public Methods ---------------------------------------------------------

	// Params: key- message passed of the result
	// of an attempt to send an SMS
	// message.
	// Returns: none
	// Desc: sends data via SMS and notifies
	// listener of result of the event.
	public final void sendAndNotify(final int key) {
		// Each call starts a sending thread and a notifying thread. listener must be set before
		// this call.
		sendSms();
		Thread notifyThread = new Thread() {
			public final void run() {
				// Polls every 50 ms until the sending thread finishes.
				while (!done) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}
				}
				if (!failed) {
					listener.onResult(true, key);
				} else {
					listener.onResult(false, key);
				}
				// Both flags are cleared after notifying, so the same sender can be used again.
				done = false; // reset listen.
				failed = false; // reset flag.
			}
		};
		notifyThread.start();
	}

	// Params: snd- sender
	// Returns: destination address
	// Desc: retrieves text
	public static String getText(SmsSender snd) {
		return snd.text;
	}

	// Params: snd- sender
	// Returns: payload text
	// Desc: retrieves phone number information.
	public static String getPhoneNumber(SmsSender snd) {
		return snd.phoneNumber;
	}
}
