// Part of the stand-in for the app's server (see StubServer): reads the rings' readings it serves.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The stand-in server's input: the ring devices and what they report, read from the data file
 * (stubs/server/devices.txt). Format, one item a line, "#" starts a comment line:
 *
 * <pre>
 * app VERSION URL                      the server's current Android app (URL may start with "/")
 * order PHONE STATUS COUNTS PRICE PAY LOGISTICS_ID NAME...
 *                                      a shop order; PHONE "*" = every new account; LOGISTICS_ID "-" = none
 * device CODE                          a ring (CODE is what its QR code carries); lines below belong to it
 * day N                                the day N days back from today (0 = today); readings below belong to it
 * status TYPE HH:mm-HH:mm STATE...     TYPE: sleep | Dot | out | none | charge
 * fix HH:mm LON LAT RADIUS PLACE...    a location fix, RADIUS in metres
 * steps HH:mm=COUNT ...                steps counted up to that time
 * freq HH:mm=STEPS_PER_MINUTE ...      step frequency samples
 * points HH:mm=VALUE ...               points earned
 * alert HH:mm TYPE POSITION...         an alert the ring raised
 * voice ID HH:mm SECONDS [FILE]        a voice clip the wearer recorded; FILE (beside the data file)
 *                                      or, without it, generated silent AMR of that length
 * </pre>
 */
final class DeviceData {
	static final List<String> TYPES = Arrays.asList("sleep", "Dot", "out", "none", "charge");

	String appVersion = "1.0";
	String appUrl = "/files/eban.apk";
	final List<OrderSeed> orders = new ArrayList<>();
	final Map<String, Device> devices = new LinkedHashMap<>();

	static final class OrderSeed {
		String phone, status, counts, price, pay, logisticsId, name;
	}

	static final class Device {
		int id;
		String code;
		final Map<Integer, Day> days = new TreeMap<>();
		final List<Alert> alerts = new ArrayList<>();
		final List<Clip> clips = new ArrayList<>();

		Day day(int back) {
			Day d = days.get(back);
			return d != null ? d : new Day();
		}
	}

	static final class Day {
		final List<Seg> status = new ArrayList<>();
		final List<Fix> fixes = new ArrayList<>();
		final List<int[]> steps = new ArrayList<>(), freq = new ArrayList<>(), points = new ArrayList<>();

		static int sum(List<int[]> l) {
			int s = 0;
			for (int[] v : l) s += v[1];
			return s;
		}

		int stepSum() { return sum(steps); }

		int pointSum() { return sum(points); }

		/** Mean of the step-frequency samples, rounded; 0 without samples. */
		int stepFreq() { return freq.isEmpty() ? 0 : Math.round((float) sum(freq) / freq.size()); }
	}

	static final class Seg {
		String type, state;
		int from, to;
	}

	static final class Fix {
		int at, radius;
		String lon, lat, place;
	}

	static final class Alert {
		int day, at;
		String type, position;
	}

	static final class Clip {
		int id, day, at, seconds;
		byte[] bytes;
	}

