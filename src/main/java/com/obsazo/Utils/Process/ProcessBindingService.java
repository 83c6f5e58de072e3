/*
 * Bound service that accepts one client Messenger and acts on the bundles it receives. A register
 * message stores the sender's replyTo as the client, echoes a register message back and notifies
 * local callbacks. An unregister message drops the client and clears the callbacks. A data message
 * either starts the activity named by START_ACTIVITY or calls a static method named by CALL_CLASS
 * and CALL_METHOD with the service context, then hands the bundle to each callback. All state is
 * static and set up in onCreate.
 */
package com.obsazo.Utils.Process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class ProcessBindingService extends Service {
	static class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_REGISTER_CLIENT:
					// Only one client is kept, so a second register replaces the first and later
					// replies go to the newer one.
					client = msg.replyTo;
					isBound = true;

					try {
						// The echo lets the client's handler tell its own callbacks that
						// registration finished.
						client.send(Message.obtain(null, MSG_REGISTER_CLIENT));
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					for (int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_REGISTER_CLIENT, null);
					break;
				case MSG_UNREGISTER_CLIENT:
					client = null;
					isBound = false;

					for (int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_UNREGISTER_CLIENT, null);
					// Clearing runs after the notifications, so callbacks hear the unregister and
					// must call BindService again to hear later messages.
					UnbindService();
					break;
				case MSG_SEND_DATA:
					Bundle extras = msg.getData();

					// START_ACTIVITY takes priority, so a bundle that also holds CALL_CLASS and
					// CALL_METHOD only starts the activity. NEW_TASK is required because the
					// context is a Service.
					if (extras.containsKey("START_ACTIVITY")) {
						Class clazz = null;
						try {
							clazz = Class.forName(extras.getString("START_ACTIVITY"));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							// An unknown class name leaves the switch here, so the callbacks never
							// see this bundle.
							break;
						}
						Intent intent = new Intent(context, clazz);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						context.startActivity(intent);
					} else if (extras.containsKey("CALL_CLASS") && extras.containsKey("CALL_METHOD")) {
						try {
							// getMethod finds only public methods with a single Context parameter,
							// and the null receiver means the method is expected to be static.
							Class.forName(extras.getString("CALL_CLASS"))
											.getMethod(extras.getString("CALL_METHOD"), Context.class)
											.invoke(null, context);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							//TODO if this happens, we dont want to throw exception in code, just show it in logs
							e.printStackTrace();
						}
					}

					// Callbacks get the bundle after any requested action has run, whether or not
					// it held an action key.
					for (int i = 0; i < callbacks.size(); i++) callbacks.get(i).callBack(MSG_SEND_DATA, msg.getData());
					break;
			}
			super.handleMessage(msg);
		}
	}

	public static final int MSG_REGISTER_CLIENT = 1;
	public static final int MSG_UNREGISTER_CLIENT = 2;
	public static final int MSG_SEND_DATA = 3;

	public static void Send(Bundle data) {
		// isBound reflects only the register and unregister messages from the client.
		if (!isBound) return;

		Message msg = Message.obtain(null, MSG_SEND_DATA);
		msg.setData(data);

		msg.replyTo = messenger;
		try {
			client.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * code is one of the MSG_ constants, and data is null for register and unregister.
	 */
	public interface Callback {public void callBack(int code, Bundle data);}

	private static ArrayList<Callback> callbacks = new ArrayList<>();

	public static void BindService(Callback callback) {
		callbacks.add(callback);
		// A callback added after the client registered is told at once, so it does not miss that
		// event.
		if (isBound) callback.callBack(MSG_REGISTER_CLIENT, null); //The derived activity has responded, now let the other services know
	}

	public static void UnbindService(Callback callback) {
		// ArrayList.remove drops only the first equal entry, so a callback added twice stays once.
		callbacks.remove(callback);
	}

	public static void UnbindService() {
		callbacks.clear();
	}

	private static boolean isBound;
	private static Messenger client;
	private static Messenger messenger;
	private static Context context;

	public ProcessBindingService() {}

	@Override
	public void onCreate() {
		context = this;
		// onCreate runs on the main thread, so the handler processes client messages on the main
		// looper.
		messenger = new Messenger(new IncomingHandler());
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind gets the same binder, so all clients talk to one handler.
		return messenger.getBinder();
	}
}
