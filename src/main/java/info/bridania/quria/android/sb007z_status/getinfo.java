/*
 * Reads the phone's network state from the output of the getprop command plus the kernel route
 * table, caching both for five seconds, to find the Wi-Fi gateway, the DHCP address and the mobile
 * network type. It also identifies which mobile router answers at a private address. To do that it
 * runs four HTTP probe threads at once and matches signature text in their replies. A model number
 * is a row of the models table, optionally with the 0x8000 unsupported flag added, and
 * getModelName and the spinner adapter turn these numbers into display labels.
 */
package info.bridania.quria.android.sb007z_status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;

import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class getinfo
{
	/**
	 * Each model number equals the row of models that holds its id and label, for example
	 * Model_GP01 = 6 is the "GP01" row.
	 */
	public static final int Model_Tether  = 1;
	public static final int Model_007z   = 2;
	public static final int Model_BF01B  = 3;
	public static final int Model_L09C   = 4;
	public static final int Model_D25HW  = 5;
	public static final int Model_GP01   = 6;
	public static final int Model_GP02   = 7;
	public static final int Model_GP02_  = 8;
	public static final int Model_DATA06 = 9;
	public static final int Model_SB101SI = 10;
	public static final int Model_GL01P   = 11;
	public static final int Model_GL02P   = 12;
	public static final int Model_BMWIFI  = 13;
	public static final int Model_WS024BF = 14;
	public static final int Model_WM3300R = 15;
	public static final int Model_Unsup = 13;
	public static final int Model_Self = 9999;
	
	/**
	 * A detected model may be returned as model + Model_Unsupport, and masking recovers the row:
	 * 0x800F & 0x7fff = 15, the WM3300R row.
	 */
	public static final int Model_Mask = 0x7fff;
	public static final int Model_Unsupport = 0x8000;
	
	/**
	 * Column 0 is a short id and column 1 the display label. A label starting with "*" is left out
	 * of the spinner, and getModelName drops that first character when the unsupported flag is
	 * set.
	 */
	private static final String [][] models =
		{
			{"UNSUPPORT","ルータのモデルを選択してください."},				//Model_Unsupport
			{"ANDROID","007z_monitor サーバ"},		//Model_Tether
			{"007z","SoftBank 006z/007z"},			//Model_007z
			{"BF-01B","BF-01B/光ポータブル"},		// Model_BF01B
			{"L-09C","NTTdocomo L-09C(アンテナのみ)"},	//Model_L09C
			{"D25HW","eMobile D25HW(アンテナのみ)"},	//Model_D25HW
			{"GP01","eMobile GP01"},				//Model_GP01
			{"GP02","eMobile GP02(NW表示有)"},		//Model_GP02
			{"GP02_","eMobile GP02(NW表示無)"},		//Model_GP02_
			{"DATA06","au DATA06"},					//Model_DATA06
			{"101SI","SoftBank 101SI"},				//Model_SB101SI
			{"GL01P","eMobile GL01P"},				//Model_GL01P
			{"GL02P","eMobile GL02P"},				//Model_GL02P
			{"BM-WIFI","*bMobile Wi-Fi"},			//Model_BMWIFI
			{"WS024BF","*Willcom どこでも Wi-Fi(WS024BF)"},	//Model_WS024BF
			{"WM3300R","*uq Aterm WM3300R"},		//Model_WM3300R
	};

	
	/**
	 * Caps how many characters are read from each shell command's output.
	 */
	private static final int BufferSize = 64*1024;
	private static final int HTTP_TIMEOUT = 8500;
	/**
	 * Window in which getprop() returns its cached text instead of running the commands again.
	 */
	static final long GetProp_Margine = 5000; // milliseconds

	/**
	 * Network codes sit in bits 8 to 15, so get_network_name can mask off the low byte.
	 */
	public static final int NetworkGSM = (0x01 << 8);
	public static final int NetworkUMTS = (0x02 << 8);
	public static final int NetworkCDMA = (0x03 << 8);
	public static final int NetworkEVDO = (0x04 << 8);
	public static final int NetworkWiMAX = (0x05 << 8);
	public static final int NetworkLTE = (0x06 << 8);
	public static final int NetworkPHS = (0x07 << 8);

	
	public static boolean isPrivateIP(String ip)
	{
		boolean ret = false;
		
		if(ip != null){
			final Pattern p = Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");

			final Matcher m = p.matcher(ip);
			if (m.find()) {
				final int ip1 = Integer.parseInt(m.group(1)); 
				final int ip2 = Integer.parseInt(m.group(2)); 

				if (ip1 == 10) // 10.0.0.0/8
					ret = true;
				else if (ip1 == 172 && (ip2 >= 16 && ip2 <= 31)) // 172.16.0.0/12
					ret = true;
				else if (ip1 == 192 && ip2 == 168) // 192.168.0.0/16
					ret = true;
				else if (ip1 == 169 && ip2 == 254) // 169.254.0.0/16
					ret = true;
				else if (ip1 == 127) // 127.0.0.1
					ret = true;
			}
		}
		return ret;
	}

	/**
	 * Uses find, so the pattern may match anywhere in the text; a null text gives false.
	 */
	private static boolean reg(String text,String pattern)
	{
		boolean ret = false;
		if (text == null) {
			ret = false;
		} else {
			final Pattern p = Pattern.compile(pattern);
			final Matcher m = p.matcher(text);
			ret = m.find();
		}
		return ret;
	}

	/**
	 * pattern must hold a capture group, since group 1 of the first match is returned. A null
	 * text or no match gives null.
	 */
	private static String regs(String text,String pattern){
		String retStr = null;
		final Pattern p;
		
		if(text != null){
			p = Pattern.compile(pattern);
			final Matcher m = p.matcher(text);
			if(m.find()){
				retStr = m.group(1);
			}
		}
		return retStr;
	}

	
	/**
	 * Starting at -10000 makes the first call run, since now - (-10000) is well over the 5000 ms
	 * window.
	 */
	static long getprop_prev_exec = -10000;
	static String getprop_prev_result = "";

	/**
	 * Returns the raw getprop output followed by the route table text. Every caller inside this
	 * window gets the same shared cached string.
	 */
	private static String getprop(){
		final char [] buff = new char[BufferSize];

		// A call within 5000 ms of the last run returns the cached text without starting any
		// process.
		if((System.currentTimeMillis() - getprop_prev_exec) < GetProp_Margine){
			return getprop_prev_result;
		}

		try{
			// The output is read, at most BufferSize chars of it, before the wait, so a long output
			// cannot block the command on a full pipe; destroy() ends it and closes its streams.
			Process process = Runtime.getRuntime().exec("getprop");
			final InputStreamReader istr = new InputStreamReader(process.getInputStream());
			for(int n = 0, r; n < BufferSize && (r = istr.read(buff, n, BufferSize - n)) > 0; n += r);
			process.destroy();
			process.waitFor();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (java.lang.InterruptedException e) {
			e.printStackTrace();
		}

		// The timestamp is taken before the route table is read, so the window counts from the end
		// of the getprop run.
		getprop_prev_exec = System.currentTimeMillis();
		// String.valueOf copies the whole buffer, so any unfilled tail is kept as '\0' characters.
		getprop_prev_result = String.valueOf(buff);

		try{
			// The route table is appended so get_gateway can find the default route when DHCP
			// reports failure.
			final Process process = Runtime.getRuntime().exec("cat /proc/net/route");
			final InputStreamReader istr = new InputStreamReader(process.getInputStream());
			for(int n = 0, r; n < BufferSize && (r = istr.read(buff, n, BufferSize - n)) > 0; n += r);
			process.destroy();
			process.waitFor();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		} catch (java.lang.InterruptedException e) {
			e.printStackTrace();
		}
		getprop_prev_result += String.valueOf(buff);

		return getprop_prev_result;
	}

	private static String gw_conv(String gw){
		String ret = Integer.parseInt(gw.substring(6,8),16) + "." ;
		ret += Integer.parseInt(gw.substring(4,6),16) + ".";
		ret +=Integer.parseInt(gw.substring(2,4),16) + ".";
		ret += Integer.parseInt(gw.substring(0,2),16);
		return ret;
	}
	
	/**
	 * Gives false when there is no active network at all, as well as when the active one is not a
	 * connected Wi-Fi network.
	 */
	public static boolean isWifiConnected(Context context){
		final ConnectivityManager cm = (ConnectivityManager)context.
			getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null)&&(info.getType() == ConnectivityManager.TYPE_WIFI) &&
			info.isConnected();
	}
	

	/**
	 * Gives null when Wi-Fi is not connected, or when DHCP failed and no default route was found.
	 * Otherwise it gives a dotted IPv4 address.
	 */
	public static String get_gateway(Context context){
		String gateway = null;
		final String infos = getprop();
		// A non-null result means some eth, wlan or ra DHCP result property on one line reads
		// [failed].
		String failed = regs(infos,"dhcp\\.(eth|wlan|ra).*\\.result\\]: \\[failed\\]");
		String route_gw;

		if(!isWifiConnected(context)){
			/* WiFi接続していない */
		} else if (failed != null){
			// Matches the default-route line, whose destination field is 00000000, and captures
			// the 8-hex-digit gateway field that follows it.
			if ((route_gw = regs(infos,"00000000[^0-9a-fA-F]+([0-9a-fA-F]{8})")) != null ){
				gateway = gw_conv(route_gw);
			}
		}else{
			// Interfaces are tried in order wlan, ra, eth, and then any property ending in
			// .gateway; the first that yields an address wins.
			gateway = regs(infos,"dhcp\\.wlan\\d*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
			if (gateway == null){ gateway = regs(infos,"dhcp\\.ra.*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]"); }
			if (gateway == null){ gateway = regs(infos,"dhcp\\.eth\\d*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]"); }
			if (gateway == null){ gateway = regs(infos,"\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]"); }
		}
		
		return gateway;
	}
	
	public static String get_ip(){
		String ip = null;
		final String infos = getprop();
		String failed = regs(infos,"dhcp\\.(eth|wlan|ra).*\\.result\\]: \\[failed\\]");

		if (failed != null){
			/* IPアドレス取得失敗 */
		}else{
			ip = regs(infos,"\\.ipaddress.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
			if(ip == null)ip = "0.0.0.0";
		}
		
		return ip;
	}

	
	/**
	 * Gives NetworkGSM when nothing below matches, including when the gsm.network.type property is
	 * absent, since reg gives false for a null text.
	 */
	public static int get_network(){
		final String infos = getprop();
		String network = regs(infos,"gsm\\.network\\.type.+?\\[(.+?)\\]");
		int ret = NetworkGSM;

		// A WiMAX interface reporting ok takes precedence over whatever the GSM network type says.
		if (reg(infos,"wimax[0-9]+\\.result.+?\\[ok\\]")){
			ret = NetworkWiMAX;
		} else if (reg(network,"EvDo")){
			ret = NetworkEVDO;
		} else if (reg(network,"CDMA")){
			ret = NetworkCDMA;
		} else if (reg(network,"HS[DU]?PA")){
			ret = NetworkUMTS;
		} else if (reg(network,"UMTS")){
			ret = NetworkUMTS;
		} else if (reg(network,"EUTRAN")){
			ret = NetworkLTE;
		} else if (reg(network,"LTE")){
			ret = NetworkLTE;
		} else if (reg(network,"AXGP")){
			ret = NetworkLTE;
		} else if (reg(network,"PHS")){
			ret = NetworkPHS;
		} 
		return ret;
	}

	
	/**
	 * Only bits 8 to 15 count: 0x603 masks to 0x600 and gives "LTE". A value with no known code
	 * there gives "unknown".
	 */
	public static String get_network_name(int nw){
		String ret;
		switch (nw & 0xff00){
		case NetworkCDMA:
			ret = "CDMA";
			break;
		case NetworkEVDO:
			ret = "EvDo";
			break;
		case NetworkUMTS:
			ret = "UMTS";
			break;
		case NetworkGSM:
			ret = "GSM";
			break;
		case NetworkWiMAX:
			ret = "WIMAX";
			break;
		case NetworkLTE:
			ret = "LTE";
			break;
		case NetworkPHS:
			ret = "PHS";
			break;
		default:
			ret = "unknown";
			break;
		}
		return ret;
	}
	
	/**
	 * Fetches the router's top page and sets _model from the first signature branch that matches.
	 * The tests include Server: header text as well as page script.
	 */
	public static class autodetect_router_model_toppage extends Thread{
		private int _model = -1;
		private String _html,_addr;
		
		public autodetect_router_model_toppage(String addr){
			_addr = addr;
			_model = -1;
		}
		
		@Override
		public void run(){
			httpaccess http = new httpaccess(_addr);
			
			_html = http.get("/");
			if(_html != null && reg(_html,"[Ss]erver: Aterm")){
				// Aterm WM3300R
				_model = Model_WM3300R + Model_Unsupport;
				return;
			} else
			if(_html != null && reg(_html,"document.location.href='/cgi-bin/index.cgi';")){
				// SB101SI?
				_model = Model_SB101SI;
			} else if(_html != null && reg(_html,"URL=/top_binfo.html")){
				// 光ポータブル/BF-01B
				_model = Model_BF01B;
			} else if(_html != null && reg(_html,"src=\"\\.\\/json\\/login\\.json\"")){
				// NTTdocomo L-09C
				_model = Model_L09C;
			}else if(_html != null && reg(_html,"[Ss]erver: mini_httpd")){
				/* Pocket WiFi GL01P ? */
				if(reg(_html,"location\\.replace\\(\"http://.+/html/index.htm\"\\);")){
					_model = Model_GL01P;
				}
			}else if(_html != null && reg(_html,"[Ss]erver: httpd")){
				// eMobile D25HW / GP02 / au DATA06
				if(reg(_html,"<form action = \"lang.cgi\" name = \"Form3\" id = \"Form3\"><\\/form>")){
					_model = Model_D25HW;
				} else if(reg(_html,"replaceUrl\\(\"\\/html\\/indexfs.htm\"\\);")){
					_model = Model_GP02;
				} else if(reg(_html,"href\\.substring\\(href\\.indexOf\\(\"\\/\\/\"\\) \\+ 2, href\\.length\\);")){
					_model = Model_DATA06; // au DATA06
				}
			}else if(_html != null && reg(_html,"[Ss]erver: IPWEBS\\/")){
				// Pocket WiFi GP01
				if(reg(_html,"replaceUrl\\(\"\\/html\\/indexs.htm\"\\);")){
					_model = Model_GP01;
				}
			}else if(_html != null && reg(_html,"HTTP\\/1\\.0 401 Unauthorized") && 
					reg(_html, "WWW-Authenticate: Basic realm=\"AirStation\"")){
				// バッファローか 
				_model = Model_WS024BF + Model_Unsupport;
			}
		}
		
		/**
		 * Read this only after the thread has ended; until then it may still be -1.
		 */
		public int result(){
			return _model;
		}
		
		public String html(){
			return _html;
		}
		
	}
	
	/**
	 * Looks for the GoAhead-Webs login page on port 80. Two different page texts both map to
	 * Model_007z.
	 */
	public static class autodetect_router_model_loginpage extends Thread{
		private int _model = -1;
		private String _html,_addr;
		
		public autodetect_router_model_loginpage(String addr){
			_addr = addr;
			_model = -1;
		}
		
		@Override
		public void run(){
			httpaccess http = new httpaccess(_addr);

			/* GoAhead-Webs */
			_html = http.get("/login.asp",80);
			if (_html != null && reg(_html,"GoAhead-Webs")){
				if(reg(_html,"SoftBank 007Z Utility")){
					/* SoftBank 006z/007z */
					_model = Model_007z;
				}else if(reg(_html,"006Z")){
					/* SoftBank 006z */
					_model = Model_007z;
				} else if(reg(_html,"b-mobile WiFi")){
					_model = Model_BMWIFI + Model_Unsupport;
				}
			}
		}
		
		public int result(){
			return _model;
		}
		public String html(){
			return _html;
		}
	}
	
	/**
	 * Posts a status query to /api/status.cgi. GL02P is chosen only when the server, carrier name
	 * and phone-number format all match.
	 */
	public static class autodetect_router_model_statusapi extends Thread{
		private int _model = -1;
		private String _html,_addr;
		
		public autodetect_router_model_statusapi(String addr){
			_addr = addr;
			_model = -1;
		}
		
		@Override
		public void run(){
			httpaccess http = new httpaccess(_addr);

			_html = http.my_posthtml(_addr,80,"/api/status.cgi","operation_type=get&pname=","http://" + _addr + "/html/index.html");
			if(_html != null && reg(_html,"[Ss]erver: LazyDog") &&
					reg(_html,"<SpnName>EMOBILE</SpnName>") && reg(_html,"<PhoneNumber>0[98]0\\d{8}</PhoneNumber>")){
					_model = Model_GL02P;
			}
		}

		public int result(){
			return _model;
		}
		public String html(){
			return _html;
		}
	}
	
	
	/**
	 * Probes port 58888 for the one-way HTTP server line. A null reply needs no check because reg
	 * treats null as no match.
	 */
	public static class autodetect_router_model_tethering extends Thread{
		private int _model = -1;
		private String _addr;
		
		public autodetect_router_model_tethering(String addr){
			_addr = addr;
			_model = -1;
		}
		
		@Override
		public void run(){
			final httpaccess http = new httpaccess(_addr);

			if(reg(http.get("/",58888),": 007z monitor one-way HTTP server")){
				_model = Model_Tether;
			}
		}
		
		public int result(){
			return _model;
		}
	}
	
	/**
	 * All four probes run at once, and the loop polls every 50 ms until every one has ended.
	 * Results are then taken in a fixed order (tethering, top page, login page, status API),
	 * whatever order they finished in. The answer is -1 for a null or non-private address, or when
	 * no probe matched.
	 */
	public static int autodetect_router_model(String addr){
		int model = -1;
		
		if(addr != null && isPrivateIP(addr)){
			autodetect_router_model_tethering mt = new autodetect_router_model_tethering(addr);
			autodetect_router_model_toppage mtop = new autodetect_router_model_toppage(addr);
			autodetect_router_model_loginpage mlogin = new autodetect_router_model_loginpage(addr);
			autodetect_router_model_statusapi mstatus = new autodetect_router_model_statusapi(addr);
			
			mstatus.start();
			mlogin.start();
			mt.start();
			mtop.start();
			
			// Seeing isAlive() return false for a thread also makes the fields that thread wrote
			// visible here, so result() is read safely after the loop.
			while( mt.isAlive() || mtop.isAlive() || mlogin.isAlive() || mstatus.isAlive()){
				// An interrupt is only logged; the loop keeps waiting until all four probes have
				// ended.
				try {Thread.sleep(50);} catch (InterruptedException e) {e.printStackTrace();}
			}
			
			if( (model = mt.result()) != -1) {return model;}
			else if( (model = mtop.result()) != -1) {return model;}
			else if( (model = mlogin.result()) != -1) {return model;}
			else if( (model = mstatus.result()) != -1) {return model;}
		}

		return model;
	}
	
	/**
	 * Adds labels in table order and skips those starting with "*". With the table as shown, rows
	 * 0 to 12 are kept, so a spinner position equals the model number for them.
	 */
	public static ArrayAdapter<String> make_spiner_adapter(Context context){
		ArrayAdapter<String> adp = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(int i = 0 ; i < models.length; i++){
			if(!models[i][1].substring(0, 1).equals("*")){
				adp.add(models[i][1]);
			}
		}
		return adp;
	}
	
	/**
	 * Masks off the flag before the range check, so -1 becomes 0x7fff, which is out of range and
	 * gives "unknown".
	 */
	public static String getModelName(int no){
		String r;
		int n = no & Model_Mask;
		if(n >= 0 && n < models.length){
			// Only with the flag set is the first character dropped: 0x800D gives "bMobile Wi-Fi",
			// while plain 13 gives "*bMobile Wi-Fi".
			r = ( ((no & Model_Unsupport) == Model_Unsupport) ? models[n][1].substring(1) : models[n][1] );
		}else{
			r = "unknown";
		}

		return r;
	}
}
