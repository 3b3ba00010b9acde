/*
 * Polls a router's local web interface and extracts signal level, battery level, connection state,
 * charging flag and network mode with regular expressions, storing them in fields that the getters
 * return. A caller gives the host to the constructor, picks a model with router_autodetect or
 * router_select, then calls get_info, which runs the matching parser on a worker thread under a
 * time limit. Parsers fetch pages through the gethtml/posthtml helpers and read values through
 * regs/regi, which count tries and matches so that regcount_all_ok can tell whether every expected
 * field was found. One model first needs a session cookie from get_101si_cookie.
 */
package info.bridania.quria.android.sb007z_status;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds the host, the chosen model and the latest poll results for one router; the
 * worker thread started by get_info writes the fields that the getters later read.
 */
public class httpaccess{
	public httpaccess(String host){
		_host=host;
	}
	public httpaccess(){
	}
	/**
	 * The detected model is stored in _model, which get_info_ switches on; until this or
	 * router_select runs, _model keeps the int default of 0.
	 */
	public int router_autodetect(){
        _model=getinfo.autodetect_router_model(_host);
        return _model;
	}
	public int router_select(int model){
        _model=model;
        return _model;
	}

    /**
     * SocketConnectTimeout and DefaultTimeout, in milliseconds, bound the connect and each read in
     * my_posthtml.
     */
    final int SleepSliceTime=25;
    final int SocketConnectTimeout=7500;
    final int SocketWaitTime=400;
    final int SocketDataWaitTime=400;
    final int DefaultTimeout=7500;
    final int SB007ZTimeout=2*DefaultTimeout;

    /**
     * _regtries counts regs calls that had non-null inputs and _regcount counts those that
     * matched; regcount_init zeroes both at the start of each parse.
     */
    private int _regcount,_regtries;
    private void regcount_init(){
    	_regcount=0;
    	_regtries=0;
    }
    /**
     * Reports whether the pattern occurs anywhere in data, and false for null input; it leaves the
     * counters alone, so optional checks made with reg never affect regcount_all_ok.
     */
    private boolean reg(String data,String rep){
        boolean ret=false;
        if(data!=null && rep!=null){
            Pattern p = Pattern.compile(rep);
            Matcher m = p.matcher(data);
            if (m.find()){
                ret=true;
            }
        }
        return ret;
    }
    // Returns the first group of the match, or "0" when nothing matches
    private String regs(String data,String rep){
        String val="0";
        if(data!=null && rep!=null){
            Pattern p = Pattern.compile(rep);
            Matcher m = p.matcher(data);
            // The try is counted only when both inputs are non-null, so null data returns "0"
            // without touching either counter.
            _regtries++;
            if(m.find()){
            	_regcount++;
                val = m.group(1);
            }
        }
        return val;
    }
    /**
     * A missed match comes back from regs as "0", so regi returns 0, not -1; -1 appears only for
     * null input. The captured group must be digits or parseInt throws NumberFormatException.
     * Example: "Signal=4" with "Signal=([0-5])" gives 4.
     */
    private int regi(String data,String rep){
        int ret=-1;
        if(data!=null && rep!=null){
            String s=regs(data,rep);
            if(s!=null){
                ret=Integer.parseInt(s);
            }
        }
        return ret;
    }
    // True when every regs() call since regcount_init() found a match
    private boolean regcount_all_ok(){
    	return _regcount==_regtries;
    }

