/*
 * Stand-in for the app's web server, which can't be had here: a small working replacement on the
 * JDK's HTTP server, listening on this machine at the port of url_base. It keeps sessions, trips
 * and their points in memory and answers only what the app and its pages ask for. Sign-in is
 * plain: a user name starts a session.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

public class RoadServer {
	/** name, country code, south, north, west, east */
	private static final Object[][] COUNTRIES = {
			{ "Sri Lanka", "LK", 5.9, 9.9, 79.5, 81.9 },
			{ "Maldives", "MV", -0.7, 7.1, 72.6, 73.8 } };
	private static final Pattern RECORD = Pattern.compile("/trip/(-?\\d+)/record/");
	private static final Pattern EDIT = Pattern.compile("/trip/(-?\\d+)/edit/");

	static class Track {
		final String user;
		String type, name;
		final TreeMap<Long, double[]> points = new TreeMap<Long, double[]>();

		Track(String user) {
			this.user = user;
		}
	}

	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<Long, Track> tracks = new TreeMap<Long, Track>();

	public RoadServer(int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 500, "text/plain", String.valueOf(e));
			}
		});
		http.start();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> cookies = new HashMap<String, String>();
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>()))
			for (String c : header.split(";")) {
				String[] pair = c.trim().split("=", 2);
				if (pair.length == 2)
					cookies.put(pair[0], pair[1]);
			}
		String user = sessions.get(cookies.get("sessionid"));
		Map<String, String> params = params(ex);
		boolean post = ex.getRequestMethod().equals("POST");
		Matcher m;
		if (path.equals("/accounts/login/")) {
			String name = params.getOrDefault("username", "").trim();
			if (post && !name.isEmpty()) {
				String session = UUID.randomUUID().toString().replace("-", "");
				sessions.put(session, name);
				ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/");
				ex.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
				redirect(ex, params.getOrDefault("next", "/trips/"));
			} else
				page(ex, "Sign in", "<form method=\"post\" action=\"/accounts/login/\"><input type=\"hidden\" name=\"next\" value=\""
						+ html(params.getOrDefault("next", "/trips/")) + "\"><label>User name <input name=\"username\"></label>"
						+ " <button type=\"submit\">Sign in</button></form>");
		} else if (path.equals("/accounts/logged/")) {
			String reply = user != null ? "{\"status\":\"Ok\",\"user\":" + quote(user) : "{\"status\":\"login\"";
			String location = params.getOrDefault("location", ""), lat = field(location, "lat"), lng = field(location, "lng");
			if (lat != null && lng != null) {
				double la = Double.parseDouble(lat), ln = Double.parseDouble(lng);
				for (Object[] c : COUNTRIES)
					if (la >= (Double) c[2] && la <= (Double) c[3] && ln >= (Double) c[4] && ln <= (Double) c[5]) {
						reply += ",\"country\":" + quote((String) c[0]) + ",\"country_code\":\"" + c[1] + "\"";
						break;
					}
			}
			json(ex, 200, reply + "}");
		} else if (path.equals("/accounts/logout/") && post) {
			sessions.remove(cookies.get("sessionid"));
			json(ex, 200, "{\"status\":\"Ok\"}");
		} else if ((m = RECORD.matcher(path)).matches() && post) {
			String token = ex.getRequestHeaders().getFirst("X-CSRFToken");
			if (token == null || token.isEmpty() || !token.equals(cookies.get("csrftoken")))
				json(ex, 403, "{\"status\":\"fail\",\"message\":\"CSRF token missing or incorrect\"}");
			else
				record(ex, user, Long.parseLong(m.group(1)), params);
		} else if (path.equals("/trips/")) {
			redirect(ex, user == null ? "/accounts/login/?next=/trips/" : "/trip/trips_app/");
		} else if (path.equals("/trip/trips_app/") || EDIT.matcher(path).matches()) {
			if (user == null)
				redirect(ex, "/accounts/login/?next=" + path);
			else if (path.equals("/trip/trips_app/"))
				trips(ex, user);
			else
				edit(ex, user, Long.parseLong(path.split("/")[2]), post, params);
		} else if (path.startsWith("/traffic/")) {
			traffic(ex, path);
		} else
			send(ex, 404, "text/plain", "Not found");
	}

	private void record(HttpExchange ex, String user, long id, Map<String, String> params) throws IOException {
		String act = params.getOrDefault("act", "");
		boolean residual = "true".equals(params.get("residual"));
		String head = "{\"event\":\"" + act + "\",\"trackId\":" + id + ",\"residual\":" + residual;
		Track track = tracks.get(id);
		if (!act.equals("start") && !act.equals("record") && !act.equals("close"))
			json(ex, 400, head + ",\"status\":\"fail\",\"message\":\"unknown act\"}");
		else if (user == null)
			json(ex, act.equals("start") ? 200 : 403, head + ",\"status\":\"fail\",\"message\":\"login\"}");
		else if (track != null && !track.user.equals(user))
			json(ex, 200, head + ",\"status\":\"fail\",\"message\":\"not found\",\"lastUpload\":0}");
		else {
			if (track == null)
				tracks.put(id, track = new Track(user));
			if (act.equals("start")) {
				track.type = params.get("trackType");
				json(ex, 200, head + ",\"status\":\"Ok\"}");
				return;
			}
			long newest = track.points.isEmpty() ? 0 : track.points.lastKey();
			int stored = 0;
			byte[] deflated = params.getOrDefault("gzipped", "").getBytes(StandardCharsets.ISO_8859_1);
			String points = new String(new InflaterInputStream(new ByteArrayInputStream(deflated)).readAllBytes(), StandardCharsets.UTF_8);
			Matcher point = Pattern.compile("\\{[^}]*\\}").matcher(points);
			while (point.find()) {
				long time = Long.parseLong(field(point.group(), "gmTime"));
				if (time > newest) {
					track.points.put(time, new double[] { Double.parseDouble(field(point.group(), "lat")), Double.parseDouble(field(point.group(), "lng")) });
					stored++;
				}
			}
			long last = track.points.isEmpty() ? 0 : track.points.lastKey();
			if (stored == 0)
				json(ex, 200, head + ",\"status\":\"fail\",\"message\":\"duplicates\",\"lastUpload\":" + last + "}");
			else
				json(ex, 200, head + ",\"status\":\"Ok\",\"lastUpload\":" + last + ",\"points\":" + stored + "}");
		}
	}

	private void trips(HttpExchange ex, String user) throws IOException {
		StringBuilder list = new StringBuilder("<ul>");
		for (Map.Entry<Long, Track> e : tracks.entrySet())
			if (e.getValue().user.equals(user))
				list.append("<li><a href=\"/trip/").append(e.getKey()).append("/edit/\">")
						.append(html(e.getValue().name != null ? e.getValue().name : "Trip " + e.getKey()))
						.append("</a> travel mode ").append(html(String.valueOf(e.getValue().type))).append(", ")
						.append(e.getValue().points.size()).append(" points</li>");
		page(ex, user + "'s trips", list.append("</ul>").toString());
	}

	private void edit(HttpExchange ex, String user, long id, boolean post, Map<String, String> params) throws IOException {
		Track track = tracks.get(id);
		if (track == null || !track.user.equals(user))
			send(ex, 404, "text/plain", "Not found");
		else if (post) {
			track.name = params.getOrDefault("name", "").trim();
			redirect(ex, "/trips/");
		} else
			page(ex, "Name your trip", "<form method=\"post\"><label>Name <input name=\"name\" value=\""
					+ html(track.name != null ? track.name : "") + "\"></label> <button type=\"submit\">Save</button></form>");
	}

	/** Average speeds of the ten trips whose last point is newest. */
	private void traffic(HttpExchange ex, String path) throws IOException {
		List<Track> recent = new ArrayList<Track>();
		for (Track t : tracks.values())
			if (t.points.size() > 1)
				recent.add(t);
		recent.sort((a, b) -> Long.compare(b.points.lastKey(), a.points.lastKey()));
		StringBuilder rows = new StringBuilder("<table><tr><th>Trip</th><th>km/h</th></tr>");
		for (Track t : recent.subList(0, Math.min(10, recent.size()))) {
			double metres = 0;
			double[] previous = null;
			for (double[] p : t.points.values()) {
				if (previous != null)
					metres += distance(previous, p);
				previous = p;
			}
			double hours = (t.points.lastKey() - t.points.firstKey()) / 3600000.0;
			rows.append("<tr><td>").append(html(t.name != null ? t.name : "Trip")).append("</td><td>")
					.append(String.format("%.1f", metres / 1000 / hours)).append("</td></tr>");
		}
		page(ex, "Traffic " + URLDecoder.decode(path.substring("/traffic/".length()), StandardCharsets.UTF_8), rows.append("</table>").toString());
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String field(String object, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?(-?[0-9.Ee+-]+)").matcher(object);
		return m.find() ? m.group(1) : null;
	}

	/** The query's and the body's parameters, url-encoded or multipart (part bodies kept as ISO-8859-1). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (type.startsWith("multipart/form-data")) {
			for (String part : body.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
				int start = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (start >= 0 && name.find() && name.start() < start)
					params.put(name.group(1), part.substring(start + 4, part.length() - 2));
			}
			body = "";
		}
		for (String query : new String[] { ex.getRequestURI().getRawQuery(), body })
			if (query != null)
				for (String pair : query.split("&"))
					if (!pair.isEmpty())
						params.put(URLDecoder.decode(pair.split("=", 2)[0], StandardCharsets.UTF_8),
								pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], StandardCharsets.UTF_8) : "");
		return params;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void page(HttpExchange ex, String title, String body) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title)
				+ "</title></head><body><h1>" + html(title) + "</h1>" + body + "</body></html>");
	}

	private static void json(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/json", body);
	}

	private static void redirect(HttpExchange ex, String location) throws IOException {
		ex.getResponseHeaders().add("Location", location);
		send(ex, 302, "text/plain", "");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
