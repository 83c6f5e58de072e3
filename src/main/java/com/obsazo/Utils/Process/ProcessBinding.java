/*
 * Client side of a Messenger link to ProcessBindingService or a subclass of it. All of its state
 * is static, so one binding is shared across the process. The first BindService call creates the
 * reply handler and binds on the UI thread. When the connection arrives, it sends a register
 * message that carries its reply Messenger. Replies are passed out by message code to every stored
 * callback. Send forwards bundles once the connection exists, and UnbindService clears the
 * callbacks, sends an unregister message and resets the fields.
 */
package com.obsazo.Utils.Process;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class ProcessBinding {
	/**
	 * Filled by BindService and emptied only by UnbindService, so a callback added twice is called
	 * twice for each message.
	 */
	private static ArrayList<ProcessBindingService.Callback> callbacks = new ArrayList<>();

	/**
	 * The no-argument Handler binds to the looper of the thread that creates it. That is the UI
	 * thread here, because it is built inside the runOnUiThread task.
	 */
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case ProcessBindingService.MSG_REGISTER_CLIENT:
					for (int i = 0; i < callbacks.size(); i++)
						callbacks.get(i).callBack(ProcessBindingService.MSG_REGISTER_CLIENT, null);
					break;
				case ProcessBindingService.MSG_UNREGISTER_CLIENT:
					for (int i = 0; i < callbacks.size(); i++)
						callbacks.get(i).callBack(ProcessBindingService.MSG_UNREGISTER_CLIENT, null);

					break;
				case ProcessBindingService.MSG_SEND_DATA:
					for (int i = 0; i < callbacks.size(); i++)
						callbacks.get(i).callBack(ProcessBindingService.MSG_SEND_DATA, msg.getData());
					break;
			}
			super.handleMessage(msg);
		}
	}

	private static IncomingHandler handler;
	private static Messenger messenger;

	private static Messenger service;
	/**
	 * True once a bind has been requested, not once it is connected. The service field stays null
	 * until onServiceConnected runs.
	 */
	private static boolean isBound;

	private static ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			service = new Messenger(binder);
			try {
				Message msg = Message.obtain(null, ProcessBindingService.MSG_REGISTER_CLIENT);
				// The service stores this replyTo as its only client and sends every reply back on
				// it.
				msg.replyTo = messenger;
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Only the service field is reset here. isBound stays true, so BindService will not
			// bind again, and Send drops data until a new connection arrives.
			service = null;
		}
	};

	public static void Send(Bundle data) {
		// the service may not be connected yet right after binding
		if (!isBound || service == null) return;

		Message msg = Message.obtain(null, ProcessBindingService.MSG_SEND_DATA);
		msg.setData(data);

		msg.replyTo = messenger;
		try {
			service.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public static void BindService(final Activity myActivity, ProcessBindingService.Callback callback) {
		BindService(myActivity, callback, ProcessBindingService.class);
	}

	public static void BindService(final Activity myActivity, ProcessBindingService.Callback callback, final Class<?> derivedService) {
		callbacks.add(callback);
		// Later calls only add their callback. The activity and service class of the first caller
		// decide the binding.
		if (isBound) return;

		// binding is done on the UI thread
		myActivity.runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				handler = new IncomingHandler();
				messenger = new Messenger(handler);

				Intent intent = new Intent(myActivity, derivedService);
				myActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			}
		}));

		// This is set right after posting, possibly before the bind has run, so repeat calls in
		// the meantime do not bind twice.
		isBound = true;

	}

	public static void UnbindService(Activity myActivity) {
		// Callbacks are dropped even when nothing is bound.
		callbacks.clear();
		if (!isBound) return;

		if (service != null) {
			try {
				Message msg = Message.obtain(null, ProcessBindingService.MSG_UNREGISTER_CLIENT);
				msg.replyTo = messenger;
				service.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		// unbindService must be given the same connection object that was passed to bindService.
		myActivity.unbindService(connection);

		handler = null;
		messenger = null;
		service = null;

		isBound = false;
	}
}
