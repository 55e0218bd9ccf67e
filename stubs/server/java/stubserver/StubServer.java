/*
 * Stand-in for the server of this app (com.raltenex.ring), which cannot be had. It answers the
 * app's calls, in the paths and fields its code sends and reads, at the address service_url names,
 * http://127.0.0.1:18080, with the JDK's com.sun.net.httpserver. It keeps accounts, tokens, device
 * bindings, device profiles, emergency contacts, reminders, settings, addresses, orders and
 * uploaded files in memory (a fresh server is a fresh state) and answers every call from that
 * state. The ring devices and what they report come from the data file stubs/server/devices.txt
 * (see DeviceData), loaded at start. /user/sendVerify stands in for the SMS gateway: it prints
 * phone and code on standard output.
 *
 * The chat screen's calls (ChatMainActivity):
 *   GET  /massege/voice     header[auth_key], header[token], code
 *        -> list:[{id, code, name, dateline, voice, time}]: the wearer's clips of that device, oldest
 *           first (voice = URL of the AMR clip, time = its length in seconds); listing them marks
 *           them delivered to this account, so /massege/count's voice drops to 0.
 *   POST /massege/sendVoice multipart: header[auth_key], header[token], code, time, file field voice
 *        -> id, voice (URL it is now served at); kept as this user's own clip for the device.
 *
 * Standalone (from the repo root; args [port [data file]], -Dexec.args="18181" for another port):
 *   mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=stubserver.StubServer -Dexec.classpathScope=compile
 * In tests: StubServer s = StubServer.start(18080); ... s.lastCode(phone) ...; s.stop();
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
	public static final String HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_DATA = "stubs/server/devices.txt";
	private static final long CODE_TTL_MS = 10 * 60 * 1000L;
	private static final int MAX_BODY = 20 * 1024 * 1024;

	private final HttpServer http;
	private final ExecutorService pool;
	private final DeviceData data;
	private final Random random = new Random();
	private final Map<String, Handler> routes = new HashMap<>();

	// ---- state (guarded by this) ----
	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<String, Code> codes = new HashMap<>();          // phone -> pending verify code
	private final Map<String, String> outbox = new HashMap<>();       // phone -> last code "sent"
	private final Map<String, Long> approved = new HashMap<>();       // phone -> until (password reset)
	private final Map<String, DevState> devs = new HashMap<>();       // device code -> what the app set
	private final Map<String, StoredFile> files = new HashMap<>();    // name under /files/
	private int nextId = 1;

	private static final class Account {
		int id;
		String phone = "", password = "", openid = "", realName = "", mobile = "", avatar = "";
		String pendingAvatar = "";                                      // codeAvatar without code: for the next bind
		final List<String> bound = new ArrayList<>();
		final List<Map<String, String>> addresses = new ArrayList<>();
		final List<Map<String, String>> orders = new ArrayList<>();
		final Set<Integer> delivered = new HashSet<>();                 // wearer clip ids listed to this account
	}

	private static final class DevState {
		final Map<String, String> profile = new LinkedHashMap<>();      // nickname, name, gender, ... avatar
		Long birthday;                                                   // epoch seconds, null = none
		final List<Map<String, String>> reminders = new ArrayList<>();
		final List<Map<String, String>> contacts = new ArrayList<>();
		final Map<String, String> settings = new LinkedHashMap<>();
		final List<Map<String, String>> sentClips = new ArrayList<>();  // the family's own clips
	}

	private static final class Code {
		String code;
		long until;
	}

	private static final class StoredFile {
		String type;
		byte[] bytes;
	}

	/** A refusal: answered as {"success":0,"message":...}. */
	private static final class Refused extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refused(String message) { super(message); }
	}

	private interface Handler {
		void handle(Req r, JSONObject out) throws Exception;
	}

	private static final class Req {
		final Map<String, String> p = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		final Map<String, byte[]> fileData = new HashMap<>();
		final Map<String, String> fileTypes = new HashMap<>();
		String base;                                                     // http://host:port

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		String need(String k, String message) {
			String v = get(k);
			if (v.isEmpty()) throw new Refused(message);
			return v;
		}
	}

	// ------------------------------------------------------------------ life cycle

	private StubServer(int port, DeviceData data) throws IOException {
		this.data = data;
		for (DeviceData.Device d : data.devices.values())
			for (DeviceData.Clip c : d.clips) {
				store(clipName(c.id), "audio/amr", c.bytes);
				nextId = Math.max(nextId, c.id + 1);                 // ids the server hands out stay clear of the clips'
			}
		http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::exchange);
		routes();
		http.start();
	}

	/** Starts on 127.0.0.1:port (0 = any free port) with the data file named by the system property stubserver.data or stubs/server/devices.txt. */
	public static StubServer start(int port) throws IOException {
		return start(port, Paths.get(System.getProperty("stubserver.data", DEFAULT_DATA)));
	}

	public static StubServer start(int port, Path dataFile) throws IOException {
		return new StubServer(port, DeviceData.load(dataFile));
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url() {
		return "http://" + HOST + ":" + port();
	}

	/** The stand-in SMS gateway's outbox: the last verify code sent to that phone, or null. */
	public synchronized String lastCode(String phone) {
		return outbox.get(phone);
	}

	/** Device codes in the data file, in file order. */
	public List<String> deviceCodes() {
		return new ArrayList<>(data.devices.keySet());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		Path file = Paths.get(args.length > 1 ? args[1] : System.getProperty("stubserver.data", DEFAULT_DATA));
		StubServer s = start(port, file);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("StubServer listening on " + s.url() + " with " + file.toAbsolutePath()
				+ " (devices " + s.deviceCodes() + ")");
		new CountDownLatch(1).await();
	}

	// ------------------------------------------------------------------ HTTP

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/")) {
				StoredFile f;
				synchronized (this) {
					f = files.get(path.substring("/files/".length()));
				}
				if (f == null) {
					send(ex, 404, "application/json; charset=utf-8", reply(0, "文件不存在").toString().getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, f.type, f.bytes);
				}
				return;
			}
			JSONObject out;
			Handler h = routes.get(path);
			if (h == null) {
				out = reply(0, "没有这个接口: " + path);
			} else {
				Req r = new Req();
				String host = ex.getRequestHeaders().getFirst("Host");
				r.base = "http://" + (host == null || host.isEmpty() ? HOST + ":" + port() : host);
				out = reply(1, "操作成功");
				try {
					parseForm(ex.getRequestURI().getRawQuery(), r.p);
					readBody(ex, r);
					if (r.get("header[auth_key]").isEmpty()) throw new Refused("缺少header[auth_key]");
					synchronized (this) {
						h.handle(r, out);
					}
				} catch (Refused e) {
					out = reply(0, e.getMessage());
				}
			}
			send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "application/json; charset=utf-8",
						reply(0, "服务器错误: " + e).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static JSONObject reply(int success, String message) {
		try {
			JSONObject o = new JSONObject();
			o.put("success", success);
			o.put("message", message);
			return o;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void readBody(HttpExchange ex, Req r) throws IOException {
		if (!ex.getRequestMethod().equalsIgnoreCase("POST")) return;
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
				if (buf.size() > MAX_BODY) throw new Refused("上传的文件太大");
			}
			body = buf.toByteArray();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
			parseMultipart(body, type, r);
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.ISO_8859_1), r.p);
		}
	}

	/** a=b&c=d, percent-decoded as UTF-8 (raw non-ASCII bytes in the query are taken as UTF-8 too). */
	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq));
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			into.put(k, v);
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c == '+') {
				b.write(' ');
			} else if (c < 256) {
				b.write(c);
			} else {
				b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}

	private static void parseMultipart(byte[] body, String contentType, Req r) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
				boundary = part.substring(9).trim();
				if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
					boundary = boundary.substring(1, boundary.length() - 1);
			}
		}
		if (boundary == null) throw new Refused("multipart缺少boundary");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
			else if (start < body.length && body[start] == '\n') start += 1;
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
			else if (end >= 1 && body[end - 1] == '\n') end -= 1;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int skip = 4;
			if (headEnd < 0 || headEnd > end) {
				headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				skip = 2;
			}
			if (headEnd >= 0 && headEnd <= end) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataStart = Math.min(headEnd + skip, end);
				byte[] content = Arrays.copyOfRange(body, dataStart, end);
				String name = null, filename = null, type = "";
				for (String line : head.split("\r?\n")) {
					String lower = line.toLowerCase(Locale.ROOT);
					if (lower.startsWith("content-disposition:")) {
						name = attr(line, "name");
						filename = attr(line, "filename");
					} else if (lower.startsWith("content-type:")) {
						type = line.substring(line.indexOf(':') + 1).trim();
					}
				}
				if (name != null) {
					if (filename != null) {
						r.fileNames.put(name, filename);
						r.fileData.put(name, content);
						r.fileTypes.put(name, type);
					} else {
						r.p.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	/** The value of name="..." (not matching filename= when asking for name). */
	private static String attr(String header, String key) {
		for (String part : header.split(";")) {
			part = part.trim();
			int eq = part.indexOf('=');
			if (eq < 0 || !part.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
			String v = part.substring(eq + 1).trim();
			if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
			return v;
		}
		return null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ helpers on state

	private Account auth(Req r) {
		Account a = tokens.get(r.get("header[token]"));
		if (a == null) throw new Refused("登录已失效,请重新登录");
		return a;
	}

	private DeviceData.Device device(String code) {
		DeviceData.Device d = data.devices.get(code);
		if (d == null) throw new Refused("设备不存在: " + code);
		return d;
	}

	/** The device the request names, which must be bound to the account. */
	private DeviceData.Device boundDevice(Account a, Req r) {
		String code = r.need("code", "缺少设备号");
		DeviceData.Device d = device(code);
		if (!a.bound.contains(code)) throw new Refused("您没有绑定该设备");
		return d;
	}

	private DevState dev(String code) {
		return devs.computeIfAbsent(code, c -> {
			DevState s = new DevState();
			for (String k : new String[] {"nickname", "name", "gender", "height", "weight", "mobile", "casehistory", "avatar"})
				s.profile.put(k, "");
			s.settings.put("remind", "1");
			s.settings.put("alert", "1");
			s.settings.put("track", "1");
			s.settings.put("wifi", "");
			s.settings.put("wifipass", "");
			return s;
		});
	}

	private String store(String name, String type, byte[] bytes) {
		StoredFile f = new StoredFile();
		f.type = type;
		f.bytes = bytes;
		files.put(name, f);
		return name;
	}

	private static String clipName(int id) {
		return "voice-" + id + ".amr";
	}

	private String newCode(String phone) {
		Code c = new Code();
		c.code = String.format("%06d", random.nextInt(1_000_000));
		c.until = System.currentTimeMillis() + CODE_TTL_MS;
		codes.put(phone, c);
		outbox.put(phone, c.code);
		System.out.println("[SMS] to " + phone + ": verify code " + c.code);
		return c.code;
	}

	private void checkCode(String phone, String given) {
		Code c = codes.get(phone);
		if (c == null) throw new Refused("请先获取验证码");
		if (System.currentTimeMillis() > c.until) {
			codes.remove(phone);
			throw new Refused("验证码已过期,请重新获取");
		}
		if (!c.code.equals(given)) throw new Refused("验证码错误");
		codes.remove(phone);
	}

	private static String phone(Req r) {
		String p = r.need("phone", "请输入手机号");
		if (!p.matches("1\\d{10}")) throw new Refused("请输入正确的手机号");
		return p;
	}

	private Account byPhone(String phone) {
		for (Account a : accounts) if (!phone.isEmpty() && a.phone.equals(phone)) return a;
		return null;
	}

	private Account newAccount() {
		Account a = new Account();
		a.id = accounts.size() + 1;
		accounts.add(a);
		return a;
	}

	/** The shop's orders for this phone ("*" = every account) become the new account's own. */
	private void seedOrders(Account a) {
		for (DeviceData.OrderSeed o : data.orders) {
			if (!o.phone.equals("*") && !o.phone.equals(a.phone)) continue;
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", String.valueOf(nextId++));
			m.put("logistics_id", o.logisticsId);
			m.put("status", o.status);
			m.put("name", o.name);
			m.put("price", o.price);
			m.put("counts", o.counts);
			m.put("logistics_pay", o.pay);
			a.orders.add(m);
		}
	}

	private String login(Account a) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, a);
		return t;
	}

	private String absolute(Req r, String url) {
		return url.startsWith("/") ? r.base + url : url;
	}

	private static ZoneId zone() {
		return ZoneId.systemDefault();
	}

	private static LocalDate today() {
		return LocalDate.now(zone());
	}

	/** Epoch seconds of a moment given as days back from today and seconds of that day. */
	private static long epoch(int daysBack, int sec) {
		return today().minusDays(daysBack).atStartOfDay(zone()).toEpochSecond() + sec;
	}

	/** "yyyy-MM-dd" (also "yyyy-M-d"); empty = today. */
	private static LocalDate date(String s) {
		if (s.isEmpty()) return today();
		try {
			String[] p = s.split("-");
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (Exception e) {
			throw new Refused("日期格式应为yyyy-MM-dd: " + s);
		}
	}

	private static int daysBack(LocalDate d) {
		return (int) ChronoUnit.DAYS.between(d, today());
	}

	private static JSONArray array(List<Map<String, String>> rows, String... intKeys) throws Exception {
		JSONArray arr = new JSONArray();
		for (Map<String, String> m : rows) arr.put(object(m, intKeys));
		return arr;
	}

	private static JSONObject object(Map<String, String> m, String... intKeys) throws Exception {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, String> e : m.entrySet()) {
			boolean asInt = false;
			for (String k : intKeys) asInt |= k.equals(e.getKey());
			if (asInt) o.put(e.getKey(), Long.parseLong(e.getValue()));
			else o.put(e.getKey(), e.getValue());
		}
		return o;
	}

	/** device = {id, code, name, nickname, avatar, gender, birthday, weight, height, mobile, casehistory}. */
	private JSONObject deviceJson(String code) throws Exception {
		DevState s = dev(code);
		JSONObject o = new JSONObject();
		o.put("id", device(code).id);
		o.put("code", code);
		o.put("name", s.profile.get("name"));
		o.put("nickname", s.profile.get("nickname"));
		o.put("avatar", s.profile.get("avatar"));
		o.put("gender", s.profile.get("gender"));
		if (s.birthday == null) o.put("birthday", "");
		else o.put("birthday", (long) s.birthday);
		o.put("weight", s.profile.get("weight"));
		o.put("height", s.profile.get("height"));
		o.put("mobile", s.profile.get("mobile"));
		o.put("casehistory", s.profile.get("casehistory"));
		return o;
	}

	private JSONArray devicesJson(Account a) throws Exception {
		JSONArray arr = new JSONArray();
		for (String code : a.bound) arr.put(deviceJson(code));
		return arr;
	}

	private String wearerName(String code) {
		DevState s = dev(code);
		String n = s.profile.get("nickname");
		if (n.isEmpty()) n = s.profile.get("name");
		return n.isEmpty() ? code : n;
	}

	private static String defaultAddress(Account a) {
		for (Map<String, String> m : a.addresses) if (m.get("status").equals("1")) return m.get("address");
		return a.addresses.isEmpty() ? "" : a.addresses.get(a.addresses.size() - 1).get("address");
	}

	/** Birthday as the app sends it: "yyyy-MM-dd" or whole epoch seconds; 0 = none. Unparseable = keep. */
	private static Long birthday(String s, Long keep) {
		if (s.isEmpty() || s.equals("null")) return null;
		try {
			return date(s).atStartOfDay(zone()).toEpochSecond();
		} catch (Refused e) {
			try {
				long v = Long.parseLong(s);
				return v == 0 ? null : v;
			} catch (NumberFormatException e2) {
				return keep;
			}
		}
	}

	private void saveProfile(Req r, DevState s) {
		s.profile.put("nickname", r.get("nickname"));
		s.profile.put("name", r.need("name", "请输入姓名"));
		for (String k : new String[] {"gender", "height", "weight", "mobile", "casehistory"}) s.profile.put(k, r.get(k));
		s.birthday = birthday(r.get("birthday"), s.birthday);
	}

	private Map<String, String> reminder(Req r, Map<String, String> m) {
		String content = r.need("content", "请输入提醒内容");
		int repeat;
		try {
			repeat = Integer.parseInt(r.get("repeat"));
		} catch (NumberFormatException e) {
			repeat = -1;
		}
		if (repeat < 0 || repeat > 4) throw new Refused("重复方式应为0-4");
		LocalDate d = date(r.need("date", "请选择提醒时间"));
		LocalTime t;
		try {
			t = LocalTime.parse(r.need("time", "请选择提醒时间"), DateTimeFormatter.ofPattern("H:mm"));
		} catch (Refused e) {
			throw e;
		} catch (Exception e) {
			throw new Refused("时间格式应为HH:mm");
		}
		m.put("content", content);
		m.put("type", "0");
		m.put("repeat", String.valueOf(repeat));
		m.put("date", String.valueOf(d.atStartOfDay(zone()).toEpochSecond()));
		m.put("time", String.valueOf(d.atTime(t).atZone(zone()).toEpochSecond()));
		return m;
	}

	private static Map<String, String> findId(List<Map<String, String>> rows, String id, String missing) {
		for (Map<String, String> m : rows) if (m.get("id").equals(id)) return m;
		throw new Refused(missing);
	}

	private String upload(Req r, String field, String prefix, String defaultExt) {
		byte[] bytes = r.fileData.get(field);
		if (bytes == null || bytes.length == 0) throw new Refused("没有收到文件(" + field + ")");
		String fn = r.fileNames.get(field);
		String ext = fn != null && fn.lastIndexOf('.') > 0 ? fn.substring(fn.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : defaultExt;
		if (!ext.matches("[a-z0-9]{1,5}")) ext = defaultExt;
		String type = r.fileTypes.get(field);
		if (type == null || type.isEmpty() || type.equals("application/octet-stream")) {
			type = ext.equals("png") ? "image/png" : ext.equals("amr") ? "audio/amr"
					: ext.equals("jpg") || ext.equals("jpeg") ? "image/jpeg" : "application/octet-stream";
		}
		return r.base + "/files/" + store(prefix + "-" + (nextId++) + "." + ext, type, bytes);
	}

	// ------------------------------------------------------------------ the calls

	private void routes() {
		routes.put("/user/sendVerify", (r, out) -> {
			newCode(phone(r));
			out.put("message", "验证码已发送");
		});
		routes.put("/user/registerRelationUser", (r, out) -> {
			String phone = phone(r);
			String password = r.need("password", "请输入密码");
			if (byPhone(phone) != null) throw new Refused("该手机号已注册");
			checkCode(phone, r.need("verify", "请输入验证码"));
			Account a = newAccount();
			a.phone = phone;
			a.mobile = phone;
			a.realName = phone;
			a.password = password;
			seedOrders(a);
			out.put("message", "注册成功");
		});
		routes.put("/user/verifyApprove", (r, out) -> {
			String phone = phone(r);
			if (byPhone(phone) == null) throw new Refused("该手机号未注册");
			checkCode(phone, r.need("verify", "请输入验证码"));
			approved.put(phone, System.currentTimeMillis() + CODE_TTL_MS);
			out.put("message", "验证成功");
		});
		routes.put("/user/modifyPassword", (r, out) -> {
			String phone = phone(r);
			Account a = byPhone(phone);
			if (a == null) throw new Refused("该手机号未注册");
			String password = r.need("new_password", "请输入密码");
			Long until = approved.get(phone);
			if (until == null || System.currentTimeMillis() > until) throw new Refused("请先验证手机号");
			approved.remove(phone);
			a.password = password;
			out.put("message", "密码已修改");
		});
		routes.put("/user/login", (r, out) -> {
			String openid = r.get("openid").isEmpty() ? r.get("unionid") : r.get("openid");
			Account a;
			if (!openid.isEmpty()) {
				a = null;
				for (Account x : accounts) if (x.openid.equals(openid)) a = x;
				if (a == null) {
					a = newAccount();
					a.openid = openid;
					a.realName = r.get("name");
					a.avatar = r.get("avatar");
					seedOrders(a);
				}
			} else {
				String name = r.need("name", "请输入用户名");
				String password = r.need("password", "请输入密码");
				a = byPhone(name);
				if (a == null) throw new Refused("该用户不存在");
				if (!a.password.equals(password)) throw new Refused("密码错误");
			}
			out.put("message", "登录成功");
			out.put("token", login(a));
			out.put("real_name", a.realName);
			out.put("user_id", a.id);
			out.put("avatar", a.avatar);
			out.put("address", defaultAddress(a));
			JSONObject android = new JSONObject();
			android.put("version", data.appVersion);
			android.put("url", absolute(r, data.appUrl));
			out.put("apptype", new JSONObject().put("android", android));
			out.put("user_info", devicesJson(a));
		});
		routes.put("/user/logout", (r, out) -> {
			auth(r);
			tokens.remove(r.get("header[token]"));
			out.put("message", "已退出登录");
		});
		routes.put("/user/getUserInfo", (r, out) -> {
			Account a = auth(r);
			JSONObject d = new JSONObject();
			d.put("real_name", a.realName);
			d.put("mobile", a.mobile);
			d.put("avatar", a.avatar);
			out.put("data", d);
		});
		routes.put("/user/supplyUserInfo", (r, out) -> {
			Account a = auth(r);
			a.realName = r.need("real_name", "请输入昵称");
			a.mobile = r.get("mobile");
			out.put("message", "保存成功");
		});
		routes.put("/user/avatar", (r, out) -> {
			Account a = auth(r);
			a.avatar = upload(r, "avatar", "avatar", "jpg");
			out.put("message", "上传成功");
			out.put("avatar", a.avatar);
		});
		routes.put("/user/codeAvatar", (r, out) -> {
			Account a = auth(r);
			String url;
			if (r.get("code").isEmpty()) {                        // before binding: for the next bind
				url = a.pendingAvatar = upload(r, "avatar", "avatar", "jpg");
			} else {
				boundDevice(a, r);
				url = upload(r, "avatar", "avatar", "jpg");
				dev(r.get("code")).profile.put("avatar", url);
			}
			out.put("message", "上传成功");
			out.put("avatar", url);
		});
		routes.put("/userFollow/myFollow", (r, out) -> {
			Account a = auth(r);
			if (a.bound.isEmpty()) throw new Refused("您尚未绑定任何设备");
			out.put("myFollow", devicesJson(a));
		});
		routes.put("/user/bound", (r, out) -> {
			Account a = auth(r);
			String code = r.need("code", "缺少设备号");
			device(code);
			if (a.bound.contains(code)) throw new Refused("您已绑定该设备");
			DevState s = dev(code);
			saveProfile(r, s);
			if (!a.pendingAvatar.isEmpty()) {
				s.profile.put("avatar", a.pendingAvatar);
				a.pendingAvatar = "";
			}
			a.bound.add(code);
			out.put("message", "绑定成功");
		});
		routes.put("/user/editBound", (r, out) -> {
			Account a = auth(r);
			boundDevice(a, r);
			saveProfile(r, dev(r.get("code")));
			out.put("message", "修改成功");
		});
		routes.put("/user/delBound", (r, out) -> {
			Account a = auth(r);
			boundDevice(a, r);
			a.bound.remove(r.get("code"));
			out.put("message", "已解除绑定");
		});
		routes.put("/user/ProductInfo", (r, out) -> {
			auth(r);
			String code = r.need("code", "缺少设备号");
			device(code);                                        // any existing ring: the bind form pre-fills
			JSONObject d = deviceJson(code);
			JSONObject info = new JSONObject();
			for (String k : new String[] {"name", "birthday", "height", "weight", "casehistory", "mobile", "gender"})
				info.put(k, d.get(k));
			out.put("info", info);
			out.put("list", array(dev(code).contacts, "id"));
		});
		routes.put("/relation/list", (r, out) -> {
			boundDevice(auth(r), r);
			out.put("list", array(dev(r.get("code")).contacts, "id"));
		});
		routes.put("/relation/add", (r, out) -> {
			boundDevice(auth(r), r);
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", String.valueOf(nextId++));
			m.put("name", r.need("name", "请输入联系人姓名"));
			m.put("mobile", r.need("mobile", "请输入联系人电话"));
			dev(r.get("code")).contacts.add(m);
			out.put("message", "添加成功");
			out.put("id", Integer.parseInt(m.get("id")));
		});
		routes.put("/relation/del", (r, out) -> {
			boundDevice(auth(r), r);
			List<Map<String, String>> l = dev(r.get("code")).contacts;
			l.remove(findId(l, r.get("id"), "联系人不存在"));
			out.put("message", "删除成功");
		});
		routes.put("/day/DayInfo", (r, out) -> {
			DeviceData.Device d = boundDevice(auth(r), r);
			LocalDate date = date(r.get("date"));
			int back = daysBack(date);
			DeviceData.Day day = d.day(back);
			StringBuilder mask = new StringBuilder();
			for (DeviceData.Seg s : day.status) mask.append('#').append(s.type).append('|').append(s.from).append('-').append(s.to).append('|').append(s.state);
			StringBuilder loc = new StringBuilder();
			for (DeviceData.Fix f : day.fixes)
				loc.append('#').append(epoch(back, f.at)).append('|').append(f.lon).append('|').append(f.lat).append('|').append(f.place).append('|').append(f.radius);
			JSONObject info = new JSONObject();
			info.put("date", date.toString());
			info.put("mask1", mask.toString());
			info.put("location", loc.toString());
			info.put("point_today", String.valueOf(day.pointSum()));
			info.put("step_sum", String.valueOf(day.stepSum()));
			info.put("step_freq", String.valueOf(day.stepFreq()));
			out.put("message", d.days.containsKey(back) ? "获取成功" : "该日没有数据");
			out.put("day_info", info.toString());
		});
		routes.put("/day/SdayRest", (r, out) -> {
			DeviceData.Device d = boundDevice(auth(r), r);
			LocalDate end = date(r.get("date"));
			JSONArray arr = new JSONArray();
			for (int i = 6; i >= 0; i--) {
				LocalDate day = end.minusDays(i);
				DeviceData.Day x = d.day(daysBack(day));
				JSONObject o = new JSONObject();
				o.put("step_count", x.stepSum());
				o.put("point", x.pointSum());
				o.put("dateline", day.toString());
				arr.put(o);
			}
			out.put("message", arr);
		});
		routes.put("/massege/count", (r, out) -> {
			Account a = auth(r);
			DeviceData.Device d = boundDevice(a, r);
			int back = daysBack(date(r.get("date")));
			int alerts = 0, voice = 0;
			for (DeviceData.Alert x : d.alerts) if (x.day == back) alerts++;
			for (DeviceData.Clip c : d.clips) if (!a.delivered.contains(c.id)) voice++;
			out.put("alert", alerts);
			out.put("voice", voice);
		});
		routes.put("/massege/alert", (r, out) -> {
			Account a = auth(r);
			List<JSONObject> all = new ArrayList<>();
			for (String code : a.bound) {
				for (DeviceData.Alert x : device(code).alerts) {
					JSONObject o = new JSONObject();
					o.put("type", x.type);
					o.put("dateline", epoch(x.day, x.at));
					o.put("name", wearerName(code));
					o.put("code", code);
					o.put("position", x.position);
					all.add(o);
				}
			}
			all.sort((x, y) -> Long.compare(y.optLong("dateline"), x.optLong("dateline")));  // newest first
			out.put("alert", new JSONArray(all));
		});
		routes.put("/massege/voice", (r, out) -> {
			Account a = auth(r);
			DeviceData.Device d = boundDevice(a, r);
			JSONArray arr = new JSONArray();
			for (DeviceData.Clip c : d.clips) {                 // already oldest first
				JSONObject o = new JSONObject();
				o.put("id", c.id);
				o.put("code", d.code);
				o.put("name", wearerName(d.code));
				o.put("dateline", epoch(c.day, c.at));
				o.put("voice", r.base + "/files/" + clipName(c.id));
				o.put("time", c.seconds);
				arr.put(o);
				a.delivered.add(c.id);
			}
			out.put("list", arr);
		});
		routes.put("/massege/sendVoice", (r, out) -> {
			Account a = auth(r);
			DeviceData.Device d = boundDevice(a, r);
			int seconds;
			try {
				seconds = (int) Math.round(Double.parseDouble(r.get("time")));
			} catch (NumberFormatException e) {
				throw new Refused("缺少语音时长(time)");
			}
			int id = nextId;                                     // upload() takes this id for the file name
			String url = upload(r, "voice", "sent", "amr");
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", String.valueOf(id));
			m.put("user_id", String.valueOf(a.id));
			m.put("dateline", String.valueOf(Instant.now().getEpochSecond()));
			m.put("voice", url);
			m.put("time", String.valueOf(seconds));
			dev(d.code).sentClips.add(m);
			out.put("message", "发送成功");
			out.put("id", id);
			out.put("voice", url);
		});
		routes.put("/remind/list", (r, out) -> {
			boundDevice(auth(r), r);
			out.put("list", array(dev(r.get("code")).reminders, "id", "type", "repeat"));
		});
		routes.put("/remind/add", (r, out) -> {
			boundDevice(auth(r), r);
			Map<String, String> m = new LinkedHashMap<>();
			m.put("id", "0");
			reminder(r, m);
			m.put("id", String.valueOf(nextId++));
			dev(r.get("code")).reminders.add(m);
			out.put("message", "添加成功");
			out.put("id", Integer.parseInt(m.get("id")));
		});
		routes.put("/remind/edit", (r, out) -> {
			boundDevice(auth(r), r);
			Map<String, String> m = findId(dev(r.get("code")).reminders, r.get("id"), "提醒不存在");
			m.putAll(reminder(r, new LinkedHashMap<>()));
			out.put("message", "修改成功");
		});
		routes.put("/remind/del", (r, out) -> {
			boundDevice(auth(r), r);
			List<Map<String, String>> l = dev(r.get("code")).reminders;
			l.remove(findId(l, r.get("id"), "提醒不存在"));
			out.put("message", "删除成功");
		});
		routes.put("/setting/get", (r, out) -> {
			boundDevice(auth(r), r);
			Map<String, String> s = dev(r.get("code")).settings;
			out.put("remind", Integer.parseInt(s.get("remind")));
			out.put("alert", Integer.parseInt(s.get("alert")));
			out.put("track", Integer.parseInt(s.get("track")));
			out.put("wifi", s.get("wifi"));
			out.put("wifipass", s.get("wifipass"));
		});
		routes.put("/setting/set", (r, out) -> {
			boundDevice(auth(r), r);
			Map<String, String> s = dev(r.get("code")).settings;
			Map<String, String> next = new HashMap<>(s);
			for (String k : new String[] {"remind", "alert", "track"}) {
				String v = r.get(k);
				if (v.isEmpty()) continue;
				if (!v.equals("1") && !v.equals("-1")) throw new Refused(k + "应为1或-1");
				next.put(k, v);
			}
			if (r.p.containsKey("wifi")) next.put("wifi", r.get("wifi"));
			if (r.p.containsKey("wifipass")) next.put("wifipass", r.get("wifipass"));
			s.putAll(next);
			out.put("message", "保存成功");
		});
		routes.put("/product/add", (r, out) -> {
			Account a = auth(r);
			String name = r.need("name", "请输入姓名");
			String mobile = r.need("mobile", "请输入电话");
			String address = r.need("address", "请输入地址");
			String status = r.get("status").equals("1") ? "1" : "0";
			Map<String, String> m = null;
			if (!r.get("id").isEmpty()) {                        // an edit: that address takes the fields
				m = findId(a.addresses, r.get("id"), "地址不存在");
				m.put("name", name);
				m.put("mobile", mobile);
				m.put("address", address);
			}
			if (m == null) for (Map<String, String> x : a.addresses)
				if (x.get("name").equals(name) && x.get("mobile").equals(mobile) && x.get("address").equals(address)) m = x;
			if (m == null) {
				m = new LinkedHashMap<>();
				m.put("id", String.valueOf(nextId++));
				m.put("name", name);
				m.put("mobile", mobile);
				m.put("address", address);
				a.addresses.add(m);
			}
			if (status.equals("1")) for (Map<String, String> x : a.addresses) x.put("status", "0");
			m.put("status", status);
			out.put("message", "提交成功");
			out.put("id", Integer.parseInt(m.get("id")));
		});
		routes.put("/product/order", (r, out) -> {
			Account a = auth(r);
			if (!r.get("id").isEmpty()) {
				a.orders.remove(findId(a.orders, r.get("id"), "订单不存在"));
				out.put("message", "删除成功");
			}
			out.put("order", array(a.orders, "id"));
		});
	}
}
