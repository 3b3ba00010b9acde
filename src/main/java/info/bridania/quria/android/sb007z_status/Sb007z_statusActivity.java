/*
 * Shows a mobile router's status as icons and lets the user switch its network mode and connect or
 * disconnect its link. onCreate reads the saved login and address, detects the router model and
 * logs in through service_for_007z. A background http_thread_class then calls getinfo every few
 * seconds, while a Handler runnable on the UI thread calls updateMonitor each second, which
 * redraws only when the fetch count has changed. Button handlers send commands and set the shared
 * flags noservice, connecting, connected and buttonDisable, and updateMonitor clears them once the
 * router reports the expected state. Lifecycle callbacks stop the poller through toExit, and
 * onResume restarts it.
 */
package info.bridania.quria.android.sb007z_status;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class Sb007z_statusActivity extends Activity {
	
	/**
	 * Milliseconds per sleep slice: the poller sleeps in 25 ms slices, and sleep(int) sleeps in 50
	 * ms slices, twice this value.
	 */
	private final int SleepSliceTime=25;
	/**
	 * Delay in milliseconds between redraw passes of the runnable.
	 */
	private final int UpdateInterval=1000;
	/**
	 * Pause in milliseconds between router fetches in http_thread_class; onResume also waits
	 * 3000+1000 = 4000 ms before the first redraw.
	 */
	private final int HttpInterval=3000;
	/**
	 * Shared stop flag, set by onPause, onStop, onDestroy and by the poller after a failed fetch;
	 * once it is true the runnable stops rescheduling itself and the poller leaves its loop.
	 */
	private boolean toExit=false;

	private Handler handler=new Handler();
	private Runnable runnable=null;
	/**
	 * Router session; it stays null when no gateway is found, the model is unsupported or login
	 * fails, and updateMonitor returns early in that case.
	 */
	private service_for_007z gw=null;
	/**
	 * -1 means no mode change is pending.
	 */
	private int noservice=-1;
	/**
	 * Pending manual link action: 1 while connecting, 2 while disconnecting, -1 when none; while
	 * it is 1 or 2, updateMonitor draws a progress image instead of the network image.
	 */
	private int connecting=-1;
	/**
	 * Link state to restore after a mode change on models other than SB101SI, GL01P and GL02P: 1
	 * auto connect, 2 manual connect, 3 disconnect, 0 nothing pending. updateMonitor replays it as
	 * gw.connect with (true,true), (false,true) or (false,false), then resets it to 0.
	 */
	private int connected=0;
	/**
	 * While true, updateMonitor keeps the mode buttons disabled, and also the connect buttons it
	 * manages.
	 */
	private boolean buttonDisable=false;
	private Thread http_thread=null;
	/**
	 * Detected model code; some places compare it whole and others through getinfo.Model_Mask, so
	 * both forms matter when adding a model.
	 */
	private int _model=-1;
	/**
	 * Raised by the poller after a failed fetch; updateMonitor shows a toast for SB101SI, GL01P
	 * and GL02P, then clears it.
	 */
	private boolean loginerror=false;
	/**
	 * Info count seen at the last redraw; updateMonitor skips drawing while gw.getInfoCount()
	 * still equals it.
	 */
	private int _infoCount=0;
	
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private String id;
	private String pw;
	private String ip;
	private String gateway;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All status images start blank except the network image, which shows a wait image until
        // the first fetch is drawn.
        setContentView(R.layout.main);
        
        ((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.space2);
        ((ImageView)findViewById(R.id.img_sig)).setImageResource(R.drawable.space2);
        ((ImageView)findViewById(R.id.img_wifi)).setImageResource(R.drawable.space2);
        ((ImageView)findViewById(R.id.img_batt)).setImageResource(R.drawable.space2);
        ((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.please_wait);
        ((ImageView)findViewById(R.id.img_conn)).setImageResource(R.drawable.space2);
        
        // The controls stay disabled until updateMonitor enables the ones that the reported mode
        // and link allow.
        findViewById(R.id.net_auto).setEnabled(false);
        findViewById(R.id.net_main).setEnabled(false);
        findViewById(R.id.net_sub).setEnabled(false);
        findViewById(R.id.con_auto).setEnabled(false);
        findViewById(R.id.con_man ).setEnabled(false);
        findViewById(R.id.discon  ).setEnabled(false);
        
        
        // The saved login id, password and router address live in a private preference file named
        // after the app.
        pref=this.getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        editor=pref.edit();

    	id=pref.getString(getString(R.string.id_key),"");
    	pw=pref.getString(getString(R.string.password_key),"");
    	// The address defaults to the default_addr string; when the stored value is empty, the
    	// gateway comes from getinfo.get_gateway instead.
    	ip=pref.getString(getString(R.string.addr_key), getString(R.string.default_addr));
    	
    	if (ip.length()>0){
    		 gateway=ip;
    	}else{
	   		 gateway=getinfo.get_gateway(this);
    	}
   		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
   		 Display disp = wm.getDefaultDisplay();
   		 // On displays 480 pixels wide or less, the two mode buttons get shorter labels.
   		 if (disp.getWidth()<=480){
   			 ((Button)findViewById(R.id.net_main)).setText(R.string.net_mains);
   			 ((Button)findViewById(R.id.net_sub )).setText(R.string.net_subs);
   		 }
        
   		 if (gateway!=null){
   	   			// The detected model decides whether a session is made and which button labels
   	   			// apply.
   	   			_model=getinfo.autodetect_router_model(gateway);
   	   			
   	   			if (_model==getinfo.Model_007z){
   	   				gw=new service_for_007z(gateway,_model);
   	   			}else if (isGP0XSupport(_model)==true){
   	   				gw=new service_for_007z(gateway,_model);
   	   				// GL01P and GL02P, like SB101SI below, relabel the main and sub buttons as 4G
   	   				// and 3G.
   	   				if (((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)){
   	   					((Button)findViewById(R.id.net_main)).setText(R.string.net_4g);
   	   					((Button)findViewById(R.id.net_sub )).setText(R.string.net_3g);
   	   				}
   	   			}else if ((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI){
   	   				gw=new service_for_007z(gateway,_model);
   	   				((Button)findViewById(R.id.net_main)).setText(R.string.net_4g);
   					((Button)findViewById(R.id.net_sub )).setText(R.string.net_3g);
   	   			}else{
   	   				// A model not fully marked with the Model_Unsupport bits still gets a session,
   	   				// with a read-only toast; a fully marked model gets none.
   	   				if ((_model&getinfo.Model_Unsupport)!=getinfo.Model_Unsupport){
   	   					gw=new service_for_007z(gateway,_model);
   	   					Toast.makeText(this, getString(R.string.model_readonly), Toast.LENGTH_SHORT).show();
   	   				}else{
   	   					Toast.makeText(this, getString(R.string.model_error), Toast.LENGTH_SHORT).show();
   	   				}
   	   			}
    	}else{
    		Toast.makeText(this, getString(R.string.cannot_get_gateway), Toast.LENGTH_SHORT).show();
   			gw=null;
   		}
        
        if (gw!=null){
        	// A failed login drops the session, so the poller only ever gets a null session and
        	// updateMonitor returns early. SB101SI, GL01P and GL02P get a separate message.
        	if (gw.login(this,id,pw)==false){
            	if ((((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI))||((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
            		Toast.makeText(this, getString(R.string.cannot_login_101si), Toast.LENGTH_SHORT).show();
            	}else{
            		Toast.makeText(this, getString(R.string.cannot_login), Toast.LENGTH_SHORT).show();
            	}
            	gw=null;
            }
        }
        
        if (gw!=null){
     	   // The poller is only created here; onResume starts it.
     	   http_thread=new http_thread_class(gw);
        }    	        
        
        // Runs on the UI thread through the handler. Each pass queues updateMonitor and
        // reschedules itself UpdateInterval later unless toExit is set, so setting the flag ends
        // the loop after one last queued redraw.
        runnable = new Runnable() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateMonitor();
				}});
				if (toExit==false){
					handler.postDelayed(this,UpdateInterval);
				}
			}
        };
        
        // Auto mode button. The main and sub handlers below follow the same steps, with network
        // and setMode arguments (true,true), (false,true) and (false,false) for auto, main and
        // sub.
        findViewById(R.id.net_auto).setOnClickListener(
        	new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					findViewById(R.id.net_auto).setEnabled(false);
			        findViewById(R.id.net_main).setEnabled(false);
			        findViewById(R.id.net_sub).setEnabled(false);
			        findViewById(R.id.con_auto).setEnabled(false);
			        findViewById(R.id.con_man ).setEnabled(false);
			        findViewById(R.id.discon  ).setEnabled(false);
					// noservice names the report that is not the new network: while it is 2, a DATA
					// SUB report is drawn as "no service" (1 does the same for DATA MAIN), so auto
					// and main wait for DATA MAIN and sub for DATA SUB; the flag is cleared only on
					// a later pass that reaches a drawing branch without the match.
					noservice=2;
					buttonDisable=true;
					// Blocks the UI thread for about 250 ms before the command is sent.
					sleep(250);
					if ((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI){
						// SB101SI gets the mode change directly on the UI thread and releases the
						// buttons at once.
						gw.network(true, true);
						connecting=-1;
						buttonDisable=false;
					}else if (((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
						// GL01P and GL02P use a fresh GP0X session with the saved id and password.
						// GL02P shows a restart notice after a successful change, and the buttons
						// are released whether or not the change succeeded.
						service_for_GP0X gp=new service_for_GP0X(gateway,_model);
						if (gp.login(id, pw)==true){
							connecting=-1;
							buttonDisable=false;
							if (gp.setMode(true, true)){
								gp.logout();
								if ((_model&getinfo.Model_Mask)==getinfo.Model_GL02P){
									Toast.makeText(Sb007z_statusActivity.this, getString(R.string.gl02p_restart), Toast.LENGTH_SHORT).show();
								}
							}else{
								gp.logout();
							}
							connecting=-1;
							buttonDisable=false;
						}else{
							connecting=-1;
							buttonDisable=false;
							Toast.makeText(Sb007z_statusActivity.this, getString(R.string.cannot_login_101si), Toast.LENGTH_SHORT).show();
						}
					}else{
						// For other models, the current link state is saved in connected so
						// updateMonitor can restore it once the new data report arrives. For
						// example, a manual mode with a live link gives 2, which is later replayed
						// as gw.connect(false, true).
						if (gw.get_conmode().equals("A")){
							connected=1;
						}else{
							connected=(gw.get_connected()==true)?2:3;
						}
						new Thread(){
							public void run(){
								// The link is dropped before the network change is sent. Both calls
								// run on this thread; only the image is posted to the UI thread.
								if (gw.get_connected()){
									gw.connect(false, false);
									handler.post(new Runnable(){
										public void run(){
											((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.disconnecting);
										}
									});
								}
								gw.network(true, true);
							};
						}.start();
					}
				}
			}
        );

        findViewById(R.id.net_main).setOnClickListener(
            	new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					findViewById(R.id.net_auto).setEnabled(false);
    			        findViewById(R.id.net_main).setEnabled(false);
    			        findViewById(R.id.net_sub).setEnabled(false);
    			        findViewById(R.id.con_auto).setEnabled(false);
    			        findViewById(R.id.con_man ).setEnabled(false);
    			        findViewById(R.id.discon  ).setEnabled(false);
    					noservice=2;
    					buttonDisable=true;
    					sleep(250);
    					if ((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI){
    						gw.network(false, true);
    						connecting=-1;
    						buttonDisable=false;
    					}else if (((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
    						service_for_GP0X gp=new service_for_GP0X(gateway,_model);
    						if (gp.login(id, pw)==true){
    							connecting=-1;
    							buttonDisable=false;
    							if (gp.setMode(false, true)){
    								gp.logout();
    								if ((_model&getinfo.Model_Mask)==getinfo.Model_GL02P){
    									Toast.makeText(Sb007z_statusActivity.this, getString(R.string.gl02p_restart), Toast.LENGTH_SHORT).show();
        							}
    							}else{
    								gp.logout();
    							}
    							connecting=-1;
    							buttonDisable=false;
    						}else{
    							connecting=-1;
    							buttonDisable=false;
    							Toast.makeText(Sb007z_statusActivity.this, getString(R.string.cannot_login_101si), Toast.LENGTH_SHORT).show();
    						}
    					}else{
    						// Same state capture as in the auto handler, so after the switch the
    						// link returns to the state it had before.
    						if (gw.get_conmode().equals("A")){
    							connected=1;
    						}else{
    							connected=(gw.get_connected()==true)?2:3;
    						}
    						new Thread(){
    							public void run(){
    								if (gw.get_connected()){
    									gw.connect(false, false);
    									handler.post(new Runnable(){
    										public void run(){
    											((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.disconnecting);
    										}
    									});
    								}
    								gw.network(false, true);
    							};
    						}.start();
    					}
    				}
    			}
            );

        findViewById(R.id.net_sub).setOnClickListener(
            	new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					findViewById(R.id.net_auto).setEnabled(false);
    			        findViewById(R.id.net_main).setEnabled(false);
    			        findViewById(R.id.net_sub).setEnabled(false);
    			        findViewById(R.id.con_auto).setEnabled(false);
    			        findViewById(R.id.con_man ).setEnabled(false);
    			        findViewById(R.id.discon  ).setEnabled(false);
    					// Sub waits for DATA SUB, so DATA MAIN reports are drawn as no service
    					// until it arrives.
    					noservice=1;
    					buttonDisable=true;
    					sleep(250);
    					if ((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI){
    						gw.network(false, false);
    						connecting=-1;
    						buttonDisable=false;
    					}else if (((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
    						service_for_GP0X gp=new service_for_GP0X(gateway,_model);
    						if (gp.login(id, pw)==true){
    							connecting=-1;
    							buttonDisable=false;
    							if (gp.setMode(false, false)){
    								gp.logout();
    								if ((_model&getinfo.Model_Mask)==getinfo.Model_GL02P){
    									Toast.makeText(Sb007z_statusActivity.this, getString(R.string.gl02p_restart), Toast.LENGTH_SHORT).show();
        							}
    							}else{
    								gp.logout();
    							}
    							connecting=-1;
    							buttonDisable=false;
    						}else{
    							connecting=-1;
    							buttonDisable=false;
    							Toast.makeText(Sb007z_statusActivity.this, getString(R.string.cannot_login_101si), Toast.LENGTH_SHORT).show();
    						}
    					}else{
    						if (gw.get_conmode().equals("A")){
    							connected=1;
    						}else{
    							connected=(gw.get_connected()==true)?2:3;
    						}
    						new Thread(){
    							public void run(){
    								if (gw.get_connected()){
    									gw.connect(false, false);
    									handler.post(new Runnable(){
    										public void run(){
    											((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.disconnecting);
    										}
    									});
    								}
    								gw.network(false, false);
    							};
    						}.start();
    					}
    				}
    			}
            );
        
        // Auto connect shows the no-service image, then sends gw.connect(true, true) off the UI
        // thread; it leaves the buttons as updateMonitor last set them.
        findViewById(R.id.con_auto).setOnClickListener(
            	new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					new Thread(){
    						public void run(){
    							handler.post(new Runnable(){
    								public void run(){
    									((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.no_service);
    								}
    							});
    							gw.connect(true, true);
    						}
    					}.start();
    				}
    			}
            );
        
        findViewById(R.id.con_man).setOnClickListener(
            	new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// connecting=1 makes updateMonitor show the connecting image until the
    					// router reports a live link.
    					connecting=1;
    					findViewById(R.id.con_auto).setEnabled(false);
    			        findViewById(R.id.con_man ).setEnabled(false);
    			        findViewById(R.id.discon  ).setEnabled(false);
    					((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.connecting);
    					buttonDisable=true;
    					// 007z uses the shared session, while GP0X models log in on a new session
    					// each time. A failed gp.connect releases the UI at once; a success is
    					// cleared by updateMonitor when get_connected turns true.
    					if (_model==getinfo.Model_007z){
    						new Thread(){
    							public void run(){
    								gw.connect(false, true);
    							}
    						}.start();
    					}else if (isGP0XSupport(_model)){
    						new Thread(){
    							public void run(){
    								service_for_GP0X gp=new service_for_GP0X(gateway,_model);
    								if (gp.login(id, pw)==true){
    									if (gp.connect()==false){
    							    		connecting=-1;
    							    		buttonDisable=false;
    									}
    								}
    							}
    						}.start();
    					}
    				}
    			}
            );
        
        findViewById(R.id.discon).setOnClickListener(
            	new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					// Mirror of the connect handler, using connecting=2, which ends when the
    					// router reports no link.
    					connecting=2;
    					findViewById(R.id.con_auto).setEnabled(false);
    			        findViewById(R.id.con_man ).setEnabled(false);
    			        findViewById(R.id.discon  ).setEnabled(false);
    					((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.disconnecting);
    					buttonDisable=true;
    					if (_model==getinfo.Model_007z){
    						new Thread(){
    							public void run(){
    								gw.connect(false, false);
    							}
    						}.start();
    					}else if (isGP0XSupport(_model)){
    						new Thread(){
    							public void run(){
    								service_for_GP0X gp=new service_for_GP0X(gateway,_model);
    								if (gp.login(id, pw)==true){
    									if (gp.disconnect()==false){
    							    		connecting=-1;
    							    		buttonDisable=false;
    									}
    								}
    							}
    						}.start();
    					}
    				}
    			}
            );

    }
    
    /**
     * Tells updateMonitor whether it should manage the con_man and discon buttons.
     */
    private boolean isConnectSupport(final int model){
    	boolean ret=false;

    	// Connect and disconnect buttons are managed for models 2, 6, 7 and 8, tested on the low
    	// 15 bits of model.
    	switch(model&getinfo.Model_Mask){
    	case getinfo.Model_007z:
    	case getinfo.Model_GP01:
    	case getinfo.Model_GP02:
    	case getinfo.Model_GP02_:
    		ret=true;
    		break;
    	default:
    		break;
    	}

    	return ret;
    }

    /**
     * Selects the GP0X command paths in the handlers and the GP0X completion checks in
     * updateMonitor.
     */
    private boolean isGP0XSupport(final int model){
    	boolean ret=false;

    	// Models 6, 7, 8, 11 and 12 (low 15 bits of model) take the GP0X paths.
    	switch(model&getinfo.Model_Mask){
    	case getinfo.Model_GP01:
    	case getinfo.Model_GP02:
    	case getinfo.Model_GP02_:
    	case getinfo.Model_GL01P:
    	case getinfo.Model_GL02P:
    		ret=true;
    		break;
    	default:
    		break;
    	}

    	return ret;
    }

    // Waits in short slices, each run on a separate thread that is joined
    private void sleep(int count){
    	// Loops in 50 ms slices, so sleep(250) waits five slices. A count that is not a multiple
    	// of 50 rounds up: for example, 260 gives six slices, or 300 ms.
    	while(count>0){
    		Thread tr=new Thread(){
    			public void run(){
    				try {
    					// Inside this Thread subclass, sleep resolves to Thread.sleep(long), not
    					// to the enclosing sleep(int).
    					sleep(SleepSliceTime*2);
    				} catch (InterruptedException e) {
    				}
    			}
    		};
    		tr.start();
    		try {
				// join blocks the caller until the slice ends; interruptions are ignored.
				tr.join();
			} catch (InterruptedException e) {
			}
    		count-=SleepSliceTime*2;
    	}
    }
    
    @Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onDestroy() {
		// Stops the poller: the flag and the cleared http_thread reference both end its loop, and
		// interrupt cuts short its current sleep.
		toExit=true;
		if (http_thread!=null){
			http_thread.interrupt();
		}
		http_thread=null;
		super.onDestroy();
	}

	@Override
	public void onStop() {
		// Same shutdown as onPause, except that the redraw callback is not removed here.
		toExit=true;
		if (http_thread!=null){
			http_thread.interrupt();
		}
		http_thread=null;
		super.onStop();
	}

	@Override
	public void onPause() {
		// The stop flag is set before the redraw runnable is removed.
		toExit=true;
		// onResume posts the redraw again.
		handler.removeCallbacks(runnable);
		if (http_thread!=null){
			http_thread.interrupt();
		}
		http_thread=null;
		super.onPause();
	}    
    
	@Override
	public void onResume() {
		super.onResume();
		toExit=false;
		// A thread dropped by onPause is replaced; the one created in onCreate is reused on the
		// first resume.
		if (http_thread==null){
	   		http_thread=new http_thread_class(gw);
		}
    	try{
    		// Thread.start throws on a thread that has already been started; the exception is
    		// swallowed, so a resume without a prior pause leaves the current thread polling.
    		http_thread.start();
	    }catch(Exception ex){
	    }
		if (handler!=null){
			// The first redraw waits 4000 ms (HttpInterval plus UpdateInterval), giving the poller
			// time to complete a fetch.
			handler.postDelayed(runnable,HttpInterval+UpdateInterval);
		}
	}
	
	private void updateMonitor(){
		// Image tables indexed by values reported by the router: signal 0 to 3, wifi 0 to 10, and
		// battery level 0 to 4 in each charge row.
		int signal[]={
				R.drawable.sig0
				,R.drawable.sig1
				,R.drawable.sig2
				,R.drawable.sig3
		};
		
		int wifi[]={
				R.drawable.wifi0
				,R.drawable.wifi1
				,R.drawable.wifi2
				,R.drawable.wifi3
				,R.drawable.wifi4
				,R.drawable.wifi5
				,R.drawable.wifi6
				,R.drawable.wifi7
				,R.drawable.wifi8
				,R.drawable.wifi9
				,R.drawable.wifi10
		};
		
		int batt[][]={
				{
					R.drawable.batt0
					,R.drawable.batt1
					,R.drawable.batt2
					,R.drawable.batt3
					,R.drawable.batt4
				}
				,{
					R.drawable.batt_c0
					,R.drawable.batt_c1
					,R.drawable.batt_c2
					,R.drawable.batt_c3
					,R.drawable.batt_c4
				}
		};
		
		int network[]={
				R.drawable.no_service
				,R.drawable.data_main
				,R.drawable.data_sub
		};
		
		int net_mode[]={
				R.drawable.wimax
				,R.drawable.lte
				,R.drawable.yusen
		};
		
		int con_mode[]={
				R.drawable.auto
				,R.drawable.manual
		};

		int connect[]={
				R.drawable.connected
				,R.drawable.disconnected
		};
		
		// Model name images; the switch below maps each model to an index, for example GP02 to 4
		// and GP01 to 5.
		int m_name[]={
				R.drawable.tethering
			    ,R.drawable.bf01b
			    ,R.drawable.l09c
			    ,R.drawable.d25hw
			    ,R.drawable.gp02
			    ,R.drawable.gp01
			    ,R.drawable.data06
				,R.drawable.sb101si
				,R.drawable.gl01p
				,R.drawable.gl02p
		};

		int no=-1;
		// umts stays true for models whose network type is always drawn as UMTS. The switch clears
		// it for Tether, BF01B and L09C, whose type is read from the network string.
		boolean umts=true;
		
		// Checked before the null session test, so the toast can appear even when there is no
		// session; the flag is cleared either way.
		if (loginerror==true){
			if ((((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI))||((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
				Toast.makeText(getBaseContext(), getString(R.string.loginerror), Toast.LENGTH_LONG).show();
			}
			loginerror=false;
		}
		if (gw==null){
			return;
		}
		
		// Redraws only after the info count has moved, so there is at most one redraw per change
		// even though the runnable runs every second.
		if (gw.getInfoCount()==_infoCount){
			return;
		}
		_infoCount=gw.getInfoCount();
		
		// For 007z: a fixed UMTS type, the wifi level (negative levels draw wifi0), and the
		// connect mode icon, which shows auto when conmode is A.
		if ((_model&getinfo.Model_Mask)==getinfo.Model_007z){
			((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
			((ImageView)findViewById(R.id.img_wifi)).setImageResource(wifi[Math.max(0, gw.get_wifi())]);
			((ImageView)findViewById(R.id.img_mode)).setImageResource(con_mode[(gw.get_conmode().equals("A"))?0:1]);
		}else if (((_model&getinfo.Model_Mask)==getinfo.Model_SB101SI)||((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)){
			// For SB101SI, GL01P and GL02P, the button for the current mode is disabled. The block
			// near the end can override this: with netmode 4G both set auto and sub enabled and
			// main disabled, while 4G/3G is not matched there, so its state stands unless
			// buttonDisable is set.
			findViewById(R.id.net_auto).setEnabled((gw.get_netmode().equals("4G/3G")==false));
			findViewById(R.id.net_main).setEnabled((gw.get_netmode().equals("4G")==false));
			findViewById(R.id.net_sub ).setEnabled((gw.get_netmode().equals("3G")==false));
			((ImageView)findViewById(R.id.img_mode)).setImageResource(con_mode[0]);
		}
		// A negative signal means no reading and draws signo.
		if (gw.get_signal()>=0){
			((ImageView)findViewById(R.id.img_sig)).setImageResource(signal[gw.get_signal()]);
		}else{
			((ImageView)findViewById(R.id.img_sig)).setImageResource(R.drawable.signo);
		}
		// Whole-model comparison, so D25HW and L09C get no battery image. The level is taken as an
		// absolute value (-2 draws level 2), and the charging row is used while charging.
		if ((_model!=getinfo.Model_D25HW)&&(_model!=getinfo.Model_L09C)){
			((ImageView)findViewById(R.id.img_batt)).setImageResource(batt[(gw.get_chargeing()==true)?1:0][Math.abs(gw.get_batt())]);
		}
		// A pending connect or disconnect takes priority over the network image. For GP0X models
		// it ends here once the reported link matches; for other models it ends in the block
		// further down.
		if (connecting==1){
			((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.connecting);
			if ((isGP0XSupport(_model)==true)&&(gw.get_connected()==true)){
				connecting=-1;
				buttonDisable=false;
			}
		}else if (connecting==2){
			((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.disconnecting);
			if ((isGP0XSupport(_model)==true)&&(gw.get_connected()==false)){
				connecting=-1;
				buttonDisable=false;
			}
		}else if (gw.get_network().equals("DATA MAIN")==true){
			if (noservice==1){
				((ImageView)findViewById(R.id.img_net)).setImageResource(network[0]);
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
			}else{
				((ImageView)findViewById(R.id.img_net)).setImageResource(network[1]);
				noservice=-1;
				// Replays the saved link state after a switch. For example, connected=3 calls
				// gw.connect(false, false) to stay disconnected, then resets connected to 0.
				if (connected>0){
					((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.connecting);
					switch(connected){
					case 1:
						gw.connect(true, true);
						break;
					case 2:
						gw.connect(false, true);
						break;
					case 3:
						gw.connect(false, false);
						break;
					}
					connected=0;
				}
				// Drawing a data report also releases the buttons that the mode handlers disabled.
				buttonDisable=false;
			}
		}else if (gw.get_network().equals("DATA SUB")==true){
			if (noservice==2){
				((ImageView)findViewById(R.id.img_net)).setImageResource(network[0]);
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
			}else{
				((ImageView)findViewById(R.id.img_net)).setImageResource(network[2]);
				noservice=-1;
				if (connected>0){
					((ImageView)findViewById(R.id.img_net)).setImageResource(R.drawable.connecting);
					switch(connected){
					case 1:
						gw.connect(true, true);
						break;
					case 2:
						gw.connect(false, true);
						break;
					case 3:
						gw.connect(false, false);
						break;
					}
					connected=0;
				}
				buttonDisable=false;
			}
		}else{
			// On a 007z, any other network report is drawn as no service.
			if ((_model==getinfo.Model_007z)){
				((ImageView)findViewById(R.id.img_net)).setImageResource(network[0]);
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
			}else{
				// Pick the model name image shown in place of the network state
				switch(_model){
				case getinfo.Model_Tether:
					no=0;
					umts=false;
					break;
				case getinfo.Model_BF01B:
					no=1;
					umts=false;
					break;
				case getinfo.Model_L09C:
					no=2;
					umts=false;
					break;
				case getinfo.Model_D25HW:
					no=3;
					break;
				case getinfo.Model_GP01:
					no=5;
					break;
				case getinfo.Model_GP02:
				case getinfo.Model_GP02_:
					no=4;
					break;
				case getinfo.Model_DATA06:
					no=6;
					break;
				case getinfo.Model_SB101SI:
					no=7;
					break;
				case getinfo.Model_GL01P:
					no=8;
					break;
				case getinfo.Model_GL02P:
					no=9;
					break;
				default:
					no=-1;
					break;
				}
				// A model outside the table keeps the current network image.
				if (no>=0){
					((ImageView)findViewById(R.id.img_net)).setImageResource(m_name[no]);
				}
				// Network type image by masked model: SB101SI reads the mode setting, GL01P and
				// GL02P read the network string, and other models use the umts flag or the network
				// string. A negative signal blanks the image, and an unmatched string leaves the
				// old image.
				switch(_model&getinfo.Model_Mask){
				case getinfo.Model_SB101SI:
					if (gw.get_signal()<0){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.space2);
					}else if (gw.get_netmode().equals("3G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_netmode().equals("4G/3G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.auto_3g4g);
					}else if (gw.get_netmode().equals("4G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.lte);
					}
					break;
				case getinfo.Model_GL01P:
				case getinfo.Model_GL02P:
					if (gw.get_signal()<0){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.space2);
					}else if ((gw.get_network().equals("3G"))||(gw.get_network().equals("UMTS"))){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("4G/3G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.auto_3g4g);
					}else if ((gw.get_network().equals("4G"))||(gw.get_network().equals("LTE"))){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.lte);
					}
					break;
				default:
					if (gw.get_signal()<0){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.space2);
					}else if (umts==true){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("UMTS")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("CDMA")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("EvDo")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("3G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.umts);
					}else if (gw.get_network().equals("4G/3G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.auto_3g4g);
					}else if (gw.get_network().equals("4G")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(R.drawable.axgp);
					}else if (gw.get_network().equals("WIMAX")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(net_mode[0]);
					}else if (gw.get_network().equals("LTE")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(net_mode[1]);
					}else if (gw.get_network().equals("LAN")){
						((ImageView)findViewById(R.id.img_nettype)).setImageResource(net_mode[2]);
					}
					break;
				}
    			((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
			}
		}
		
		
		// Final mode button state. buttonDisable overrides everything; otherwise each mode string
		// family disables the button for the mode already in use, so manualEM or 3G leaves auto
		// and main enabled.
		if (buttonDisable==true){
			findViewById(R.id.net_auto).setEnabled(false);
			findViewById(R.id.net_main).setEnabled(false);
			findViewById(R.id.net_sub).setEnabled(false);
		}else if ((gw.get_netmode().equals("auto")==true)||(gw.get_netmode().equals("3G/4G")==true)){
			findViewById(R.id.net_auto).setEnabled(false);
			findViewById(R.id.net_main).setEnabled(true);
			findViewById(R.id.net_sub).setEnabled(true);
		}else if ((gw.get_netmode().equals("manualSBM")==true)||(gw.get_netmode().equals("4G")==true)){
			findViewById(R.id.net_auto).setEnabled(true);
			findViewById(R.id.net_main).setEnabled(false);
			findViewById(R.id.net_sub).setEnabled(true);
		}else if ((gw.get_netmode().equals("manualEM")==true)||(gw.get_netmode().equals("3G")==true)){
			findViewById(R.id.net_auto).setEnabled(true);
			findViewById(R.id.net_main).setEnabled(true);
			findViewById(R.id.net_sub).setEnabled(false);
		}
		// While a saved link state awaits replay, con_auto is left alone; on a 007z it is enabled
		// only when the connect mode is not A.
		if (connected<=0){
			if ((_model==getinfo.Model_007z)){
				if (buttonDisable==true){
					findViewById(R.id.con_auto).setEnabled(false);
				}else{
					findViewById(R.id.con_auto).setEnabled(!gw.get_conmode().equals("A"));
				}
			}
		}
		// While connected is above 0, the link icon and buttons are left alone until the replay.
		// Otherwise, only models passing isConnectSupport get con_man and discon set, with the
		// button for the current link state disabled.
		if (gw.get_connected()==true){
			if (connected<=0){
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[(gw.get_connected()==true)?0:1]);
				if (isConnectSupport(_model)==true){
					if (buttonDisable==true){
						findViewById(R.id.con_man).setEnabled(false);
						findViewById(R.id.discon ).setEnabled(false);
					}else{
						findViewById(R.id.con_man).setEnabled(false);
						findViewById(R.id.discon ).setEnabled(true);
					}
				}
			}
			// For models outside GP0X, a pending connect ends once the link is reported up, and
			// the data image is redrawn; a pending disconnect ends below once the link is reported
			// down.
			if (connecting==1){
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
				if (gw.get_network().equals("DATA MAIN")==true){
					((ImageView)findViewById(R.id.img_net)).setImageResource(network[1]);
				}else if (gw.get_network().equals("DATA SUB")==true){
					((ImageView)findViewById(R.id.img_net)).setImageResource(network[2]);
				}
				connecting=-1;
			}
		}else{
			if (connected<=0){
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[(gw.get_connected()==true)?0:1]);
				if (isConnectSupport(_model)==true){
					if (buttonDisable==true){
						findViewById(R.id.con_man).setEnabled(false);
						findViewById(R.id.discon ).setEnabled(false);
					}else{
						findViewById(R.id.con_man).setEnabled(true);
						findViewById(R.id.discon ).setEnabled(false);
					}
				}
			}
			if (connecting==2){
				((ImageView)findViewById(R.id.img_conn)).setImageResource(connect[1]);
				if (gw.get_network().equals("DATA MAIN")==true){
					((ImageView)findViewById(R.id.img_net)).setImageResource(network[1]);
				}else if (gw.get_network().equals("DATA SUB")==true){
					((ImageView)findViewById(R.id.img_net)).setImageResource(network[2]);
				}
				connecting=-1;
			}
		}
	}
	
	/**
	 * Menu item ids used by onOptionsItemSelected.
	 */
	private final int MenuHostAddr=1;
	private final int MenuRouterConf=2;

	private EditText editUserID;
	private EditText editPasswd;
	private EditText editRouterAddr;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(0, MenuHostAddr	, 0, getString(R.string.menu_hostaddr));
		menu.add(0, MenuRouterConf	, 0, getString(R.string.menu_routerconfig));
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean ret=true;
		switch(item.getItemId()){
		case MenuHostAddr:
			{
		    	// Inflates the login and address dialog, prefilled with the current values.
		    	LayoutInflater inflater=LayoutInflater.from(this);
		    	View layout=inflater.inflate(
		    			R.layout.hostaddr_dialog
		    			,(ViewGroup)findViewById(R.id.hostaddr_dialog_root)
		    	);
		    	
		    	AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		    	dlg.setView(layout);
		    	
		    	editUserID=(EditText)layout.findViewById(R.id.editUserID);
		    	editPasswd=(EditText)layout.findViewById(R.id.editPassword);
		    	editRouterAddr=(EditText)layout.findViewById(R.id.editRouterAddr);

		    	editUserID.setText(id);
		    	editPasswd.setText(pw);
		    	editRouterAddr.setText(ip);
		    	dlg.setPositiveButton("Ok", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saves the new values. The GP0X handlers read id and pw on each command,
						// but gateway and gw are only set in onCreate, so a new address and the
						// main session login take effect only after a restart, as the toast says.
						id=editUserID.getText().toString();
						pw=editPasswd.getText().toString();
						ip=editRouterAddr.getText().toString();
				    	editor.putString(getString(R.string.id_key),id);
				    	editor.putString(getString(R.string.password_key),pw);
				    	editor.putString(getString(R.string.addr_key), ip);
				    	editor.commit();
					 	Toast.makeText(Sb007z_statusActivity.this, getString(R.string.restart), Toast.LENGTH_SHORT).show();
					}
		    		
		    	});
		    	dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
		    		
		    	});
		    	dlg.show();
			}
			ret=true;
			break;
		case MenuRouterConf:	
			{
				// This opens the router's web page at the current gateway address in a browser. With
				// no gateway there is no page to open.
				if (gateway==null){
					Toast.makeText(this, getString(R.string.cannot_get_gateway), Toast.LENGTH_SHORT).show();
					// This break leaves the switch, so the method returns true with nothing
					// opened.
					break;
				}
				// gateway is put into the URL unchanged, whether it came from the saved address or
				// from getinfo.get_gateway.
				Uri uri = Uri.parse("http://"+gateway+"/");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}
			break;
		
		default:
			// Other items go to the default handling.
			ret=super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	// Polls the router periodically until the activity asks it to stop
	class http_thread_class extends Thread{
		/**
		 * Session polled by this thread; with null, run returns at once.
		 */
		private service_for_007z _gw=null;

		public http_thread_class(service_for_007z gw) {
			_gw=gw;
		}

		@Override
		public void run(){
			if (_gw!=null){
				// toExit is shared with the activity: pausing sets it, and so does a failed fetch
				// for models 2, 11 and 12. Other models keep retrying after a failed getinfo. A
				// pause also drops this thread from http_thread, so a quick resume that clears
				// toExit before this thread sees it still stops it.
				while((toExit==false)&&(http_thread==this)){
					if ((_gw.getinfo()==false)
							&&(
								((_model&getinfo.Model_Mask)==getinfo.Model_007z)
								||((_model&getinfo.Model_Mask)==getinfo.Model_GL01P)
								||((_model&getinfo.Model_Mask)==getinfo.Model_GL02P)
							)
					){
						// loginerror is raised before toExit, and updateMonitor shows and clears
						// it on a later pass.
						loginerror=true;
						toExit=true;
					}else{
						int t=HttpInterval;
						// Sleeps 3000 ms in 25 ms slices; an interrupt breaks out early, so the
						// loop condition is checked again at once.
						while (t>0){
							try {
								sleep(SleepSliceTime);
								t-=SleepSliceTime;
							} catch (InterruptedException e) {
								break;
							}
						}
					}
				}
			}
		}
	}
	
}
