/*
 * Drives a home-screen widget that switches a mobile router between two network modes in timed
 * steps. Each start of the service builds a new RemoteViews with a click handler and branches on
 * the intent action. It then pushes the views to every nwsw_widget instance and drops them. A
 * click detects the router model and schedules a step1 alarm for a second later. Depending on the
 * model, later steps log in, change the mode and, for 007z, disconnect and reconnect. Text shown
 * with a positive interval schedules a clear action that blanks it.
 */
package info.bridania.quria.android.sb007z_status;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

public class widget_service extends Service {
	/**
	 * Set at the start of onStart and nulled after the update, so changeWidgetText works only
	 * while onStart is running.
	 */
	private static RemoteViews _rv = null;
	private static String _gateway = null;
	private static int _model = 0;

	/**
	 * onStart compares incoming actions with these strings, and setAlarm schedules them for later.
	 */
	private static final String IntentBase = "info.bridania.quria.android.sb007z_status.nwsw_widget.intent.";
	private static final String ClickIntent = IntentBase + "click";
	private static final String ClearIntent = IntentBase + "clear";
	private static final String Step1Intent = IntentBase + "step1";
	private static final String Step2Intent = IntentBase + "step2";
	private static final String Step3Intent = IntentBase + "step3";
	
	/**
	 * All three values are in seconds and passed to setAlarm; ShowMessage is how long text stays
	 * before ClearIntent blanks it.
	 */
	private static final int StepInterval = 3;
	private static final int SubStepInterval = 1;
	private static final int ShowMessage = 5;
	
