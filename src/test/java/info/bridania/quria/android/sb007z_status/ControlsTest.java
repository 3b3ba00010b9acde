/*
 * Drives the main screen's buttons and menu on routers started through RouterCase, then checks
 * both sides: the router's own fields (mode, connected, autoDial) and what the screen draws. Most
 * checks go through await, which lets up to 20 s pass for the app's threads and the main looper.
 * Some models' changes are read right after the click with no wait. withTheUiThreadHeld only
 * sleeps, so nothing posted to the main looper runs while it waits.
 */
package info.bridania.quria.android.sb007z_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import host.Host;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInRouter;

/** The main screen's controls and menu, used as a person does. */
public class ControlsTest extends RouterCase {
	/** Clicks a network button on a 007z and waits until the link is back on the new network. */
	private void switch007z(StandInRouter r, int button, String mode, String drawn) {
		// The wait needs the router's mode and link and the drawing to agree. On a 007z the drawn
		// image follows network_provider, which reads 'DATA SUB' only for "sub", so switching to
		// "auto" still draws data_main.
		click(button);
		await(mode + " drawn connected", () -> r.mode.equals(mode) && r.connected
				&& image(R.id.img_net).equals(drawn) && image(R.id.img_conn).equals("connected"));
		await("only " + mode + " disabled", () -> !enabled(button));
	}

	@Test
	public void switchesTheNetworkOfA007zAndReconnects() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		switch007z(r, R.id.net_sub, "sub", "data_sub");
		switch007z(r, R.id.net_main, "main", "data_main");
		switch007z(r, R.id.net_auto, "auto", "data_main");
		assertTrue(enabled(R.id.net_main) && enabled(R.id.net_sub));
	}

	/** Waits for done while the UI thread does nothing else. */
	private static boolean withTheUiThreadHeld(BooleanSupplier done) throws InterruptedException {
		// Up to 100 sleeps of 100 ms, about 10 s, without idling the main looper, so done can only
		// turn true through other threads; the router's volatile fields make their writes visible
		// here.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return done.getAsBoolean();
	}

	@Test
	public void theControlsReachA007zOffTheUiThread() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		click(R.id.net_sub);
		// On a 007z router this can only hold after a NET_CONNECT whose action is not "connect"
		// and an IMSI_MODE_SETTING with manualEM, both arriving while the UI thread sleeps.
		assertTrue("disconnected and switched", withTheUiThreadHeld(() -> !r.connected && r.mode.equals("sub")));
		click(R.id.con_man);
		assertTrue("connected", withTheUiThreadHeld(() -> r.connected));
	}

	@Test
	public void switchesTheModeOfA101si() throws Exception {
		// The 101SI starts on "sub". On the router, act=2 gives "main", and only with the session
		// cookie from login_proc.cgi.
		StandInRouter r = router(StandInRouter.SB101SI, s -> s.mode = "sub");
		launch(r);
		click(R.id.net_main);
		assertEquals("main", r.mode);
		await("4G drawn", () -> image(R.id.img_nettype).equals("lte") && !enabled(R.id.net_main));
		click(R.id.net_auto);
		await("4G/3G drawn", () -> image(R.id.img_nettype).equals("auto_3g4g"));
	}

	@Test
	public void switchesTheModeOfAGl01pThroughItsOwnLogin() throws Exception {
		// The GL01P router takes a NetworkMode POST only after /api/user/login matched the user
		// and the Base64 of the password, admin/admin by default; an empty toast list means that
		// login went through.
		StandInRouter r = router(StandInRouter.GL01P, s -> { });
		launch(r);
		click(R.id.net_sub);
		assertEquals("sub", r.mode);
		await("3G drawn", () -> image(R.id.img_nettype).equals("umts") && !enabled(R.id.net_sub));
		assertTrue(Host.toasts().isEmpty());
	}

	@Test
	public void aRefusedGl01pLoginLeavesTheMode() throws Exception {
		// With "secret" as the password the login fails, so the mode POST is refused with code
		// 125002 and the mode stays "main".
		StandInRouter r = router(StandInRouter.GL01P, s -> s.password = "secret");
		launch(r);
		click(R.id.net_sub);
		assertEquals("main", r.mode);
		assertEquals(Host.app().getString(R.string.cannot_login_101si), Host.toasts().get(0));
	}

	@Test
	public void switchesTheModeOfAGl02pAndAsksForARestart() throws Exception {
		StandInRouter r = router(StandInRouter.GL02P, s -> s.mode = "sub");
		launch(r);
		click(R.id.net_main);
		assertEquals("main", r.mode);
		assertEquals(Host.app().getString(R.string.gl02p_restart), Host.toasts().get(0));
	}

	@Test
	public void setsAutoDialOnA007z() throws Exception {
		// On the router, NET_CONNECT with dial_mode auto_dial sets autoDial; net_connect.asp then
		// reports auto_dial, drawn as img_mode "auto".
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		click(R.id.con_auto);
		await("auto mode drawn", () -> image(R.id.img_mode).equals("auto") && !enabled(R.id.con_auto));
		assertTrue(r.autoDial);
	}

	/** discon, then con_man: the link, img_conn and the buttons follow. */
	private void disconnectAndConnect(StandInRouter r) {
		click(R.id.discon);
		await("disconnected", () -> !r.connected && image(R.id.img_conn).equals("disconnected") && enabled(R.id.con_man));
		assertFalse(enabled(R.id.discon));
		click(R.id.con_man);
		await("connected", () -> r.connected && image(R.id.img_conn).equals("connected") && enabled(R.id.discon));
		assertFalse(enabled(R.id.con_man));
	}

	@Test
	public void disconnectsAndConnectsA007z() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		disconnectAndConnect(r);
	}

	@Test
	public void disconnectsAndConnectsAGp02() throws Exception {
		// On a GP02 the same steps go through /api/dialup/dial, where <Action>1</Action> connects
		// and any other body disconnects.
		StandInRouter r = router(StandInRouter.GP02, s -> { });
		launch(r);
		disconnectAndConnect(r);
	}

	@Test
	public void hostAddressMenuSavesWhatTheNextStartUses() throws Exception {
		StandInRouter first = router(StandInRouter.M007Z, s -> { });
		StandInRouter second = router(StandInRouter.GP02, "127.0.0.2", s -> { });
		Host.settings("user", "pass", first.address);
		main = Host.launch();
		shadowOf(main.get()).clickMenuItem(1);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		EditText id = dialog.findViewById(R.id.editUserID);
		EditText pw = dialog.findViewById(R.id.editPassword);
		EditText addr = dialog.findViewById(R.id.editRouterAddr);
		assertEquals("user pass 127.0.0.1", id.getText() + " " + pw.getText() + " " + addr.getText());
		addr.setText(second.address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Host.app().getString(R.string.restart), Host.toasts().get(0));
		main.pause().stop().destroy();

		launch();
		assertEquals("gp02", image(R.id.img_net));
	}

	@Test
	public void routerConfigMenuOpensTheRouterPage() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		launch(r);
		shadowOf(main.get()).clickMenuItem(2);
		Intent browse = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://127.0.0.1/", browse.getDataString());
	}
}
