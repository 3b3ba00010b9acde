package host;

import android.app.Activity;

import info.bridania.quria.android.sb007z_status.R;
import info.bridania.quria.android.sb007z_status.cnct_widget;
import info.bridania.quria.android.sb007z_status.nwsw_widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInRouter;

/**
 * The start: runs the app in Robolectric, its host, against the stand-in router of the model given
 * by -Dmodel (2 by default) on 127.0.0.1, and prints what the main screen and the widgets show.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StandInRouter router = new StandInRouter(Integer.getInteger("model", StandInRouter.M007Z), "127.0.0.1").start();
		try {
			Host.wifi(true);
			Host.settings("", "", router.address);
			ActivityController<? extends Activity> main = Host.launch();
			Host.run(8000, () -> false);
			System.out.println("Main screen, model " + router.model + ":\n" + Host.screen(main.get()) + "toasts: " + Host.toasts());
			main.pause().stop().destroy();

			int nwsw = Host.placeWidget(nwsw_widget.class, R.layout.nwsw_widget);
			int cnct = Host.placeWidget(cnct_widget.class, R.layout.cnct_widget);
			for (int widget : new int[] {nwsw, cnct}) {
				Host.tap(widget);
				do {
					System.out.println("widget " + widget + ": " + Host.widgetText(widget).replace('\n', ' '));
				} while (Host.deliverAlarm());
			}
		} finally {
			router.stop();
		}
	}
}
