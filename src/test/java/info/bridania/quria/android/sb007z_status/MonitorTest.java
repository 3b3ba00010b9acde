/*
 * Starts each model's router with chosen fields, launches the main screen through RouterCase and
 * compares the drawn image names with what the router's page reports for those fields. Other tests
 * call httpaccess directly, or launch with Host.launch, which waits for nothing. They check the
 * error toasts and that polling stops.
 */
package info.bridania.quria.android.sb007z_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import host.Host;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.StandInRouter;

/** The main screen's monitor: each model drawn from its stand-in, and the error paths. */
public class MonitorTest extends RouterCase {
	@Test
	public void drawsA007zState() throws Exception {
		// signalbar '2' draws sig2, battery_value '3' batt3 and wifi_access_count '4' wifi4. The
		// fixed network_type HSPA draws umts, and manual_dial draws manual.
		launch(router(StandInRouter.M007Z, r -> { r.signal = 2; r.battery = 3; r.clients = 4; }));
		assertEquals("umts", image(R.id.img_nettype));
		assertEquals("sig2", image(R.id.img_sig));
		assertEquals("wifi4", image(R.id.img_wifi));
		assertEquals("batt3", image(R.id.img_batt));
		assertEquals("data_main", image(R.id.img_net));
		assertEquals("connected", image(R.id.img_conn));
		assertEquals("manual", image(R.id.img_mode));
		assertFalse("the mode in use", enabled(R.id.net_main));
		assertTrue(enabled(R.id.net_sub) && enabled(R.id.discon) && !enabled(R.id.con_man));
	}

	@Test
	public void drawsTheChargingBatteryOfA007z() throws Exception {
		// battery_charging '1' selects the charging images: batt_c2.
		launch(router(StandInRouter.M007Z, r -> { r.battery = 2; r.charging = true; }));
		assertEquals("batt_c2", image(R.id.img_batt));
	}

	@Test
	public void drawsATetherServer() throws Exception {
		// The page on port 58888 reports Signal=2 for signal 1, drawn as sig1, and NetworkName
		// UMTS for "sub". The screen also shows the read-only toast.
		launch(router(StandInRouter.TETHER, r -> { r.signal = 1; r.mode = "sub"; }));
		assertEquals("tethering", image(R.id.img_net));
		assertEquals("sig1", image(R.id.img_sig));
		assertEquals("umts", image(R.id.img_nettype));
		assertTrue(Host.toasts().contains(Host.app().getString(R.string.model_readonly)));
	}

	@Test
	public void drawsABf01bBatteryFromItsPercentage() throws Exception {
		// battery 3 is sent as "70%" (3*20+10) and draws batt3; signal 2 is sent as rssi_medium
		// and draws sig2.
		launch(router(StandInRouter.BF01B, r -> { r.battery = 3; r.signal = 2; }));
		assertEquals("bf01b", image(R.id.img_net));
		assertEquals("batt3", image(R.id.img_batt));
		assertEquals("sig2", image(R.id.img_sig));
	}

	@Test
	public void drawsAnL09cWithoutBattery() throws Exception {
		// status.json carries no battery, and img_batt shows space2.
		launch(router(StandInRouter.L09C, r -> r.signal = 0));
		assertEquals("l09c", image(R.id.img_net));
		assertEquals("sig0", image(R.id.img_sig));
		assertEquals("lte", image(R.id.img_nettype));
		assertEquals("space2", image(R.id.img_batt));
	}

	@Test
	public void drawsAD25hwSignal() throws Exception {
		// signal 3 is sent as ievdoState 5 and draws sig3.
		launch(router(StandInRouter.D25HW, r -> r.signal = 3));
		assertEquals("d25hw", image(R.id.img_net));
		assertEquals("sig3", image(R.id.img_sig));
	}

	@Test
	public void drawsAGp01() throws Exception {
		// SignalStrength 2 draws sig1. BatteryStatus 1 with BatteryLevel 1 draws batt_c1.
		// ConnectionStatus 1 draws connected.
		launch(router(StandInRouter.GP01, r -> { r.signal = 1; r.charging = true; r.battery = 1; }));
		assertEquals("gp01", image(R.id.img_net));
		assertEquals("sig1", image(R.id.img_sig));
		assertEquals("batt_c1", image(R.id.img_batt));
		assertEquals("connected", image(R.id.img_conn));
	}

	@Test
	public void drawsAGp02SignalStrength() throws Exception {
		// SignalStrength (2+1)*20 = 60 draws sig2; "main" is sent as CurrentNetworkType 9 and
		// draws umts.
		launch(router(StandInRouter.GP02, r -> r.signal = 2));
		assertEquals("gp02", image(R.id.img_net));
		assertEquals("sig2", image(R.id.img_sig));
		assertEquals("umts", image(R.id.img_nettype));
	}

	@Test
	public void drawsAData06() throws Exception {
		launch(router(StandInRouter.DATA06, r -> r.connected = false));
		assertEquals("data06", image(R.id.img_net));
		assertEquals("disconnected", image(R.id.img_conn));
	}

