package com.melsatec.top;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric, as a device would do it: one instance of each of the app's services,
 * AudioService bound for real, and the intents the app starts handed to the services they name.
 */
final class Host {
	/**
	 * One controller per service class, as the system keeps one instance of each; TestApplication
	 * empties it at the start of every test.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Never reset, so every command delivered in the run gets a new, higher start id.
	 */
	private static int startId;
	private static final HttpServer web = startWeb();

	private Host() {
	}

	/**
	 * The application of each test (robolectric.properties): a new process, so nothing of the last test's
	 * local broadcasts or services is left.
	 */
	public static final class TestApplication extends Application {
		@Override
		public void onCreate() {
			super.onCreate();
			// Controllers from the last test hold services of the last application and must not be
			// reused.
			services.clear();
			try {
				// LocalBroadcastManager keeps a static instance. Clearing it makes getInstance()
				// build a new one on this application, so receivers registered by an earlier test
				// never hear this test's broadcasts.
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The internet here: a server on 127.0.0.1 that gets every request the app makes to an outside host (as their
	 * proxy), 404 for a path no test serves. A test adds the contexts it serves and removes them when done.
	 */
	static HttpServer web() {
		return web;
	}

	private static HttpServer startWeb() {
		try {
			// Port 0 lets the system pick a free port, and backlog 0 means the default.
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.start();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return Collections.singletonList("127.0.0.1".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The running instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	/** Destroys the running instance of a service, as the system does; the next use creates a new one. */
	static void destroy(Class<? extends Service> serviceClass) {
		// Creating the service first means remove() never returns null, even for a service that
		// has not been used yet.
		service(serviceClass);
		services.remove(serviceClass).destroy();
	}

	/** Makes bindService() reach the real AudioService. */
	static AudioService bindAudioService() {
		AudioService audioService = service(AudioService.class);
		// The binder comes from the same instance that service() returns, so tests and screens
		// share one AudioService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
				audioService.onBind(new Intent()));
		return audioService;
	}

	/**
	 * Hands every started intent to its service, lets the AsyncTasks started so far run in the background
	 * and runs all loopers until nothing is left to do.
	 */
	static void settle() {
		// The 50-round bound stops a looper that keeps posting, such as a blinking timer, from
		// looping forever. After the last round it returns without failing.
		for (int round = 0; round < 50; round++) {
			boolean busy = false;
			// The steps repeat because each can make work for another: a finished task posts to a
			// looper, and a looper may start a service.
			awaitTasks();
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				busy = true;
				deliver(intent);
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				// The main looper is idled last in each round so it also runs what the other
				// loopers post to it.
				if (looper != Looper.getMainLooper() && !shadowOf(looper).isIdle()) {
					busy = true;
					// This runs only what is due at the current clock; delayed posts wait for a
					// test to advance time.
					shadowOf(looper).idle();
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				busy = true;
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (!busy) {
				return;
			}
		}
	}

	/** AsyncTask.execute() runs the tasks one after another: waits until those queued so far have run. */
	private static void awaitTasks() {
		CountDownLatch done = new CountDownLatch(1);
		// The marker queues behind every task already on SERIAL_EXECUTOR, so its countdown means
		// they have all run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		try {
			// The wait is at most 10 seconds. The result is ignored, so a task that hangs only
			// delays settle().
			done.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void deliver(Intent intent) {
		try {
			Class<? extends Service> serviceClass =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(serviceClass);
			// Flags 0 and a new start id, as the system gives each start.
			services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
