/*
 * Stand-in router. The app monitors and controls mobile Wi-Fi routers, which are devices this
 * project cannot contain, so this small HTTP server (the JDK's com.sun.net.httpserver) plays one
 * of them on a loopback address. It keeps the device's state in memory, renders each model's pages
 * from that state in the form the app's parsers (getinfo, httpaccess, service_for_007z,
 * service_for_GP0X) read, changes the state on the control requests, and refuses a wrong login.
 * It is written from the app's own callers, not from any device's software.
 *
 * By hand (as root, since the app fixes port 80):  java stubs/StandInRouter.java MODEL [ADDRESS]
 * MODEL is the app's model number: 1 tether server, 2 006Z/007Z, 3 BF-01B, 4 L-09C, 5 D25HW,
 * 6 GP01, 7 GP02, 9 DATA06, 10 101SI, 11 GL01P, 12 GL02P, 15 an unsupported Aterm router.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRouter {
	public static final int TETHER = 1, M007Z = 2, BF01B = 3, L09C = 4, D25HW = 5, GP01 = 6, GP02 = 7,
			DATA06 = 9, SB101SI = 10, GL01P = 11, GL02P = 12, ATERM = 15;
	/** The tether server's own port; every other page is on port 80. */
	public static final int TETHER_PORT = 58888;

	public final int model;
	public final String address;
	// The device's state: the starting values may be set before start().
	public volatile int signal = 3;          // 0..3
	public volatile int battery = 4;         // 0..4
	public volatile boolean charging = false;
	public volatile int clients = 1;         // Wi-Fi clients
	public volatile boolean connected = true;
	public volatile boolean autoDial = false;
	public volatile String mode = "main";    // "auto", "main" (SBM, 4G/LTE) or "sub" (EM, 3G)
	public volatile String user, password;
	/** Requests answered so far. */
	public final AtomicInteger requests = new AtomicInteger();

	private volatile boolean loggedIn = false;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private HttpServer http, tether;
	private ExecutorService pool;

	public StandInRouter(int model, String address) {
		this.model = model;
		this.address = address;
		// The app's own defaults: 101SI falls back to user / 0000, the others send admin / admin.
		user = model == SB101SI ? "user" : "admin";
		password = model == SB101SI ? "0000" : "admin";
	}

	public StandInRouter start() throws IOException {
		pool = Executors.newCachedThreadPool();
		http = listen(80);
		if (model == TETHER) {
			tether = listen(TETHER_PORT);
		}
		return this;
	}

	private HttpServer listen(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 16);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		if (tether != null) tether.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		StandInRouter r = new StandInRouter(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "127.0.0.1").start();
		System.out.println("stand-in router, model " + r.model + ", on " + r.address + ":80"
				+ (r.model == TETHER ? " and :" + TETHER_PORT : ""));
	}

	private void handle(HttpExchange ex) throws IOException {
		requests.incrementAndGet();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		String page = null;
		int status = 200;
		synchronized (this) {
			switch (model) {
			case TETHER:
				if (ex.getLocalAddress().getPort() == TETHER_PORT && path.equals("/")) {
					page = "Signal=" + (signal + 1) + "\nBattery=" + battery + "\nNetworkName="
							+ (mode.equals("sub") ? "UMTS" : "LTE") + "\nAsu=" + (signal * 8) + "\n";
				}
				break;
			case M007Z:
				page = page007z(path, form(body));
				if (page == null && path.equals("/goform/goform_process")) status = 403;
				break;
			case BF01B:
				if (path.equals("/")) page = "<meta http-equiv=\"refresh\" content=\"0; URL=/top_binfo.html\">";
				if (path.equals("/top_binfo.html")) {
					page = "<img src=\"/img/rssi_" + new String[] {"none", "weak", "medium", "strong"}[signal] + ".png\">\n"
							+ "<td>mode=TBL_C_3GHSPA </td>\n<td>\t\t" + (battery * 20 + 10) + "%</td>\n";
				}
				break;
			case L09C:
				if (path.equals("/")) page = "<script type=\"text/javascript\" src=\"./json/login.json\"></script>";
				if (path.equals("/json/status.json")) {
					page = "{\"Network selection\":\"" + (mode.equals("sub") ? "3G" : "LTE")
							+ "\",\"Signal strength\":\"" + (signal + 1) + "\"}";
				}
				break;
			case D25HW:
				if (path.equals("/")) page = "<form action = \"lang.cgi\" name = \"Form3\" id = \"Form3\"></form>";
				if (path.equals("/en/conn.asp")) page = "var ievdoState = " + new int[] {1, 2, 3, 5}[signal] + ";";
				break;
			case GP01:
				if (path.equals("/")) page = "<script>replaceUrl(\"/html/indexs.htm\");</script>";
				if (path.equals("/status.cgi/")) {
					page = "<SignalStrength>" + (signal + 1) + "</SignalStrength><BatteryLevel>" + battery
							+ "</BatteryLevel><ConnectionStatus>" + (connected ? 1 : 2) + "</ConnectionStatus><BatteryStatus>"
							+ (charging ? 1 : 0) + "</BatteryStatus>";
				}
				if (path.equals("/dial.cgi")) {
					connected = body.contains("<Action>connect</Action>");
					page = connected ? "label_verifying_done" : "label_disconnection_succeed";
				}
				break;
			case GP02:
			case GL01P:
				page = pageHuawei(ex, path, body);
				break;
			case DATA06:
				if (path.equals("/")) page = "<script>host = href.substring(href.indexOf(\"//\") + 2, href.length);</script>";
				if (path.equals("/logo.cgi")) {
					page = "<EvdoState>" + (signal + 1) + "</EvdoState><BatteryLevelState>" + battery
							+ "</BatteryLevelState><WanState>" + (connected ? 1 : 0) + "</WanState><BatteryState>"
							+ (charging ? 1 : 0) + "</BatteryState>";
				}
				break;
			case SB101SI:
				page = page101si(ex, path, q);
				if (page == null && path.startsWith("/cgi-bin/0")) status = 403;
				break;
			case GL02P:
				page = pageGl02p(path, body);
				if (page == null && path.equals("/api/login.cgi")) status = 401;
				break;
			case ATERM:
				if (path.equals("/")) page = "<html><body>Aterm</body></html>";
				break;
			}
		}
		if (page == null && status == 200) status = 404;
		byte[] out = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Server", server(ex));
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String server(HttpExchange ex) {
		switch (model) {
		case TETHER: return ex.getLocalAddress().getPort() == TETHER_PORT ? "007z monitor one-way HTTP server" : "tether";
		case M007Z: return "GoAhead-Webs";
		case GP01: return "IPWEBS/1.4.0";
		case GP02: case D25HW: case DATA06: return "httpd";
		case GL01P: return "mini_httpd/1.19";
		case GL02P: return "LazyDog";
		case ATERM: return "Aterm(HT)/1.0.0";
		default: return "lighttpd";
		}
	}

	private String page007z(String path, Map<String, String> f) {
		switch (path) {
		case "/login.asp":
			return "<title>SoftBank 007Z Utility</title><script>\n"
					+ "var signalbar = '" + signal + "';\n"
					+ "var network_type = 'HSPA';\n"
					+ "var network_provider = 'DATA " + (mode.equals("sub") ? "SUB" : "MAIN") + "';\n"
					+ "var battery_value = '" + battery + "';\n"
					+ "var battery_charging = '" + (charging ? 1 : 0) + "';\n"
					+ "var ppp_status = 'ppp_" + (connected ? "connected" : "disconnected") + "';\n"
					+ "var wifi_status = '1';\n"
					+ "var wifi_access_count = '" + clients + "';\n</script>\n";
		case "/air_network/net_connect.asp":
			return "var dial_mode = '" + (autoDial ? "auto_dial" : "manual_dial") + "';\n";
		case "/air_network/imsi_setting.asp":
			return "var imsiMode= '" + (mode.equals("auto") ? "auto" : mode.equals("sub") ? "manualEM" : "manualSBM") + "';\n";
		case "/goform/goform_process":
			// Each goform POST carries lucknum under a name ending in its goformId; one without is refused.
			String form = f.getOrDefault("goformId", "");
			if (!f.containsKey("lucknum_" + form)) return null;
			switch (form) {
			case "LOGIN":
				return user.equals(f.get("user")) && password.equals(f.get("psw")) ? "success" : null;
			case "NET_CONNECT":
				autoDial = "auto_dial".equals(f.get("dial_mode"));
				connected = "connect".equals(f.get("action"));
				return "success";
			case "IMSI_MODE_SETTING":
				String o = f.getOrDefault("imsiOption", "");
				mode = o.equals("manualEM") ? "sub" : o.equals("manualSBM") ? "main" : "auto";
				return "success";
			}
		}
		return null;
	}

	/** GP02 and GL01P: status XML, GP02's dial-up, GL01P's network mode and its login. */
	private String pageHuawei(HttpExchange ex, String path, String body) {
		boolean gp02 = model == GP02;
		switch (path) {
		case "/":
			if (gp02) return "<script>replaceUrl(\"/html/indexfs.htm\");</script>";
			String host = ex.getRequestHeaders().getFirst("Host");
			return "<script>location.replace(\"http://" + (host == null ? address : host) + "/html/index.htm\");</script>";
		case "/api/monitoring/status":
			int type = gp02 ? (mode.equals("sub") ? 4 : 9) : (mode.equals("sub") ? 4 : 19);
			return "<response><ConnectionStatus>" + (connected ? 901 : 902) + "</ConnectionStatus>"
					+ (gp02 ? "<SignalStrength>" + (signal + 1) * 20 + "</SignalStrength>" : "<SignalIcon>" + (signal + 1) + "</SignalIcon>")
					+ "<CurrentNetworkType>" + type + "</CurrentNetworkType><BatteryStatus>" + (charging ? 1 : 0)
					+ "</BatteryStatus><BatteryLevel>" + battery + "</BatteryLevel></response>";
		case "/api/dialup/dial":
			if (!gp02) return null;
			connected = body.contains("<Action>1</Action>");
			return "<response>OK</response>";
		}
		if (gp02) return null;
		switch (path) {
		case "/api/net/network":
			if (ex.getRequestMethod().equals("GET")) {
				return "<response><NetworkMode>" + (mode.equals("auto") ? 0 : mode.equals("sub") ? 2 : 5) + "</NetworkMode></response>";
			}
			String m = find(body, "<NetworkMode>(\\d+)</NetworkMode>");
			if (!loggedIn || m == null) return "<error><code>125002</code></error>";
			mode = m.equals("5") ? "main" : m.equals("2") ? "sub" : "auto";
			return "<response>OK</response>";
		case "/api/user/login":
			loggedIn = user.equals(find(body, "<Username>(.*?)</Username>")) && Base64.getEncoder()
					.encodeToString(password.getBytes(StandardCharsets.ISO_8859_1)).equals(find(body, "<Password>(.*?)</Password>"));
			return loggedIn ? "<response>OK</response>" : "<error><code>108006</code></error>";
		case "/api/user/logout":
			loggedIn = false;
			return "<response>OK</response>";
		}
		return null;
	}

	/** 101SI: a login sets a session cookie, which every other page asks for. */
	private String page101si(HttpExchange ex, String path, Map<String, String> q) {
		if (path.equals("/")) return "<script>document.location.href='/cgi-bin/index.cgi';</script>";
		if (path.equals("/cgi-bin/login_proc.cgi")) {
			if (!user.equals(q.get("id")) || !password.equals(q.get("pw"))) return "login failed";
			String id = "QSESSIONID=" + Long.toHexString(System.nanoTime());
			sessions.add(id);
			ex.getResponseHeaders().set("Set-Cookie", id + "; path=/");
			return "OK";
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || sessions.stream().noneMatch(cookie::contains)) return null;
		switch (path) {
		case "/cgi-bin/00common_ajax.cgi":
			return "{level:'" + (signal + 1) + "',power:'" + battery + "',charging:'" + (charging ? 1 : 0)
					+ "',conn_status_str:'" + (connected ? 5 : 2) + "'}";
		case "/cgi-bin/03act.cgi":
			return "document.form.act[" + (mode.equals("auto") ? 1 : mode.equals("main") ? 2 : 3) + "].checked = true;";
		case "/cgi-bin/03act_proc01.cgi":
			String act = q.getOrDefault("act", "");
			mode = act.equals("2") ? "main" : act.equals("3") ? "sub" : "auto";
			return "OK";
		}
		return null;
	}

	private String pageGl02p(String path, String body) {
		switch (path) {
		case "/api/status.cgi":
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><status><SpnName>EMOBILE</SpnName>"
					+ "<PhoneNumber>08012345678</PhoneNumber><CellinfoSignalLevel>" + (signal + 1)
					+ "</CellinfoSignalLevel><BatteryLevel>" + battery + "</BatteryLevel><ConnectionStatus>"
					+ (connected ? 2 : 0) + "</ConnectionStatus><CurrentNetworkType>" + (mode.equals("sub") ? 3 : 8)
					+ "</CurrentNetworkType></status>";
		case "/api/syscfg.cgi":
			String band = find(body, "<NetworkBand>(.*?)</NetworkBand>");
			if (body.startsWith("operation_type=set")) {
				if (!loggedIn || band == null) return "<State>1</State>";
				mode = band.equals("LTEONLY") ? "main" : band.equals("WCDMAONLY") ? "sub" : "auto";
				return "<State>0</State>";
			}
			return "<NetworkBand>" + (mode.equals("auto") ? "Auto" : mode.equals("main") ? "LTEONLY" : "WCDMAONLY") + "</NetworkBand>";
		case "/api/login.cgi":
			loggedIn = password.equals(form(body).get("data"));
			return loggedIn ? "<State>0</State>" : null;
		case "/api/logout.cgi":
			loggedIn = false;
			return "<State>0</State>";
		}
		return null;
	}

	private static String find(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> map = new HashMap<>();
		if (s == null) return map;
		for (String kv : s.trim().split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) map.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
