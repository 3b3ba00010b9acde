/*
 * Places each widget through Host, taps it and delivers its alarms one at a time, checking the
 * widget's text and the router's fields after each step. Host.deliverAlarm returns false once no
 * alarm is set, which marks the end of a sequence.
 */
package info.bridania.quria.android.sb007z_status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.StandInRouter;

/** The home-screen widgets: placed, tapped, and their alarms delivered when due. */
public class WidgetTest extends RouterCase {
	@Test
	public void networkWidgetSwitchesA007zStepByStep() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		int w = Host.placeWidget(nwsw_widget.class, R.layout.nwsw_widget);
		assertEquals("", Host.widgetText(w));
		// On a 007z the network widget only announces "NW change" on the tap. Each alarm then does
		// one step: disconnect, switch to "sub", connect. The last alarm clears the text and
		// leaves no alarm.
		Host.tap(w);
		assertEquals("007z\nNW change", Host.widgetText(w));
		assertTrue(Host.deliverAlarm());
		assertEquals("007z\nDisConnect", Host.widgetText(w));
		assertFalse(r.connected);
		assertTrue(Host.deliverAlarm());
		assertEquals("007z\n-> SUB", Host.widgetText(w));
		assertEquals("sub", r.mode);
		assertTrue(Host.deliverAlarm());
		assertEquals("007z\nConnect", Host.widgetText(w));
		assertTrue(r.connected);
		assertTrue(Host.deliverAlarm());
		assertEquals("", Host.widgetText(w));
		assertFalse(Host.deliverAlarm());
	}

	@Test
	public void networkWidgetSwitchesAGl02pMode() throws Exception {
		StandInRouter r = router(StandInRouter.GL02P, s -> { });
		int w = Host.placeWidget(nwsw_widget.class, R.layout.nwsw_widget);
		Host.tap(w);
		// The GL02P is still on "main" while "-> 3G" shows; the switch to "sub" happens on the
		// next alarm.
		assertEquals("GL02P\n-> 3G", Host.widgetText(w));
		assertEquals("main", r.mode);
		assertTrue(Host.deliverAlarm());
		assertEquals("sub", r.mode);
	}

	@Test
	public void connectWidgetTogglesA007z() throws Exception {
		StandInRouter r = router(StandInRouter.M007Z, s -> { });
		int w = Host.placeWidget(cnct_widget.class, R.layout.cnct_widget);
		// The connect widget acts on the tap itself, disconnecting and then reconnecting. After
		// the reconnect one alarm is due, and it clears the text.
		Host.tap(w);
		assertEquals("007z\nDisconnect", Host.widgetText(w));
		assertFalse(r.connected);
		Host.tap(w);
		assertEquals("007z\nConnect", Host.widgetText(w));
		assertTrue(r.connected);
		assertTrue(Host.deliverAlarm());
		assertEquals("", Host.widgetText(w));
		assertFalse("the clearing sets no new alarm", Host.deliverAlarm());
	}

	@Test
	public void bothWidgetServicesRedrawOnAStickyRestartWithNoIntent() throws Exception {
		router(StandInRouter.M007Z, s -> { });
		int nwsw = Host.placeWidget(nwsw_widget.class, R.layout.nwsw_widget);
		int cnct = Host.placeWidget(cnct_widget.class, R.layout.cnct_widget);
		// These services are built outside Host and given a null intent, as Android does on a
		// sticky restart; both widgets must end blank.
		Robolectric.buildService(widget_service.class).create().get().onStartCommand(null, 0, 1);
		Robolectric.buildService(cnctwidget_service.class).create().get().onStartCommand(null, 0, 1);
		assertEquals("", Host.widgetText(nwsw));
		assertEquals("", Host.widgetText(cnct));
	}

	@Test
	public void bothWidgetsRefuseAnUnsupportedRouter() throws Exception {
		router(StandInRouter.GP02, s -> { });
		int nwsw = Host.placeWidget(nwsw_widget.class, R.layout.nwsw_widget);
		int cnct = Host.placeWidget(cnct_widget.class, R.layout.cnct_widget);
		// A GP02 is supported by neither widget, and both show the same three-line refusal.
		Host.tap(nwsw);
		Host.tap(cnct);
		assertEquals("Not\nsupport\nrouter", Host.widgetText(nwsw));
		assertEquals("Not\nsupport\nrouter", Host.widgetText(cnct));
	}
}
