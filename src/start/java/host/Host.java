package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import info.bridania.quria.android.sb007z_status.R;
import info.bridania.quria.android.sb007z_status.Sb007z_statusActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of Android, done through Robolectric for the start and the tests: the network
 * state, the launcher, the main looper beside the app's own threads, and for the widgets the
 * starting of services, the delivery of taps and of due alarms.
 */
public final class Host {
	public static final int[] IMAGES = {R.id.img_nettype, R.id.img_sig, R.id.img_wifi, R.id.img_batt,
			R.id.img_net, R.id.img_conn, R.id.img_mode};
	public static final int[] BUTTONS = {R.id.net_auto, R.id.net_main, R.id.net_sub, R.id.con_auto,
			R.id.con_man, R.id.discon};
	private static final long STEP = 100;

	private static Application servicesApp;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static int startId;

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wi-Fi is the connected network (on), or no network is (off). */
	public static void wifi(boolean on) {
		ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Saves user ID, password and router address as the host-address dialog does. */
	public static void settings(String id, String password, String address) {
		app().getSharedPreferences(app().getString(R.string.app_name), Activity.MODE_PRIVATE).edit()
				.putString(app().getString(R.string.id_key), id)
				.putString(app().getString(R.string.password_key), password)
				.putString(app().getString(R.string.addr_key), address).commit();
	}

	/** Starts the main screen as the launcher does. */
	public static ActivityController<Sb007z_statusActivity> launch() {
		return Robolectric.buildActivity(Sb007z_statusActivity.class).setup();
	}

	/** Lets time pass for the app's threads and its main looper until done holds or ms run out. */
	public static boolean run(long ms, BooleanSupplier done) {
		for (long t = 0; t < ms; t += STEP) {
			idle(STEP);
			if (done.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static void idle(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The name of the drawable an ImageView shows, or "none". */
	public static String image(Activity a, int id) {
		ImageView v = a.findViewById(id);
		return v.getDrawable() == null ? "none"
				: a.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	/** What the main screen shows: each image, each button's label and whether it is enabled. */
	public static String screen(Activity a) {
		StringBuilder s = new StringBuilder();
		for (int id : IMAGES) {
			s.append(a.getResources().getResourceEntryName(id)).append(": ").append(image(a, id)).append('\n');
		}
		for (int id : BUTTONS) {
			Button b = a.findViewById(id);
			s.append(a.getResources().getResourceEntryName(id)).append(": \"").append(b.getText()).append("\" ")
					.append(b.isEnabled() ? "enabled" : "disabled").append('\n');
		}
		return s.toString();
	}

	/** The texts of the toasts shown so far. */
	public static List<String> toasts() {
		List<String> texts = new ArrayList<>();
		for (Toast t : shadowOf(app()).getShownToasts()) {
			texts.add(ReflectionHelpers.getField(shadowOf(t), "text"));
		}
		return texts;
	}

	/** Places a widget on the home screen: its provider runs, and so do the services it starts. */
	public static int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
		runStartedServices();
		return id;
	}

	public static String widgetText(int widgetId) {
		return ((TextView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId)).getText().toString();
	}

	/** A tap on the widget: its click PendingIntent goes to the service it names. */
	public static void tap(int widgetId) {
		shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).performClick();
		runStartedServices();
	}

	/** Waits for the next alarm to fall due and delivers it; false when none is set. */
	public static boolean deliverAlarm() throws Exception {
		ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm next = am.peekNextScheduledAlarm();
		if (next == null) {
			return false;
		}
		while (System.currentTimeMillis() < next.getTriggerAtMs()) {
			idle(STEP);
		}
		am.getNextScheduledAlarm().operation.send();
		runStartedServices();
		return true;
	}

	/** Runs each service that was started, as Android does: one instance a service, then a start each. */
	public static void runStartedServices() {
		if (servicesApp != app()) {
			servicesApp = app();
			services.clear();
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> c = services.computeIfAbsent(name, n -> {
				try {
					return Robolectric.buildService(Class.forName(n).asSubclass(Service.class)).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			});
			c.withIntent(intent).startCommand(0, ++startId);
		}
	}
}