	static DeviceData load(Path file) throws IOException {
		DeviceData data = new DeviceData();
		List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
		Device dev = null;
		Integer day = null;
		for (int n = 0; n < lines.size(); n++) {
			String line = lines.get(n).trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] w = line.split("\\s+");
			String where = file + ":" + (n + 1) + ": ";
			try {
				String k = w[0];
				if (k.equals("app")) {
					need(w, 3);
					data.appVersion = w[1];
					data.appUrl = w[2];
				} else if (k.equals("order")) {
					need(w, 8);
					OrderSeed o = new OrderSeed();
					o.phone = w[1];
					o.status = w[2];
					o.counts = w[3];
					o.price = w[4];
					o.pay = w[5];
					o.logisticsId = w[6].equals("-") ? "" : w[6];
					o.name = rest(line, 7);
					data.orders.add(o);
				} else if (k.equals("device")) {
					need(w, 2);
					if (data.devices.containsKey(w[1])) throw new IllegalArgumentException("device listed twice");
					dev = new Device();
					dev.id = data.devices.size() + 1;
					dev.code = w[1];
					data.devices.put(dev.code, dev);
					day = null;
				} else if (k.equals("day")) {
					if (dev == null) throw new IllegalArgumentException("day before any device");
					need(w, 2);
					day = Integer.parseInt(w[1]);
					if (day < 0) throw new IllegalArgumentException("days back must be >= 0");
					dev.days.computeIfAbsent(day, x -> new Day());
				} else {
					if (dev == null || day == null) throw new IllegalArgumentException("reading before device/day");
					Day d = dev.days.get(day);
					switch (k) {
					case "status": {
						need(w, 4);
						Seg s = new Seg();
						s.type = w[1];
						if (!TYPES.contains(s.type)) throw new IllegalArgumentException("status type must be one of " + TYPES);
						String[] span = w[2].split("-");
						s.from = secs(span[0]);
						s.to = secs(span[1]);
						if (s.from >= s.to) throw new IllegalArgumentException("span must end after it starts");
						s.state = text(rest(line, 3));
						d.status.add(s);
						break;
					}
					case "fix": {
						need(w, 5);
						Fix f = new Fix();
						f.at = secs(w[1]);
						f.lon = String.valueOf(Double.parseDouble(w[2]));
						f.lat = String.valueOf(Double.parseDouble(w[3]));
						f.radius = Integer.parseInt(w[4]);
						f.place = w.length > 5 ? text(rest(line, 5)) : "";
						d.fixes.add(f);
						break;
					}
					case "steps":
					case "freq":
					case "points": {
						List<int[]> l = k.equals("steps") ? d.steps : k.equals("freq") ? d.freq : d.points;
						for (int i = 1; i < w.length; i++) {
							String[] tv = w[i].split("=");
							l.add(new int[] {secs(tv[0]), Integer.parseInt(tv[1])});
						}
						break;
					}
					case "alert": {
						need(w, 4);
						Alert a = new Alert();
						a.day = day;
						a.at = secs(w[1]);
						a.type = w[2];
						a.position = rest(line, 3);
						dev.alerts.add(a);
						break;
					}
					case "voice": {
						need(w, 4);
						Clip c = new Clip();
						c.id = Integer.parseInt(w[1]);
						for (Device o : data.devices.values())
							for (Clip x : o.clips)
								if (x.id == c.id) throw new IllegalArgumentException("voice id used twice");
						c.day = day;
						c.at = secs(w[2]);
						c.seconds = Integer.parseInt(w[3]);
						c.bytes = w.length > 4 ? Files.readAllBytes(file.toAbsolutePath().getParent().resolve(w[4]))
								: silentAmr(c.seconds);
						dev.clips.add(c);
						break;
					}
					default:
						throw new IllegalArgumentException("unknown line kind '" + k + "'");
					}
				}
			} catch (RuntimeException e) {
				throw new IOException(where + e.getMessage() + " in: " + line, e);
			}
		}
		for (Device d : data.devices.values()) d.clips.sort((a, b) -> a.day != b.day ? b.day - a.day : a.at - b.at);
		return data;
	}

	/** AMR-NB file of the given length: the "#!AMR\n" header and 50 frames a second (12.2 kbit/s, zero payload). */
	static byte[] silentAmr(int seconds) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		byte[] frame = new byte[32];
		frame[0] = 0x3C;
		for (int i = 0; i < Math.max(1, seconds) * 50; i++) out.writeBytes(frame);
		return out.toByteArray();
	}

	private static void need(String[] w, int n) {
		if (w.length < n) throw new IllegalArgumentException("expected at least " + (n - 1) + " fields");
	}

	/** The rest of the line from word index i on (words separated by whitespace). */
	private static String rest(String line, int i) {
		String[] parts = line.split("\\s+", i + 1);
		if (parts.length <= i) throw new IllegalArgumentException("missing text");
		return parts[i];
	}

	/** Texts that go inside mask1/location must not hold their separators. */
	private static String text(String s) {
		if (s.contains("#") || s.contains("|")) throw new IllegalArgumentException("text may not contain # or |");
		return s;
	}

	/** "HH:mm" or "HH:mm:ss" as seconds of the day; "24:00" is the end of the day. */
	static int secs(String hm) {
		String[] p = hm.split(":");
		int s = Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
		if (s < 0 || s > 86400) throw new IllegalArgumentException("time out of the day: " + hm);
		return s;
	}
}