	private boolean switchRouter(String intent) {
		// The gateway and model are detected again on each step, because every alarm starts the
		// service afresh.
		_gateway = getinfo.get_gateway(this);
		_model = getinfo.autodetect_router_model(_gateway);
		boolean result = true;
		// Only the low 15 bits pick the router, so flags above them do not change the dispatch; a
		// model not listed here returns false. The listed ones show their own errors.
		switch(_model & getinfo.Model_Mask) {
		case getinfo.Model_007z:
			switch_007z(intent);
			break;
		case getinfo.Model_SB101SI:
			switch_101si(intent);
			break;
		case getinfo.Model_GL01P:
			switch_gl01p(intent);
			break;
		case getinfo.Model_GL02P:
			switch_gl02p(intent);
			break;
		default:
			result = false;
		}
		return result;
	}
	/**
	 * Logs in and out on both click and step1. Example: if getMode returns GL01P_3G, a click shows
	 * "-> LTE" and step1 calls setMode(false, true).
	 */
	private boolean switch_gl01p(String intent) {
		boolean result = false;
		service_for_GP0X gl01p
			= new service_for_GP0X(_gateway, _model);
		// After a failed login no alarm is set, so the sequence stops, and the error is cleared
		// after ShowMessage seconds.
		if(gl01p.login("ID","PW") == false) {
			changeWidgetText("GL01P\nLogin\nError");
		}
		else {
			if(gl01p.getMode() == service_for_GP0X.GL01P_3G) {
				if(ClickIntent.equals(intent)) {
					changeWidgetText("GL01P\n-> LTE");
				}
				else if(Step1Intent.equals(intent)) {
					gl01p.setMode(false, true);
				}
			}
			else {
				if(ClickIntent.equals(intent)) {
					changeWidgetText("GL01P\n-> 3G");
				}
				else if(Step1Intent.equals(intent)) {
					gl01p.setMode(false, false);
				}
			}
			gl01p.logout();
			if(ClickIntent.equals(intent)) {
				setAlarm(SubStepInterval, Step1Intent);
			}
			result = true;
		}
		return result;
	}
	/**
	 * Same flow as switch_gl01p, but it tests for GL02P_3G.
	 */
	private boolean switch_gl02p(String intent) {
		boolean result = false;
		service_for_GP0X gl02p
			= new service_for_GP0X(_gateway, _model);
		if(gl02p.login("ID","PW") == false) {
			changeWidgetText("GL01P\nLogin\nError");
		}
		else {
			if(gl02p.getMode() == service_for_GP0X.GL02P_3G) {
				if(ClickIntent.equals(intent)) {
					changeWidgetText("GL02P\n-> LTE");
				}
				else if(Step1Intent.equals(intent)) {
					gl02p.setMode(false, true);
				}
			}
			else {
				if(ClickIntent.equals(intent)) {
					changeWidgetText("GL02P\n-> 3G");
				}
				else if(Step1Intent.equals(intent)) {
					gl02p.setMode(false, false);
				}
			}
			gl02p.logout();
			if(ClickIntent.equals(intent)) {
				setAlarm(SubStepInterval, Step1Intent);
			}
			result = true;
		}
		return result;
	}
	/**
	 * Reads the mode through getinfo, and get_netmode "3G" leads to network(false, true). If
	 * status cannot be read, no step1 alarm is set.
	 */
	private boolean switch_101si(String intent) {
		boolean result = false;
		service_for_007z si101 = new service_for_007z(_gateway, _model);
		if(si101.login(null, "admin", "shaolin") == false) {
			changeWidgetText("101SI\nLogin\nError");
		}
		else {
			if(si101.getinfo() == false) {
				changeWidgetText("101SI\nCan't get\nstatus");
			}
			else {
				if(si101.get_netmode().equals("3G")) {
					if(ClickIntent.equals(intent)) {
						changeWidgetText("101SI\n-> LTE");
					}
					else if(Step1Intent.equals(intent)) {
						si101.network(false, true);
					}
				}
				else {
					if(ClickIntent.equals(intent)) {
						changeWidgetText("101SI\n-> 3G");
					}
					else if(Step1Intent.equals(intent)) {
						si101.network(false, false);
					}
				}
				if(ClickIntent.equals(intent)) {
					setAlarm(SubStepInterval, Step1Intent);
				}
				result = true;
			}
		}
		return result;
	}
	/**
	 * Each action runs one stage and schedules the next: click, step1 disconnect, step2 mode
	 * change, step3 reconnect. A failed stage sets no further alarm.
	 */
	private boolean switch_007z(String intent) {
		boolean result = true;
		service_for_007z sv007z
			= new service_for_007z(_gateway, _model);
		/* click -> x1 */
		if(ClickIntent.equals(intent)) {
			// An interval of 0 schedules no clear, so the text stays until the next stage
			// overwrites it.
			changeWidgetText("007z\nNW change", 0);
			setAlarm(SubStepInterval, Step1Intent);
		}
		/* x1 -> x2 */
		else if(Step1Intent.equals(intent)) {
			/* logon */
			if(sv007z.login(null, null, null)
			&& sv007z.getinfo()) {
				changeWidgetText("007z\nDisConnect", 0);
				sv007z.connect(false, false);
				setAlarm(SubStepInterval, Step2Intent);
			}
			else {
				changeWidgetText("007z\nError\noccurred");
				result = false;
			}
		}
		/* x2 -> main */
		else if(Step2Intent.equals(intent)) {
			if(!sv007z.getinfo()) {
				changeWidgetText("007z\nError\noccurred");
				result = false;
			}
			else {
				/* check nowmode*/
				if(sv007z.get_netmode().equals("manualEM")) {
					changeWidgetText("007z\n-> MAIN", 0);
					sv007z.network(false, true);
				}
				else {
					changeWidgetText("007z\n-> SUB", 0);
					sv007z.network(false, false);
				}
				// Gives the router StepInterval seconds after the mode change before step3
				// reconnects.
				setAlarm(StepInterval, Step3Intent);
			}
		}
		/* reconnect */
		else if(Step3Intent.equals(intent)) {
				changeWidgetText("007z\nConnect");
				sv007z.connect(false, true);
		}
		return result;
	}
	/**
	 * Only an unknown model gives false here; login and status failures keep their own text.
	 */
	private void changeNetwork(String intent) {
		if(switchRouter(intent) == false) {
			changeWidgetText("Not\nsupport\nrouter");
		}
	}
	private void changeWidgetText(String msg) {
		changeWidgetText(msg, ShowMessage);
	}
	private void changeWidgetText(String msg, int clearInterval) {
		_rv.setTextViewText(R.id.widget_textView, msg);
		// A zero or negative interval leaves the text in place with no clear alarm.
		if(clearInterval > 0) {
			setAlarm(clearInterval, ClearIntent);
		}
	}
	private void setAlarm(int seconds, String intentAction) {
		Intent intent = new Intent();
		intent.setAction(intentAction);
		// The PendingIntent for a given action matches an earlier one. So am.set replaces a
		// pending alarm of the same action rather than adding a second one.
		PendingIntent pending = PendingIntent.getService(this, 0,
				intent, 0);

		AlarmManager am = (AlarmManager)getSystemService(
				Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		// RTC uses wall-clock time and does not wake the device. Example: seconds=3 fires at now +
		// 3001 ms.
		am.set(AlarmManager.RTC, now + 1L + seconds * 1000, pending);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A sticky restart after the system killed the service brings no intent: a plain update.
		if(intent == null) intent = new Intent();
		// ウィジェットをクリックした時に呼ばれるPendingIntent
		Intent click = new Intent();
		// Tapping the text sends ClickIntent, which begins a switch.
		click.setAction(ClickIntent);
		PendingIntent pending = PendingIntent.getService(this, 0,
				click, 0);

		// RemoteViewsオブジェクトを生成
		_rv = new RemoteViews(
			getPackageName(), R.layout.nwsw_widget);
		_rv.setOnClickPendingIntent( R.id.widget_textView, pending );

		ComponentName widget = new ComponentName( this, nwsw_widget.class );
		AppWidgetManager manager = AppWidgetManager.getInstance( this );

		/*
		 * get intent action
		 */
		if(ClearIntent.equals(intent.getAction())) {
			// Blanks the text and passes 0, so no further clear is scheduled.
			changeWidgetText("", 0);
		}
		else if(ClickIntent.equals(intent.getAction())) {
			changeNetwork(intent.getAction());
		}
		/* step 1 */
		else if(Step1Intent.equals(intent.getAction())) {
			changeNetwork(intent.getAction());
		}
		/* step 2 */
		else if(Step2Intent.equals(intent.getAction())) {
			changeNetwork(intent.getAction());
		}
		/* step 3 */
		else if(Step3Intent.equals(intent.getAction())) {
			changeNetwork(intent.getAction());
		}
		

		// TextViewをウィジェットに反映させる
		int[] ids = manager.getAppWidgetIds( widget );
		for( int i : ids ) {
			manager.updateAppWidget( i, _rv );
		}
		_rv = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started by intents, never bound.
		return null;
	}

}