	@Test
	public void drawsA101siIn3gMode() throws Exception {
		// act[3] checked means "sub". net_sub is labeled "3G" and disabled as the mode in use.
		launch(router(StandInRouter.SB101SI, r -> r.mode = "sub"));
		assertEquals("sb101si", image(R.id.img_net));
		assertEquals("umts", image(R.id.img_nettype));
		assertEquals("net_3g label", "3G", ((Button) main.get().findViewById(R.id.net_sub)).getText());
		assertFalse(enabled(R.id.net_sub));
	}

	@Test
	public void drawsAGl01pIn4gMode() throws Exception {
		// "main" is sent as CurrentNetworkType 19 and draws lte; BatteryLevel 0 draws batt0.
		launch(router(StandInRouter.GL01P, r -> r.battery = 0));
		assertEquals("gl01p", image(R.id.img_net));
		assertEquals("lte", image(R.id.img_nettype));
		assertEquals("batt0", image(R.id.img_batt));
		assertFalse(enabled(R.id.net_main));
	}

	@Test
	public void drawsAGl02p() throws Exception {
		// Any mode but "sub" is sent as CurrentNetworkType 8 and draws lte; syscfg reports Auto,
		// and net_auto ends disabled.
		launch(router(StandInRouter.GL02P, r -> r.mode = "auto"));
		assertEquals("gl02p", image(R.id.img_net));
		assertEquals("lte", image(R.id.img_nettype));
		assertFalse(enabled(R.id.net_auto));
	}

	@Test
	public void httpaccessDoubtsOnlyA007zBatteryDropToEmpty() throws Exception {
		// No screen is involved. The first two reads see battery 4 and return true; once the level
		// falls to 0, get_info_ returns false.
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		httpaccess http = new httpaccess(r.address);
		http.router_select(getinfo.Model_007z);
		assertTrue(http.get_info_());
		assertTrue("a steady level", http.get_info_());
		r.battery = 0;
		assertFalse("a drop to 0", http.get_info_());
	}

	@Test
	public void aRouterThatNeverAnswersAPostTimesOut() throws Exception {
		// The socket accepts but never reads or answers, so the post can end only by a socket
		// timeout, whose name the reply must carry. The 20 s bound on get fails the test rather
		// than letting it hang.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String reply = CompletableFuture.supplyAsync(() -> new httpaccess().posthtml_withReferer(
					"127.0.0.1", silent.getLocalPort(), "/api/status.cgi", "operation_type=get&pname=")).get(20, TimeUnit.SECONDS);
			assertTrue(reply, reply.contains("SocketTimeoutException"));
		}
	}

	@Test
	public void findsTheRouterThroughGetpropWithNoSavedAddress() throws Exception {
		router(StandInRouter.M007Z, r -> { });
		launch();
		assertEquals("data_main", image(R.id.img_net));
	}

	@Test
	public void refusesWhatItCannotMonitor() throws Exception {
		// No saved address and no Wi-Fi: no gateway.
		Host.wifi(false);
		main = Host.launch();
		// Host.launch is used because no first drawing will come. Toasts pile up across both
		// launches, so the second error is toast 1.
		assertEquals(Host.app().getString(R.string.cannot_get_gateway), Host.toasts().get(0));
		main.pause().stop().destroy();

		Host.wifi(true);
		// The Aterm router answers only "/"; the screen shows the model error and img_net stays
		// please_wait.
		StandInRouter aterm = router(StandInRouter.ATERM, r -> { });
		Host.settings("", "", aterm.address);
		main = Host.launch();
		assertEquals(Host.app().getString(R.string.model_error), Host.toasts().get(1));
		assertEquals("please_wait", image(R.id.img_net));
	}

	@Test
	public void aRefused007zLoginStartsNoPoller() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> s.password = "secret");
		Host.settings("", "", r.address);
		main = Host.launch();
		assertEquals(Host.app().getString(R.string.cannot_login), Host.toasts().get(0));
		// The count is taken after the refused login; five more seconds must add no request.
		int asked = r.requests.get();
		Host.run(5000, () -> false);
		assertEquals("requests after the login", asked, r.requests.get());
		assertEquals("please_wait", image(R.id.img_net));
	}

	@Test
	public void aWrong101siPasswordIsRefused() throws Exception {
		StandInRouter r = router(StandInRouter.SB101SI, s -> s.password = "secret");
		Host.settings("", "", r.address);
		main = Host.launch();
		assertEquals(Host.app().getString(R.string.cannot_login_101si), Host.toasts().get(0));
	}

	@Test
	public void pauseStopsThePollerAndResumeStartsANewOne() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		main.pause();
		// The 1 s wait lets requests already under way finish before the count is taken.
		Host.run(1000, () -> false);
		int asked = r.requests.get();
		Host.run(4000, () -> false);
		assertEquals("requests while paused", asked, r.requests.get());
		// After the resume, only a new poll can draw the changed signal.
		r.signal = 0;
		main.resume();
		await("a new poll drawn", () -> image(R.id.img_sig).equals("sig0"));
	}
}