    /**
     * Every gethtml overload forwards to gethtml_raw; use_http and timeout are not passed on, and
     * only the overloads taking extra send an added request header.
     */
    private String gethtml(String host,int port,String url){
    	return gethtml_raw(host,port,url,null);
    }
    private String gethtml(String host,int port,String url,boolean use_http){
    	return gethtml_raw(host,port,url,null);
    }
    private String gethtml(String host,int port,String url,boolean use_http,String extra){
    	return gethtml_raw(host,port,url,extra);
    }
    private String gethtml(String host,int port,String url,boolean use_http,int timeout,String extra){
    	return gethtml_raw(host,port,url,extra);
    }
    // Returns the response headers, a blank line and the body, or "" on error
    private String gethtml_raw(String host,int port,String url,String extra){
        String ret="";
        try  {
            URL u = new URL("http://" + host + ":" + port + url);
            HttpURLConnection http =(HttpURLConnection)u.openConnection();
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setRequestMethod("GET");
            // extra has the form "Name:Value", split on colons, and only the first two pieces are
            // used, so any colon inside the value cuts it short. Example: "Cookie: QSESSIONID=ab;
            // path=/" sends header "Cookie" with value " QSESSIONID=ab; path=/".
            if(extra!=null && extra.length()>0){
            	String[] extras=extra.split(":");
            	if(extras.length>=2){
            		http.setRequestProperty(extras[0],extras[1]);
            	}
            }
            http.connect();
            // HttpURLConnection files the status line under a null key, which is skipped; each
            // value list prints as "[a, b]" and the substring strips the brackets, so Content-Type
            // [text/html] becomes "Content-Type: text/html".
            Map<String, List<String>> headers = http.getHeaderFields();
            if(headers!=null){
    	        for (String key : headers.keySet()) {
    	            String value = headers.get(key).toString();
    	            if(key!=null)ret+=key+": "+value.substring(1,value.length()-1)+"\n";
    	        }
        		// The body is read only when at least one header line was written, and its lines
        		// are joined without newlines. For an error status getInputStream throws
        		// IOException, and the catch then turns the whole result into "".
        		if(ret.length()>1){
        			ret+="\n";
        	        BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));
        	        while(true){
        	        	String s = br.readLine();
        	        	if(s==null)break;
        	        	ret+=s;
        	        }
        	        br.close();
        		}
            }
        } catch (MalformedURLException e) {
            ret="";
        } catch (IOException e) {
            ret="";
        }
        return (ret);
    }
    /**
     * Both posthtml overloads forward to posthtml_raw with no Referer; server_is_gl and timeout
     * are not passed on.
     */
    public String posthtml(String host,int port,String url,boolean server_is_gl,String data){
    	return posthtml_raw(host,port,url,data);
    }
    public String posthtml(String host,int port,String url,boolean server_is_gl,String data,int timeout){
    	return posthtml_raw(host,port,url,data);
    }
    /**
     * Goes through the plain-socket path and sends a Referer pointing at /html/index.html on the
     * same host.
     */
    public String posthtml_withReferer(String host,int port,String url,String data){
    	return my_posthtml(host,port,url,data, "http://"+host+"/html/index.html");
    }
    public String posthtml_raw(String host,int port,String url,String data){
    	return posthtml_raw(host,port,url,data,null);
    }
    // Plain-socket HTTP/1.0 POST; returns the body only on status 200
    public String my_posthtml(String host,int port,String url,String data,String referer){
        String ret="";
        // The socket is created before the try so that the finally block can close it on every
        // path.
        Socket skt = new Socket();
        try  {
    		skt.connect(new InetSocketAddress(host,port),SocketConnectTimeout);  
    		skt.setSoTimeout(DefaultTimeout);
    		OutputStreamWriter out = new OutputStreamWriter(skt.getOutputStream());
    	    out.write("POST "+url+" HTTP/1.0\r\n");
    	    // The port is added to the Host header only when it is not 80.
    	    out.write("Host: "+((port!=80)?(host+":"+port):host)+"\r\n");
    	    if(referer!=null){
    	    	out.write("Referer: "+referer+"\r\n");
    	    }
    	    // The length counts data plus the trailing CRLF in chars, which equals the byte count
    	    // only while data is single-byte. Example: "operation_type=get&pname=" has 25 chars,
    	    // giving 27.
    	    out.write("Content-Length: "+(data.length()+2)+"\r\n");
    	    out.write("\r\n");
    	    out.write(data+"\r\n");
    	    out.flush();
    	    BufferedReader in = new BufferedReader(new InputStreamReader(skt.getInputStream()));
    	    // The first line is the status line; "HTTP/1.1 200 OK" yields 200. A missing line or
    	    // an unmatched one gives 0 or -1, so ret stays "".
    	    String work=in.readLine();
    	    int code=regi(work,"HTTP/1\\.[01] (\\d\\d\\d)");
    	    if(code==200){
    	    	// Every remaining line is appended with no separator, headers and the blank line
    	    	// included; the loop ends when the server closes the connection, and a read
    	    	// stalled longer than DefaultTimeout throws.
    	    	while(true){
    	    		work=in.readLine();
        	    	if(work!=null){
        	    		ret+=work;
        	    	}else{
        	    		break;
        	    	}
    	    	}
    	    }
    	    in.close();
    	    out.close();
    	    skt.close();
        }catch(Exception e){
            // On failure the result is the exception text, not "", so callers get a non-empty
            // string that their patterns will not match.
            ret=e.toString();
            Log.d("007z",ret);
        }finally{
            // Closing the socket also closes its streams, on the error paths too.
            try{ skt.close(); }catch(IOException e){}
        }
        return (ret);
    }
    public String posthtml_raw(String host,int port,String url,String data,String referer){
        String ret="";
        try  {
            // Port 80 is left out of the URL; other ports are written as ":port".
            URL u = new URL("http://" +host+ ((port!=80)?(":" + port + url):(url)));  
            HttpURLConnection http = (HttpURLConnection)u.openConnection();  
            http.setConnectTimeout(5000);
            http.setReadTimeout(5000);
            http.setRequestMethod("POST");  
            if(referer!=null){
            	http.setRequestProperty("Referer", referer);
            }
            // setDoOutput makes the connection send data, plus a newline, as the request body.
            http.setDoOutput(true); 
            OutputStreamWriter osw = new OutputStreamWriter(http.getOutputStream());  
            osw.write(data+"\n");  
            osw.flush();  
            osw.close();
            // Unlike gethtml_raw, the blank separator and the body are added even when no header
            // line was written.
            Map<String, List<String>> headers = http.getHeaderFields();
            if(headers!=null){
    	        for (String key : headers.keySet()) {
    	            String value = headers.get(key).toString();
    	            if(key!=null)ret+=key+": "+value.substring(1,value.length()-1)+"\n";
    	        }
    	        ret+="\n";
                BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream()));
                while(true){
                	String s = br.readLine();
                	if(s==null)break;
                	ret+=s;
                }
                br.close();
            }
        } catch (MalformedURLException e) {
            ret="";
        } catch (IOException e) {
            ret="";
        }
        return (ret);
    }

    /**
     * These helpers query _host, on port 80 unless a port is given, and go through gethtml, so
     * failures come back as "".
     */
    public String get(int timeout, String url){
    	return gethtml(_host,80,url,true,timeout,"");
    }
    public String get(String url){
    	return gethtml(_host,80,url,true);
    }
    public String get(String url, int port){
    	return gethtml(_host,port,url,true);
    }
    public String get(String host, int port,String url,boolean use_http){
    	return gethtml(host,port,url,use_http);
    }

    // require value
    private String _nmode="";
    private String _mode;
    private boolean _connect;
    private int  _signal;
    private int  _batt;
    private boolean _charge;
    /**
     * Starts at -1 so that the first 007z poll can never count as a battery drop.
     */
    private int _007z_prev_batt=-1;
    private int _007z_batt_count=0;

    // Runs get_info_() on a worker thread and gives up after a fixed wait
    public boolean get_info(){
        // The worker writes get_info_ret; the caller waits 8000 ms for Model_BF01B and 4000 ms for
        // all other models.
        Thread tr = new Thread() {
            public void run() {
            	get_info_ret = get_info_();
            }
        };
        tr.start();
        try {
        	if(_model==getinfo.Model_BF01B){
        		tr.join(8000L);
        	}else{
        		tr.join(4000L);
        	}
		} catch (InterruptedException e) {
			return false;
		}
        // If the worker is still running, get_info_ret still holds the previous poll's result
        // (false before the first one), and that value is what gets returned.
        if(tr.isAlive()){
            tr.interrupt();
        }
    	return get_info_ret;
    }
    private boolean get_info_ret;
    /**
     * Model_GP02 and Model_GP02_ share one parser, which checks _model itself. A model with no
     * case returns false and leaves every field unchanged.
     */
    public boolean get_info_(){
    	boolean ret=false;
    	switch(_model){
	    	case getinfo.Model_Tether:
	    		ret=get_tether_info();
	    		break;
	    	case getinfo.Model_007z:
	    		ret=get_007z_info();
	    		break;
	    	case getinfo.Model_BF01B:
	    		ret=get_bf01b_info();
	    		break;
	    	case getinfo.Model_L09C:
	    		ret=get_l09c_info();
	    		break;
	    	case getinfo.Model_D25HW:
	    		ret=get_d25hw_info();
	    		break;
	    	case getinfo.Model_GP01:
	    		ret=get_gp01_info();
	    		break;
	    	case getinfo.Model_GP02:
	    		ret=get_gp02_info();
	    		break;
	    	case getinfo.Model_GP02_:
	    		ret=get_gp02_info();
	    		break;
	    	case getinfo.Model_DATA06:
	    		ret=get_data06_info();
	    		break;
	    	case getinfo.Model_SB101SI:
	    		ret=get_101si_info();
	    		break;
	    	case getinfo.Model_GL01P:
	    		ret=get_gl01p_info();
	    		break;
	    	case getinfo.Model_GL02P:
	    		ret=get_gl02p_info();
	    		break;
    	}
    	return ret;
    }
    /**
     * Fills the status fields directly without polling; _nmode and _isValid keep their values.
     */
    public void set_info(int signal, int batt, boolean connect, boolean charge, String mode){
        _signal=signal;
        _batt=batt;
        _connect=connect;
        _charge=charge;
        _mode=mode;
    }
    private int _model;
    private String _host;
    /**
     * Only get_007z_info sets this flag.
     */
    private boolean _isValid;
    /**
     * After a successful login this holds "Cookie: QSESSIONID=...; path=/", which the 101si
     * requests pass as the extra header.
     */
    private String _cookie;
	public int getSignal(){
		return _signal;
	}
	public int getBattrey(){
		return _batt;
	}
	public String getMode(){
		return _mode;
	}
	public String getNMode(){
		return _nmode;
	}
	public boolean isConnected(){
		return _connect;
	}
	public boolean isCharging(){
		return _charge;
	}
	public boolean isValid(){
		return _isValid;
	}



	public boolean get_tether_info(){
        boolean ret=false;
        // An unreachable host gives "" here, which passes the null test; every pattern then misses
        // and regcount_all_ok returns false.
        String data = gethtml(_host,58888,"/");
        if(data!=null){
            regcount_init();
            // The 0..5 value is shifted down one and capped: Signal=5 gives 4 and then 3, Signal=1
            // gives 0, and Signal=0 stays 0.
            _signal=regi(data,"Signal=([0-5])");
            if(_signal>0)_signal--;
            if(_signal>3)_signal=3;
            _batt=regi(data,"Battery=([0-4])");
            _connect=true;
            // The greedy group runs up to the last "Asu" in the page.
            _mode=regs(data,"NetworkName=(.+)Asu");
            _charge=false;
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_007z_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/login.asp");
        if(data!=null){
            regcount_init();
            _signal=regi(data,"signalbar = '([0-3])'");
            String net=regs(data,"network_type = '(.+?)'");
            // The "No Service" network type overrides the bar count with -1.
            if(net.equals("No Service"))_signal=-1;
            _mode=regs(data,"network_provider = 'DATA (.+?)'");
            _batt=regi(data,"battery_value = '([0-4])'");
            String cnct=regs(data,"ppp_status = '(.+?)'");
            if(cnct.equals("ppp_connected")){
                _connect=true;
            }else{
                _connect=false;
            }
            // Any nonzero charging digit counts as charging; a miss gives 0, so not charging.
            _charge=(regi(data,"battery_charging = '([0-4])'")!=0);
            _isValid=regcount_all_ok();
            // A poll where the battery level drops to 0 from above 1 returns false until ten such
            // polls have come in a row. The fields are already overwritten by then. The tenth poll
            // resets the count and records the level.
            if(_007z_prev_batt>1 && _batt==0){
                _007z_batt_count++;
                if(_007z_batt_count<10){
                    return ret;
                }
            }
            _007z_batt_count=0;
            _007z_prev_batt=_batt;
            ret=_isValid;
        }
        return ret;
	}
	public boolean get_bf01b_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/top_binfo.html");
        if(data!=null){
            regcount_init();
            String s;
            // The rssi image name maps weak, medium and strong to 1, 2 and 3; any other name, or a
            // miss ("0"), leaves 0.
            s=regs(data,"\\/rssi_(.+?)\\.png");
            _signal=0;
            if(s.equals("weak"))_signal=1;
            if(s.equals("medium"))_signal=2;
            if(s.equals("strong"))_signal=3;
            _mode="unknown";
            if(reg(data,"=TBL_C_WAN_WLAN "))_mode="WLAN";
            if(reg(data,"=TBL_C_3GHSPA "))_mode="3G";
            // Matches link names such as 10BaseT, 100BaseTX or 1000BaseT; a wired link reports
            // mode LAN and signal -1. These reg checks are not counted.
            if(reg(data,"10{1,3}BaseTX?")){
            	_mode="LAN";
            	_signal=-1;
            }
            // The percentage after two tabs is put into five bands: 70 gives 3, 15 gives 0, and a
            // miss (0) gives 0.
            int bat=regi(data,"\\t\\t([0-9]{1,3})\\%");
            if(bat>80)_batt=4;
            else if(bat>60)_batt=3;
            else if(bat>35)_batt=2;
            else if(bat>15)_batt=1;
            else _batt=0;
            _connect=true;
            _charge=false;
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_l09c_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/json/status.json");
        if(data!=null){
            regcount_init();
            // The class [3GLTE]+ captures a run of those letters, such as "LTE" or "3G".
            _mode=regs(data,"Network selection.*?([3GLTE]+)");
            // The digit is shifted down one and anything outside 0..3 becomes 0: 5 gives 4 and
            // then 0, and a miss gives -1 and then 0.
            _signal=regi(data,"Signal strength.*?([0-9])")-1;
            if(_signal<0 || _signal>3)_signal=0;
            _batt=-1;
            _connect=true;
            _charge=false;
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_d25hw_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/en/conn.asp");
        if(data!=null){
            regcount_init();
            // Two shifts fold 0..5 into 0..3: 1 gives 0, 2 gives 1, 3 and 4 both give 2, and 5
            // gives 3.
            _signal=regi(data,"ievdoState = ([0-5])");
            if(_signal>0)_signal--;
            if(_signal>2)_signal--;
            _batt=-1;
            _connect=true;
            _mode="UMTS";
            _charge=false;
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_gp02_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/api/monitoring/status");
        if(data!=null){
            regcount_init();
            // The strength is split into fifths, then 2 is taken off above 4 and 1 otherwise: 100
            // gives 5 then 3, 80 gives 4 then 3, 60 gives 2, and 19 gives -1.
            _signal=regi(data,"<SignalStrength>([0-9]+)<\\/SignalStrength>")/20;
            _signal-=(_signal>4)?2:1;
            _batt=regi(data,"<BatteryLevel>([0-4])<\\/BatteryLevel>");
            // Status codes outside the four listed constants, a miss (0) included, leave _connect
            // as the previous poll set it.
            switch(regi(data,"<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")){
            case GP02_PPP_CONNECTED:
                _connect=true;
                break;
            case GP02_PPP_DISCONNECTING:
            case GP02_PPP_CONNECTING:
            case GP02_PPP_DISCONNECTED:
                _connect=false;
                break;
            }
            int type=regi(data,"<CurrentNetworkType>([0-9]+)<\\/CurrentNetworkType>");
            // Types 4 and up default to "3G" and lower ones to "2G"; types 0..10 are then looked
            // up at index type+1, so type 5 gives "HSDPA", type 10 gives "???", and a miss (0)
            // gives "No Service".
            _mode=(type>=4)?"3G":"2G";
            if(type>=0 && type+1<GP02_NETTYPE.length){
            	_mode=GP02_NETTYPE[type+1];
            }
            _charge=reg(data,"<BatteryStatus>1<\\/BatteryStatus>");
            // Model_GP02_ always reports the fixed label at index 0, whatever the network type.
            if(_model==getinfo.Model_GP02_)_mode=GP02_NETTYPE[0];
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_gp01_info(){
        boolean ret=false;
		String data="operation_type=get&pname=";
        // posthtml_raw returns "" rather than null on failure, so the parse still runs and the
        // counters report the misses.
        data=posthtml(_host,80,"/status.cgi/",true,data);
        if(data!=null){
            regcount_init();
            _signal=regi(data,"<SignalStrength>([0-9]+)<\\/SignalStrength>");
            // Values above 4 become 3 and the rest drop by one: 4 gives 3, 1 gives 0, 0 gives -1.
            _signal=(_signal>4)?3:_signal-1;
            _batt=regi(data,"<BatteryLevel>([0-4])<\\/BatteryLevel>");
            // GP01 uses status codes 0..3; any other value leaves _connect unchanged.
            switch(regi(data,"<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")){
            case GP01_PPP_CONNECTED:
                _connect=true;
                break;
            case GP01_PPP_CONNECTING:
            case GP01_PPP_DISCONNECTED:
            case GP01_PPP_DISCONNECTING:
                _connect=false;
                break;
            }
            int ch=regi(data,"<BatteryStatus>([01])<\\/BatteryStatus>");
            if(ch==0){
            	_charge=false;
            }else{
            	_charge=true;
            }
            _mode=GP02_NETTYPE[0];
            ret=regcount_all_ok();
        }
        return ret;
	}
	public boolean get_gl01p_info(){
        boolean ret=false;
        String data = gethtml(_host,80,"/api/monitoring/status");
        if(data!=null){
            regcount_init();
            // The icon level is shifted down one and floored at -1, so a miss (0) gives -1.
            _signal=regi(data,"<SignalIcon>([0-9]+)<\\/SignalIcon>")-1;
            _signal=Math.max(_signal, -1);
            _batt=regi(data,"<BatteryLevel>([0-4])<\\/BatteryLevel>");
            switch(regi(data,"<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")){
            case GP02_PPP_CONNECTED:
                _connect=true;
                break;
            case GP02_PPP_DISCONNECTING:
            case GP02_PPP_CONNECTING:
            case GP02_PPP_DISCONNECTED:
                _connect=false;
                break;
            }
            int type=regi(data,"<CurrentNetworkType>([0-9]+)<\\/CurrentNetworkType>");
            _mode="3G";
            // Network types 19 and above are shown as 4G.
            if(type>=19)_mode="4G";
            _charge=reg(data,"<BatteryStatus>1<\\/BatteryStatus>");
            data = gethtml(_host,80,"/api/net/network");
            // Only modes 0, 5 and 2 are mapped; any other value, or a failed second request,
            // leaves _nmode as it was.
            switch(regi(data,"<NetworkMode>(\\d+)</NetworkMode>")){
	            case 0:
	            	_nmode="3G/4G";
	            	break;
	            case 5:
	            	_nmode="4G";
	            	break;
	            case 2:
	            	_nmode="3G";
	            	break;
            }
            // The result is true for any fetched data and does not depend on whether the patterns
            // matched.
            ret=true;
        }
        return ret;
	}
	public boolean get_gl02p_info(){
        boolean ret=false;
        // Both requests here use the socket POST with a Referer, so a failure returns exception
        // text instead of "".
        String data = posthtml_withReferer(_host,80,"/api/status.cgi","operation_type=get&pname=");
        if(data!=null){
            regcount_init();
            _signal=regi(data,"<CellinfoSignalLevel>([0-9]+)</CellinfoSignalLevel>")-1;
            _signal=Math.max(_signal, -1);
            _batt=regi(data,"<BatteryLevel>([0-4])</BatteryLevel>");
            // Only ConnectionStatus 2 counts as connected.
            _connect=(regi(data,"<ConnectionStatus>([0-9]+)</ConnectionStatus>")==2);
            _charge=false;
            int type=regi(data,"<CurrentNetworkType>([0-9]+)</CurrentNetworkType>");
            _mode="3G";
            // Type 0 forces signal -1 and keeps "3G"; types 8 and up report 4G.
            if(type==0){
            	_signal=-1;
            }else if(type>=8){
            	_mode="4G";
            }
            data = posthtml_withReferer(_host,80,"/api/syscfg.cgi","operation_type=get&pname=");
            // A miss returns "0", which falls through to "3G/4G".
            String nw=regs(data,"<NetworkBand>(.*?)</NetworkBand>");
            if("WCDMAONLY".equals(nw)){
            	_nmode="3G";
            }else if("LTEONLY".equals(nw)){
            	_nmode="4G";
            }else{
            	_nmode="3G/4G";
            }
            ret=true;
        }
        return ret;
	}
	public boolean get_data06_info(){
        boolean ret=false;
		String data="operation_type=get&pname=";
        data=posthtml(_host,80,"/logo.cgi",true,data);
        if(data!=null){
            regcount_init();
            // Same mapping as GP01: values above 4 give 3 and the rest drop by one.
            _signal=regi(data,"<EvdoState>([0-9]+)<\\/EvdoState>");
            _signal=(_signal>4)?3:_signal-1;
            _batt=regi(data,"<BatteryLevelState>([0-4])<\\/BatteryLevelState>");
            // Only WanState 1 counts as connected.
            _connect=(regi(data,"<WanState>([0-9]+)<\\/WanState>")==1);
            int ch=regi(data,"<BatteryState>([01])<\\/BatteryState>");
            if(ch==0){
            	_charge=false;
            }else{
            	_charge=true;
            }
            _mode=GP02_NETTYPE[0];
            ret=regcount_all_ok();
        }
        return ret;
	}
	public void set_101si_cookie(String s){
		_cookie=s;
	}
	public boolean get_101si_cookie(String id,String pw){
		// When both fields are empty, a built-in default account is used instead.
		if(id.length()==0 && pw.length()==0){
			id="user";
			pw="0000";
		}
		// Both credentials are URL-encoded into the query string, and the raw call is used so that
		// the response headers are searchable for Set-Cookie.
		String data=gethtml_raw(_host,80,"/cgi-bin/login_proc.cgi?id="+Uri.encode(id)+"&pw="+Uri.encode(pw),null);
		// The capture keeps "QSESSIONID=<hex>; path=/"; a miss leaves "0".
		_cookie=regs(data,"[Ss]et-[Cc]ookie: (QSESSIONID=[\\da-f]+; path=/)");
		boolean ret=false;
		if(!_cookie.equals("0")){
			// Login succeeds only when a cookie was issued and a fixed error text is absent from
			// the page; the "Cookie: " prefix gives the Name:Value form that gethtml_raw splits.
			if(regs(data,"\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093").equals("0")){
				ret=true;
				_cookie="Cookie: "+_cookie;
			}
		}
		return ret;
	}
	public boolean set_101si_netmode(int n){
		// n goes into the query unchecked and the reply is ignored, so the result is true whatever
		// the router did.
		gethtml(_host,80,"/cgi-bin/03act_proc01.cgi?mode=act&act="+n,true,_cookie);
		return true;
	}
	public boolean get_101si_info(){
        boolean ret=false;
		// Needs _cookie from get_101si_cookie or set_101si_cookie; while it is null, no Cookie
		// header is sent.
		String data=gethtml(_host,80,"/cgi-bin/00common_ajax.cgi",true,_cookie);
        if(data!=null){
        	regcount_init();
        	_signal=regi(data,"level:'(\\d)'")-1;
        	_batt=regi(data,"power:'(\\d)'");
        	// Power levels 3 and above are reported as 4.
        	if(_batt>=3)_batt=4;
        	_charge=(regi(data,"charging:'(\\d)'")!=0);
        	int cnct=regi(data,"conn_status_str:'(\\d)");
        	// Only a first status digit of 5 counts as connected.
        	ret=(cnct==5);
        	_connect=ret;
        	data=gethtml(_host,80,"/cgi-bin/03act.cgi",true,_cookie);
        	// The single bracketed character must be a digit for regi to parse it; values 1..4
        	// select a label and anything else falls back to "4G/3G".
        	int nmode=regi(data,"\\[(.)\\]\\.checked = true");
            switch(nmode){
            case 1:
              _mode="4G/3G";
              break;
            case 2:
              _mode="4G";
              break;
            case 3:
              _mode="3G";
              break;
            case 4:
              _mode="EM";
              break;
            default:
              _mode="4G/3G";
              break;
          }		
          _nmode=_mode;
          // The connection test earlier only sets _connect; the result comes from this match count
          // alone.
          ret=regcount_all_ok();
        }
        return ret;
	}
    /**
     * GP01 reports ConnectionStatus as 0..3, while GP02 uses 900..902 plus 3; the switches in the
     * parsers compare against these values.
     */
    public static final int GP01_PPP_AUTO       = 0;
    public static final int GP01_PPP_MANUAL     = 1;
    public static final int GP01_PPP_ON_DEMAND  = 2;
    public static final int GP01_PPP_CONNECTING    = 0;
    public static final int GP01_PPP_CONNECTED     = 1;
    public static final int GP01_PPP_DISCONNECTED  = 2;
    public static final int GP01_PPP_DISCONNECTING = 3;

    public static final int GP02_PPP_AUTO       = 0;
    public static final int GP02_PPP_MANUAL     = 1;
    public static final int GP02_PPP_ON_DEMAND  = 2;
    public static final int GP02_PPP_CONNECTING    = 900;
    public static final int GP02_PPP_CONNECTED     = 901;
    public static final int GP02_PPP_DISCONNECTED  = 902;
    public static final int GP02_PPP_DISCONNECTING = 3;

    /**
     * Index 0 is the fixed label used by models that report no network type; indices 1..11 are
     * looked up as network type plus one.
     */
    public static final String[] GP02_NETTYPE = {
    	"3G",
    	"No Service",
    	"GSM",
    	"GPRS",
    	"EDGE",
    	"WCDMA",
    	"HSDPA",
    	"HSUPA",
    	"HSPA",
    	"HSPA+",
    	"DC-HSDPA",
    	"???"
    };
}
