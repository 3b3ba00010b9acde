/*
 * Android service behind the connect widget: each start rebuilds the widget view, handles the
 * requested action, then pushes the view to every instance of the widget. A tap asks the router to
 * flip its connection state. Any status text is cleared later when an alarm restarts the service
 * with the clear action. The static `_rv` exists only during `onStart`, so the text helpers must
 * run inside it.
 */
package info.bridania.quria.android.sb007z_status;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

public class cnctwidget_service extends Service {
	/**
	 * Created at the start of `onStart` and nulled after the update, so `changeWidgetText` throws
	 * if called outside that window.
	 */
	private static RemoteViews _rv;
	/**
	 * Filled in by `switchRouter` just before `switch_007z` reads it, along with `_model`.
	 */
	private static String _gateway;
	private static int _model;
	
	private static final String IntentBase = "info.bridania.quria.android.sb007z_status.cnct_widget.intent.";
	private static final String ClearIntent = IntentBase + "clear";
	private static final String ClickIntent = IntentBase + "click";
	
	// メッセージ消去までの秒数
	private static final int ShowMessage = 5;
	
    private boolean switch_007z(String cmd)
    {
		// SB007Z用クラスのインスタンス生成
    	service_for_007z sv = new service_for_007z(_gateway, _model);
		// Reads the current state first so the call below asks for the opposite one. The widget
		// text names the action taken, not the resulting state.
		sv.getinfo();
		if(sv.get_connected())
		{
			changeWidgetText("007z\nDisconnect");
			sv.connect(false, false);
		}else{
			changeWidgetText("007z\nConnect");
			sv.connect(false, true);
		}
		return(true);
    }
    
    private boolean switchRouter(String cmd)
    {
		// ゲートウェイを取得する。
		_gateway = getinfo.get_gateway(this);
		// ルーターモデルを自動検知する。
		_model = getinfo.autodetect_router_model(_gateway);

		// 007Zのみ
		switch(_model & getinfo.Model_Mask)
		{
		case getinfo.Model_007z:
    		return(switch_007z(cmd));
    	default:
    		break;
		}

		// 未サポートのルーター
		return(false);
    }
    
    @Override
    public IBinder onBind(Intent intent){
        return null;
    }
    
    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);
        // A sticky restart after the system killed the service brings no intent: a plain update.
        if(intent == null) intent = new Intent();

		// Intent発行処理
        Intent send = new Intent();
        send.setAction(ClickIntent);
 
        PendingIntent pending
            = PendingIntent.getService(this, 0, send, 0);
        
        // Viewの取得
        _rv = new RemoteViews(getPackageName(), R.layout.cnct_widget);
        // クリックで送信するPendingIntentの設定
        _rv.setOnClickPendingIntent(R.id.cnctwidget_textView, pending);
        // コンポーネント名の取得
        ComponentName thisWidget = new ComponentName(this, cnct_widget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        
        Log.d("007z", "cnct / onStart()");
        // Clear uses a wait of zero, so it blanks the text without arming another alarm. Any other
        // action only redraws the view with its click handler.
        if(ClearIntent.equals(intent.getAction())) {
        	changeWidgetText("", 0);
        } else if(ClickIntent.equals(intent.getAction())) {
        	changeNetwork(intent.getAction());
        }
        
        // Widgetの更新
        manager.updateAppWidget(thisWidget, _rv);
        _rv = null;
    }
    
 // ルーターの切り替え
    private void changeNetwork(String cmd) {
		// False means the detected model has no handler.
		if(!switchRouter(cmd))
		{
			changeWidgetText("Not\nsupport\nrouter");
			return;
		}
    }
 
    /**
     * Widgetのテキストを更新する。
     */
    private void changeWidgetText(String msg)
    {
    	changeWidgetText(msg, ShowMessage);
    }
    	
    /**
     * Widgetのテキストを更新する。
     */
    private void changeWidgetText(String msg, int wait_sec)
    {
    	// テキストの差し替え
        _rv.setTextViewText(R.id.cnctwidget_textView, msg);

        // もし消す秒数を指定されていたら、消す時間を設定する
        if(wait_sec > 0)
        {
        	// When the alarm fires, the service restarts with this action and takes the clear
        	// branch in `onStart`.
        	setAlarm(wait_sec, ClearIntent);
        }
    }
 
    /**
     * AlarmManagerを使い指定秒数後に指定のIntentを発行するように設定する。
     */
    private void setAlarm(int sec, String action)
    {
        Intent alarmIntent = new Intent();
        alarmIntent.setAction(action);
 
        // The same request code and action match any earlier alarm's `PendingIntent`, so setting
        // this alarm replaces a pending clear instead of adding one.
        PendingIntent operation =
            PendingIntent.getService(this, 0, alarmIntent, 0);
 
        AlarmManager am =
            (AlarmManager)getSystemService(ALARM_SERVICE);
 
        long next = System.currentTimeMillis();
        // With `sec` = 5, the clear fires 5001 ms from now.
        next = next + 1 + (sec * 1000);
 
        am.set(AlarmManager.RTC, next, operation);
    }
    
}
