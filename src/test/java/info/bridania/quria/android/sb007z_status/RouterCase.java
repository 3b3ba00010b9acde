package info.bridania.quria.android.sb007z_status;

import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInRouter;

/** Runs the app in its host, Robolectric, on Wi-Fi beside stand-in routers on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class RouterCase {
	protected final List<StandInRouter> routers = new ArrayList<>();
	protected ActivityController<Sb007z_statusActivity> main;

	@Before
	public void wifiOn() {
		Host.wifi(true);
	}

	@After
	public void shutDown() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		routers.forEach(StandInRouter::stop);
	}

	/** A stand-in of this model on 127.0.0.1, its starting state set by setup. */
	protected StandInRouter router(int model, Consumer<StandInRouter> setup) throws Exception {
		return router(model, "127.0.0.1", setup);
	}

	protected StandInRouter router(int model, String address, Consumer<StandInRouter> setup) throws Exception {
		StandInRouter r = new StandInRouter(model, address);
		setup.accept(r);
		routers.add(r.start());
		return r;
	}

	/** Saves the router's address, then launches the main screen. */
	protected Sb007z_statusActivity launch(StandInRouter r) {
		Host.settings("", "", r.address);
		return launch();
	}

	/** Launches the main screen and waits for its first drawing. */
	protected Sb007z_statusActivity launch() {
		main = Host.launch();
		await("first drawing", () -> !image(R.id.img_net).equals("please_wait"));
		return main.get();
	}

	protected String image(int id) {
		return Host.image(main.get(), id);
	}

	protected boolean enabled(int id) {
		return main.get().findViewById(id).isEnabled();
	}

	protected void click(int id) {
		main.get().findViewById(id).performClick();
	}

	protected static void await(String what, BooleanSupplier done) {
		assertTrue("timed out waiting for " + what, Host.run(20000, done));
	}
}
