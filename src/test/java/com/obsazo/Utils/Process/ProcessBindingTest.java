/*
 * Robolectric tests of the two-way link between ProcessBinding, bound from the Unity activity, and
 * ProcessBindingService. bind() builds the service, has the shadow application hand over its
 * binder, and registers a recorder on each side, so each callback lands in the client or server
 * list as "code text". Delivery happens when the main looper is idled. The After method unbinds so
 * that each test starts unbound.
 */
package com.obsazo.Utils.Process;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alnolin.duplo.train.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** ProcessBinding bound from the Unity activity to ProcessBindingService, as Unity joins them. */
@RunWith(RobolectricTestRunner.class)
public class ProcessBindingTest {
	/**
	 * Static because the service reaches Called by class and method name, with no test instance to
	 * hold it.
	 */
	private static Context called;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> client = new ArrayList<>(), server = new ArrayList<>();
	private Activity activity;
	private ProcessBindingService service;

	/** Called by the service for a CALL_CLASS + CALL_METHOD bundle. */
	public static void Called(Context context) {
		called = context;
	}

	@Test
	public void bindsSendsBothWaysRunsCommandsAndUnbinds() {
		bind();
		// Code 1 with no bundle reaches both sides once the connection is made.
		assertEquals("[1 -]", client.toString());
		assertEquals("[1 -]", server.toString());

		ProcessBinding.Send(bundle("v", "to service"));
		ProcessBindingService.Send(bundle("v", "to client"));
		ProcessBinding.Send(bundle("START_ACTIVITY", UnityPlayerActivity.class.getName()));
		Bundle call = bundle("CALL_CLASS", getClass().getName());
		call.putString("CALL_METHOD", "Called");
		ProcessBinding.Send(call);
		shadowOf(getMainLooper()).idle();
		assertEquals("[1 -, 3 to client]", client.toString());
		// The command bundles also reach the server recorder, and with no "v" key they read as "3
		// null".
		assertEquals("[1 -, 3 to service, 3 null, 3 null]", server.toString());
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The service passes itself as the Context.
		assertSame(service, called);

		ProcessBinding.UnbindService(activity);
		shadowOf(getMainLooper()).idle();
		// Unbinding tells the server with code 2 and no bundle.
		assertEquals("2 -", server.get(4));
		// the next client registers without reaching the cleared callbacks
		ProcessBinding.BindService(activity, (code, data) -> {});
		shadowOf(getMainLooper()).idle();
		// The size stays 5: the new bind adds nothing after the "2 -" entry.
		assertEquals(5, server.size());
	}

	@Test
	public void unknownClassOrMethodIsLoggedAndTheServiceGoesOn() {
		bind();
		ProcessBinding.Send(bundle("START_ACTIVITY", "no.such.Activity"));
		Bundle call = bundle("CALL_CLASS", "no.such.Class");
		call.putString("CALL_METHOD", "Called");
		ProcessBinding.Send(call);
		call = bundle("CALL_CLASS", getClass().getName());
		call.putString("CALL_METHOD", "NoSuchMethod");
		ProcessBinding.Send(call);
		ProcessBinding.Send(bundle("v", "later"));
		shadowOf(getMainLooper()).idle();
		// The bad activity name starts nothing, and the message sent after the failures still
		// arrives last.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals("3 later", server.get(server.size() - 1));
	}

	@After
	public void unbind() {
		// Runs after each test, failed or not, so the next test binds afresh.
		ProcessBinding.UnbindService(activity);
		shadowOf(getMainLooper()).idle();
	}

	/** Binds from the Unity activity to a service that the manifest declares. */
	private void bind() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		Intent intent = new Intent(activity, ProcessBindingService.class);
		assertNotNull(app.getPackageManager().resolveService(intent, 0));
		service = Robolectric.buildService(ProcessBindingService.class).create().get();
		// The shadow application hands this binder to any bindService call for the intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, intent.getComponent(), service.onBind(intent));
		// The server recorder is set before the client binds, so code 1 is recorded on both sides.
		ProcessBindingService.BindService((code, data) -> server.add(code + " " + text(data)));
		ProcessBinding.BindService(activity, (code, data) -> client.add(code + " " + text(data)));
		shadowOf(getMainLooper()).idle();
	}

	private static String text(Bundle data) {
		// A null bundle prints "-", while a bundle without "v" prints null.
		return data == null ? "-" : data.getString("v");
	}

	private static Bundle bundle(String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}
}
