package com.pelvolio.KobaLaDCellophane;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: serves the services that the app binds and
 * starts with the real service classes, and lets the loopers and tasks settle.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> services = new HashMap<>();
	private final Map<Class<?>, Boolean> bound = new HashMap<>();
	private int startId;

	Host() {
		// LocalBroadcastManager keeps its instance, with the receivers of an earlier test's screens
		// and services, in a static field that Robolectric does not reset
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException x) {
			throw new IllegalStateException(x);
		}
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		bind(AudioService.class, "com.pelvolio.KobaLaDCellophane.audio.action.START");
		bind(AudioCacheService.class, "com.pelvolio.KobaLaDCellophane.AudioCache.action.START");
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			service = Robolectric.buildService(cls).create().get();
			services.put(cls, service);
		}
		return (T) service;
	}

	private void bind(Class<? extends Service> cls, String action) {
		Intent intent = new Intent(action, null, app, cls);
		bound.put(cls, true);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
		// playTrack binds with its play intent
		if (cls == AudioService.class) {
			Intent play = new Intent("com.pelvolio.KobaLaDCellophane.audio.action.PLAY", null, app, cls);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(play, new ComponentName(app, cls), service(cls).onBind(play));
		}
	}

	/**
	 * Delivers every started service intent and runs the loopers until nothing is left to do, or
	 * for at most about ten seconds.
	 */
	void settle() {
		int quiet = 0;
		for (int round = 0; round < 500 && quiet < 5; round++) {
			boolean busy = false;
			ShadowLooper.idleMainLooper();
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				deliver(intent);
				busy = true;
			}
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					busy |= !shadowOf(looper).isIdle();
					shadowOf(looper).idle();
				}
			}
			ShadowLooper.idleMainLooper();
			for (Map.Entry<Class<?>, Service> e : services.entrySet().toArray(new Map.Entry[0])) {
				if (!bound.containsKey(e.getKey()) && shadowOf(e.getValue()).isStoppedBySelf()) {
					e.getValue().onDestroy();
					services.remove(e.getKey());
				}
			}
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException x) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void deliver(Intent intent) {
		try {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(cls).onStartCommand(intent, 0, ++startId);
		} catch (ClassNotFoundException x) {
			throw new IllegalStateException(x);
		}
	}
}
