/*
 * Polls a mobile router's status over HTTP and sends it connect, disconnect and network-selection
 * commands. The constructor picks one of two paths. For the 007z model it leaves _ha null, and
 * each call builds its own httpaccess and scrapes status pages with regular expressions. For every
 * other model it creates one shared httpaccess bound to the model and copies that client's parsed
 * values. getinfo() fills the cached fields that the getters read, so the getters return the
 * initial values until it has run. On SB101SI, login() keeps the credentials that network() later
 * reuses.
 */
package info.bridania.quria.android.sb007z_status;

import android.content.Context;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class service_for_007z {
    /**
     * Form bodies posted to /goform/goform_process; connect() and network() append a lucknum_
     * field before sending.
     */
    static final String AutoConnectQuery = "goformId=NET_CONNECT&dial_mode=auto_dial&action=connect&Submit_linkset=%E9%81%A9%E7%94%A8";
    static final String ConnectQuery = "goformId=NET_CONNECT&dial_mode=manual_dial&action=connect&Submit_linkset=%E9%81%A9%E7%94%A8";
    static final String DisconnectQuery = "goformId=NET_CONNECT&dial_mode=manual_dial&action=disconnect&Submit_linkset=%E9%81%A9%E7%94%A8";
    static final String LoginQuery = "goformId=LOGIN&systemDate=&save_login=0&languageSelect=japanese&user=admin&psw=admin";
    static final String NetworkAutoQuery = "goformId=IMSI_MODE_SETTING&imsiOption=auto&imsi_mode=auto&imsi_option=manualSBM&imsiSettingApply=%E9%81%A9%E7%94%A8";
    static final String NetworkMainQuery = "goformId=IMSI_MODE_SETTING&imsiOption=manualSBM&imsi_mode=manual&imsi_option=manualSBM&imsiSettingApply=%E9%81%A9%E7%94%A8";
    static final String NetworkSubQuery = "goformId=IMSI_MODE_SETTING&imsiOption=manualEM&imsi_mode=manual&imsi_option=manualEM&imsiSettingApply=%E9%81%A9%E7%94%A8";

    /**
     * Appended as the lucknum_* form field to every goform post this class makes.
     */
    private int lucknum = 531513;

    private String _host = "192.168.3.1";
    /**
     * Stays -1 until the constructor stores the caller's model; login() and network() compare it
     * after masking with Model_Mask, while the constructor compares the raw value.
     */
    private int _model = -1;
    private String _id;
    private String _pw;

    private httpaccess _ha = null;
    /**
     * Set after the first read in getinfo(), whether it succeeds or fails, so only a failed read
     * that comes before any other read makes getinfo() return false.
     */
    private boolean login_ok = false;

    private int _signal = 0;
    private int _wifi = 0;
    private int _batt = 0;
    private String _network = "";
    private String _netmode = "";
    private String _conmode = "";
    private String _constate = "";
    private boolean _charge = false;
    private int _infocount = 0;

    // ----------
    // Constructor
    // ----------
    service_for_007z(String host, int model) {
	_host  = host;
	_model = model;

	// Only non-007z models get the shared client; getinfo() tests _ha for null to choose the
	// scraping path.
	if (_model != getinfo.Model_007z) {
	    _ha = new httpaccess(_host);
	    _ha.router_select(_model);
	}
    }

    // ----------
    // Search for matched string
    // ----------
    private static boolean reg(String text, String patten) {
        boolean result = false;

        if (text != null) {
            Pattern p = Pattern.compile(patten);
            Matcher m = p.matcher(text);

            result = m.find();
        }

        return result;
    }

    // ----------
    // Search and get string
    // ----------
    private static String regs(String text, String pattern) {
	String result = null;

        if (text != null) {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(text);

            if (m.find()) {
                result = m.group(1);
            }
        }

        return result;
    }

    // Returns -1 when nothing matches
    private static int regi(String text, String pattern) {
	// Example: text holding signalbar = '2' with pattern signalbar = '([0-3])' gives 2; no match
	// gives -1.
	String m = regs(text, pattern);
	return m == null ? -1 : Integer.parseInt(m);
    }

    // ----------
    // Login to router
    // ----------
    public boolean login(Context ctx, String id, String pw) {

	// Only the 007z family posts a login form here; it ignores id and pw, succeeds when the reply
	// body is non-empty, and then pauses 300 ms. SB101SI stores the credentials for network() and
	// returns the cookie result. Other families return true without sending any request.
	if ((_model & getinfo.Model_Mask) == getinfo.Model_007z) {

		// -------------------------------------------------------

		httpaccess ha = new httpaccess(_host);
		String s;

		s = "goformId=LOGIN&systemDate=&save_login=0&languageSelect=japanese&user=admin&psw=admin&lucknum_LOGIN=" + lucknum;
		String t = ha.posthtml(_host, 80, "/goform/goform_process", false, s);

		Log.d("007z", "007z-LOGIN : " + s);
		if (t == null || t.length() <= 0) {
	        	Log.d("007z", "Login-Error");
			return false;
		} else {
	        	Log.d("007z", "Login-OK.");
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	} else if ((_model & getinfo.Model_Mask) == getinfo.Model_SB101SI) {

		// -------------------------------------------------------
		_id = id;
		_pw = pw;

		return _ha.get_101si_cookie(_id, _pw);

	}

        return true;
    }

    // -------------------------------------------------------
    // Update router information
    public boolean getinfo() {

	// On the shared-client path a failed read keeps the previous cached values; the 007z path
	// always returns true.
	if (_ha == null) {
		getinfo_007z();
	} else {
		boolean r;

		if ((r = _ha.get_info())) {
			_signal = _ha.getSignal();
			// The shared client gives no Wi-Fi client count, so -1 is stored, the same value the
			// 007z path uses when Wi-Fi is off.
			_wifi   = -1;
			_batt   = _ha.getBattrey();
			_network = _ha.getMode();
			_netmode = _ha.getNMode();
			_conmode = "";
			_charge  = _ha.isCharging();
			_constate = _ha.isConnected()?"Connected":"Disconnected";
			_infocount++;
			login_ok = true;
		} else {
			if (!login_ok) {
				login_ok = true;
				return false;
			}
		}
	}

        return true;
    }

    /**
     * Reads three pages in turn and updates only the fields whose page came back non-empty, so a
     * failed page leaves the earlier values in place; _infocount still rises even if all three
     * fail.
     */
    private void getinfo_007z() {
        httpaccess ha;
        String s;

        ha = new httpaccess();
        s  = ha.get(_host, 80, "/login.asp", true);
        if (s != null && s.length() > 0) {
            // regi returns -1 when a marker is missing, so the signal and battery fields can hold
            // -1.
            _signal   = regi(s, "signalbar = '([0-3])'");
            if (reg(s, "wifi_status = '1'")) {
                _wifi = regi(s, "wifi_access_count = '([0-9]+?)'");
            } else {
                _wifi = -1;
            }
            _batt   = regi(s, "battery_value = '([0-4])'");
            if (reg(s, "battery_charging = '1'")) {
                // Charging is encoded as a negative level, e.g. battery_value '3' with
                // battery_charging '1' gives -3.
                _batt *= -1;
            }
            // Only the MAIN or SUB word is captured, so the prefix is added back: 'DATA SUB' ends
            // as DATA SUB, and anything else becomes No service.
            _network = regs(s, "network_provider = 'DATA (MAIN|SUB)'");
            if (_network != null) {
                _network = "DATA " + _network;
            } else {
                _network = "No service";
            }
            _constate = regs(s, "ppp_status = 'ppp_(disconnected|connected)'");
            _constate = (_constate != null && _constate.equals("connected"))?"Connected":"Disconnected";
            _charge   = regi(s, "battery_charging = '([0-4])'") != 0;
        }

        s  = ha.get(_host, 80, "/air_network/net_connect.asp", true);
        if (s != null && s.length() > 0) {
            _conmode = regs(s, "dial_mode = '([a-z_]+?)'");
            // Reduced to one letter: A for auto_dial, and M for any other value, including a
            // missing one.
            _conmode = (_conmode != null && _conmode.equals("auto_dial"))?"A":"M";
        }

        s  = ha.get(_host, 80, "/air_network/imsi_setting.asp", true);
        if (s != null && s.length() > 0) {
            // Stays null when the marker is missing; get_netmode() turns null into an empty
            // string.
            _netmode = regs(s, "imsiMode= '(.+?)'");
        }
        _infocount++;
    }

    // ----------
    // Getter
    // ----------
    public int getInfoCount() { return _infocount; }
    public int get_signal() { return _signal; }
    public int get_wifi()   { return _wifi; };
    public int get_batt()   { return _batt; }
    public String get_netmode() { return _netmode == null?"":_netmode; }
    public String get_network() { return _network == null?"":_network; }
    public String get_conmode() { return _conmode == null?"":_conmode; }
    /**
     * _constate starts empty and a successful read sets it to Connected or Disconnected, so this
     * is false until a read reports Connected.
     */
    public boolean get_connected() { return _constate.equals("Connected"); }
    public boolean get_chargeing() { return _charge; }

    // ----------
    // Connect
    // ----------
    void connect(boolean auto, boolean cnct) {
        httpaccess ha;
        String s;

	// auto takes precedence: auto=true always sends the auto-dial connect, and cnct only chooses
	// between connect and disconnect in manual mode.
	s = (auto?AutoConnectQuery:cnct?ConnectQuery:DisconnectQuery);
	s = s + "&lucknum_NET_CONNECT=" + lucknum;

	ha = new httpaccess();
        ha.posthtml(_host, 80, "/goform/goform_process", true, s);

	// The call blocks for 300 ms after the post, whatever the post returned.
	try {
	    Thread.sleep(300);
	} catch (InterruptedException e) {
	    e.printStackTrace();
	}
    }


    // ----------
    // Network select
    // ----------
    void network(boolean auto, boolean main) {
	// SB101SI refreshes its cookie with the credentials kept by login() before setting the mode,
	// coded as 1 auto, 2 main, 3 sub; other families post the matching IMSI form.
	if ((_model & getinfo.Model_Mask) == getinfo.Model_SB101SI) {
		_ha.get_101si_cookie(_id, _pw);

		_ha.set_101si_netmode(auto ? 1:main?2:3);
	} else {
		httpaccess ha;
		String s;

		// auto takes precedence over main, as in connect().
		s = (auto?NetworkAutoQuery:main?NetworkMainQuery:NetworkSubQuery);
		s = s + "&lucknum_IMSI_MODE_SETTING=" + lucknum;

		ha = new httpaccess();
		ha.posthtml(_host, 80, "/goform/goform_process", true, s);

		try {
		    Thread.sleep(300);
		} catch (InterruptedException e) {
		    e.printStackTrace();
		}
	}
    }

}
