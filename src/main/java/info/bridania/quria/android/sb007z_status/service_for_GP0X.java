/*
 * Drives several router families over HTTP: logging in and out, reading and setting the data
 * network mode, and dialing or hanging up. Each public method branches on the model value. login,
 * logout, getMode and setMode mask it with Model_Mask and handle the GL01P and GL02P families,
 * while connect uses the full value and handles GP01 and GP02. Mode and connection requests go
 * through the shared _http client built for the host, while login and logout create a fresh
 * httpaccess on each call. Success is mostly judged by searching the reply body for a per-model
 * marker string.
 */
package info.bridania.quria.android.sb007z_status;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class service_for_GP0X {
    private String _host;
    private int _model;
    private httpaccess _http;

    // ----------
    // Search for matched string
    // ----------
    private boolean reg(String text, String patten) {
	if (text == null) {
	    return false;
	}

	Pattern p = Pattern.compile(patten);
	Matcher m = p.matcher(text);

	return m.find();
    }

    // ----------
    // Search and get string
    // ----------
    private String regs(String text, String pattern) {
	// Returns "0" rather than null when nothing matches, so regi yields 0 for a missing tag and -1
	// only for null text or pattern.
	String result = "0";

	if (text != null && pattern != null) {
	    Pattern p = Pattern.compile(pattern);
	    Matcher m = p.matcher(text);

	    if (m.find()) {
		result = m.group(1);
	    }
	}

	return result;
    }

    private int regi(String text, String pattern) {
	int result = -1;

	if (text != null && pattern != null) {
	    String m = regs(text, pattern);

	    if (m != null) {
		result = Integer.parseInt(m);
	    }
	}

	return result;
    }


    // ----------
    // GL01P
    // ----------
    private static final String GL01P_Path     = "/api/net/network";
    private static final String GL01P_Response = "<response>OK</response>";
    private static final String GL01P_SetAuto  = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><NetworkMode>0</NetworkMode><NetworkBand></NetworkBand></request>";
    private static final String GL01P_SetLTE   = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><NetworkMode>5</NetworkMode><NetworkBand></NetworkBand></request>";
    private static final String GL01P_Set3G    = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><NetworkMode>2</NetworkMode><NetworkBand></NetworkBand></request>";
    static public final int GL01P_Auto = 0;
    static public final int GL01P_3G   = 1;
    static public final int GL01P_LTE  = 2;

    // ----------
    // GL02P
    // ----------
    private static final String GL02P_Path     = "/api/syscfg.cgi";
    private static final String GL02P_Response = "<State>0</State>";
    private static final String GL02P_SetAuto  = "operation_type=set&pname=<?xml version=\"1.0\" encoding=\"utf-8\" ?><submit>\n<NetworkBand>Auto</NetworkBand>\n</submit>\n";
    private static final String GL02P_SetLTE   = "operation_type=set&pname=<?xml version=\"1.0\" encoding=\"utf-8\" ?><submit>\n<NetworkBand>LTEONLY</NetworkBand>\n</submit>\n";
    private static final String GL02P_Set3G    = "operation_type=set&pname=<?xml version=\"1.0\" encoding=\"utf-8\" ?><submit>\n<NetworkBand>WCDMAONLY</NetworkBand>\n</submit>\n";
    static public final int GL02P_Auto = 0;
    static public final int GL02P_3G   = 1;
    static public final int GL02P_LTE  = 2;


    // ----------
    // GP01
    // ----------
    private static final String GP01_Path               = "/dial.cgi";
    /**
     * Used as a regular expression: either label counts as success, so one marker serves both
     * connect and disconnect.
     */
    private static final String GP01_Response           = "label_verifying_done|label_disconnection_succeed";
    private static final String GP01_Connect_Query      = "operation_type=set&data=<?xml version=\"1.0\" encoding=\"utf-8\"?><submit><Action>connect</Action></submit>";
    private static final String GP01_Disconnect_Query   = "operation_type=set&data=<?xml version=\"1.0\" encoding=\"utf-8\"?><submit><Action>disconnect</Action></submit>";

    // ----------
    // GP02
    // ----------
    private static final String GP02_Path               = "/api/dialup/dial";
    private static final String GP02_Response           = "<response>OK</response>";
    /**
     * GP02 sends Action 1 to connect and Action 0 to disconnect.
     */
    private static final String GP02_Connect_Query      = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><Action>1</Action></request>";
    private static final String GP02_Disconnect_Query   = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><Action>0</Action></request>";


    // ----------
    // Constructor
    // ----------
    public service_for_GP0X(String host, int model) {
	_host  = host;
	_model = model;
	// Shared client used by getMode, setMode and connect.
	_http = new httpaccess(_host);
    }

    // ----------
    // Base64 encoder
    // ----------
    private static String substr(String s, int start) {
        // Returns the one-character string at start, or a NUL string when start is past the end.
        return s.length() <= start ? "\0":s.substring(start, start+1);
    }

    private static int charAt(String s, int index) {
        // Treats positions past the end as 0, so a short last group of three is zero-filled.
        return s.length() <= index ? 0:s.charAt(index);
    };

    private static final String Base64Key =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /**
     * Encodes the low 8 bits of each char as Base64: every three chars give 24 bits, which are
     * split into four 6-bit indexes into Base64Key.
     */
    private static String base64enc(String v) {
        StringBuilder result = new StringBuilder();
        int len = v.length();

        for (int i = 0; i < len; i += 3) {
            result.append(substr(Base64Key,  ((charAt(v, i+0) & 0xfc) >> 2)));
            result.append(substr(Base64Key, (((charAt(v, i+0) & 0x03) << 4)
                                            | ((charAt(v, i+1) & 0xf0) >> 4))));
            result.append(substr(Base64Key, (((charAt(v, i+1) & 0x0f) << 2)
                                            | ((charAt(v, i+2) & 0xc0) >> 6))));
            result.append(substr(Base64Key,  ( charAt(v, i+2) & 0x3f)));
        }

        // A partial last group produces extra characters from zero bits; these are cut off and
        // replaced with '='. Example: len 2 keeps (2*4+3)/3 = 3 chars and adds 4-3 = 1 '='; len 1
        // keeps 2 chars and adds 2 '='.
        if (v.length() %3 == 0) {
            return result.toString();
        } else {
            String s = "===";
            String r = result.substring(0, (len*4+3)/3);
            r = r + s.substring(0, 4-(len*4+3)/3%4);
            return r;
        }
    }

    // ----------
    // Login to router
    // ----------
    public boolean login(String id, String pw) {
        httpaccess ha;
        String s;

        ha = new httpaccess();

        switch (_model & getinfo.Model_Mask) {
            case getinfo.Model_GL01P:
                // Only when both id and pw are empty does GL01P fall back to admin/admin; the
                // password is sent Base64-encoded inside the XML.
                if (id.length() == 0 && pw.length() == 0){
                    id = "admin";
                    pw = "admin";
                }

                s = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><Username>";
                s = s + id + "</Username><Password>" + base64enc(pw) + "</Password></request>";
                s = ha.posthtml(_host, 80, "/api/user/login", true, s);

                if (s != null && s.length() != 0) {
        		try {
        		    Thread.sleep(300);
        		} catch (InterruptedException e) {
        		    e.printStackTrace();
        		}
        		// The OK marker is checked only after the 300 ms pause, and an empty or null reply
        		// fails.
        		if (reg(s, GL01P_Response)) {
        		    return true;
        		}
                }
                return false;

            case getinfo.Model_GL02P:
        	Log.d("007z", "GL02P login()");

        	// GL02P posts a fixed form whatever id and pw are, and any non-empty reply counts as
        	// success.
        	s = "operation_type=set&data=admin";
        	s = ha.posthtml_withReferer(_host, 80, "/api/login.cgi", s);

    		return s.length() > 0;

        }

        // The other models (GP01, GP02) take no login.
        return true;
    }


    /**
     * GL01P succeeds when the post returns non-null, then pauses 300 ms; GL02P posts and returns
     * true whatever the reply; any other family returns false, whereas login() returns true for
     * them.
     */
    public boolean logout() {
        httpaccess ha;
        String s;

        ha = new httpaccess();

        switch (_model & getinfo.Model_Mask) {
            case getinfo.Model_GL01P:
                s = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><request><Logout>1</Logout></request>";
                if (ha.posthtml(_host, 80, "/api/user/logout", true, s) == null) {
                    return false;
                }
        	try {
        	    Thread.sleep(300);
        	} catch (InterruptedException e) {
        	    e.printStackTrace();
        	}
                return true;

            case getinfo.Model_GL02P:
        	Log.d("007z", "GL02P logout()");

                s = "operation_type=set&pname=";
                ha.posthtml_withReferer(_host, 80, "/api/logout.cgi", s);

                return true;
        }

	return false;
    }

    // ----------
    // Get Data Network Mode
    // ----------
    public int getMode() {
        String text;
        int nwMode;

        switch (_model & getinfo.Model_Mask) {
            case getinfo.Model_GL01P:
                text = _http.get(_host, 80, GL01P_Path, true);
                // Captures a single digit; a missing tag gives 0 through regs, and null text gives
                // -1.
                nwMode = regi(text, "<NetworkMode>(\\d)</NetworkMode>");
                switch (nwMode) {
                    case 5: // LTE
                        return GL01P_LTE;
                    case 2: // 3G
                        return GL01P_3G;
                    // default sits above case 0, so any value other than 5 or 2, including -1,
                    // reports Auto.
                    default: // Auto
                    case 0: // Auto
                        return GL01P_Auto;
                }

            case getinfo.Model_GL02P:
        	text = _http.posthtml_withReferer(_host, 80, GL02P_Path, "operation_type=get&pname=");
        	// A missing tag makes regs return "0", which matches neither literal, so it falls
        	// through to Auto.
        	text = regs(text, "<NetworkBand>(.*?)</NetworkBand>");
        	if ("WCDMAONLY".equals(text)) {
        	    return GL02P_3G;
        	} else if ("LTEONLY".equals(text)) {
        	    return GL02P_LTE;
        	} else {
        	    return GL02P_Auto;
        	}
        }

        // Other families report the GL01P auto code, which has the same value 0 as GL02P_Auto.
        return GL01P_Auto;
    }

    // ----------
    // Set Data Network Mode
    // ----------
    public boolean setMode(boolean auto, boolean lte) {
        String s;
        boolean result;

        switch (_model & getinfo.Model_Mask) {
            case getinfo.Model_GL01P:
        	// auto takes precedence over lte; GL01P success needs the OK marker, and reg returns
        	// false on a null reply.
        	s = auto ? GL01P_SetAuto : (lte ? GL01P_SetLTE : GL01P_Set3G);
        	s = _http.posthtml(_host, 80, GL01P_Path, true, s);
        	result = reg(s, GL01P_Response);
              break;

            case getinfo.Model_GL02P:
        	if (auto) {
                    _http.posthtml_withReferer(_host, 80, GL02P_Path, GL02P_SetAuto);
        	} else if (lte) {
                    _http.posthtml_withReferer(_host, 80, GL02P_Path, GL02P_SetLTE);
        	} else {
                    _http.posthtml_withReferer(_host, 80, GL02P_Path, GL02P_Set3G);
        	}
        	// GL02P replies are not inspected, so this branch always reports success.
        	result = true;
        	break;

            default:
        	result = false;
        }

        return result;
    }

    // ----------
    // Data Network Connection
    // ----------
    public boolean connect(boolean state) {
	String path = null;
	String query = null;
	String res = null;

	// Matches the unmasked model, so each GP variant has its own case; any other model leaves path
	// null and returns false without sending a request.
	switch (_model) {
        case getinfo.Model_GP01:
            path = GP01_Path;
            res = GP01_Response;
            if (state) {
            	query = GP01_Connect_Query;
            } else {
            	query = GP01_Disconnect_Query;
            }
            break;
        case getinfo.Model_GP02:
        case getinfo.Model_GP02_:
            path = GP02_Path;
            res = GP02_Response;
            if (state) {
            	query = GP02_Connect_Query;
            } else {
            	query = GP02_Disconnect_Query;
            }
            break;
	}

	if (path == null || query == null || res == null) {
            return false;
	}

	String text = _http.posthtml(_host, 80, path, true, query);
	// Success means the per-model marker appears in the reply; for GP01 that marker is a regex
	// alternation.
	return reg(text, res);
    }

    public boolean connect() {
	return connect(true);
    }

    public boolean disconnect() {
	return connect(false);
    }

}
