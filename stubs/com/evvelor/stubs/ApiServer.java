// A stand-in for the app's web API, which can't be had here: a small working replacement on the
// JDK's HTTP server, holding players, sessions, social links, positions and feedback in memory.
// It serves just the calls that EvveLorService and HttpClient make; tests and the example start it.
package com.evvelor.stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ApiServer {

	static class Player {
		String email = "";
		String username = "";
		String password;
		Map<String, String> social = new TreeMap<String, String>();
		Double lat;
		Double lon;
		List<String> feedback = new ArrayList<String>();
	}

	final List<Player> players = new ArrayList<Player>();
	final Map<String, Player> sessions = new HashMap<String, Player>();
	final Map<String, Player> accessTokens = new HashMap<String, Player>();
	final HttpServer server;

	// port 0 takes a free one
	public ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<String> feedbackOf(String username) {
		for (Player p : players)
			if (p.username.equals(username))
				return new ArrayList<String>(p.feedback);
		return new ArrayList<String>();
	}

	synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> in = form(ex.getRequestURI().getRawQuery());
		in.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
		Player me = sessions.get(ex.getRequestHeaders().getFirst("X-API-KEY"));
		String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();

		if (route.equals("POST /players/register")) {
			String error = invalid(null, in, "email", "username", "password");
			if (error != null) {
				reject(ex, error);
				return;
			}
			Player p = new Player();
			p.password = in.get("password");
			setProfile(p, in);
			players.add(p);
			send(ex, 200, profile(p));
		} else if (route.equals("GET /players/login")) {
			for (Player p : players)
				if (p.password != null && p.email.equals(in.get("email")) && p.password.equals(in.get("password"))) {
					send(ex, 200, quote(newSession(p)));
					return;
				}
			send(ex, 401, "{\"error\":\"login\"}");
		} else if (route.equals("GET /users/fbconnect")) {
			String token = in.get("access_token");
			if (token == null || token.isEmpty()) {
				send(ex, 400, "{\"error\":\"access_token\"}");
				return;
			}
			Player p = accessTokens.get(token);
			if (p == null) {
				p = new Player();
				players.add(p);
				accessTokens.put(token, p);
			}
			send(ex, 200, "{\"session\":" + quote(newSession(p)) + "," + profile(p).substring(1));
		} else if (me == null) {
			send(ex, 401, "{\"error\":\"X-API-KEY\"}");
		} else if (route.equals("GET /users/me")) {
			send(ex, 200, profile(me));
		} else if (route.equals("PUT /users/profile")) {
			String error = invalid(me, in, "email", "username");
			if (error != null) {
				reject(ex, error);
				return;
			}
			setProfile(me, in);
			send(ex, 200, profile(me));
		} else if (route.equals("PUT /users/social")) {
			String social = in.get("social");
			String token = in.get("access_token");
			if (social == null || token == null) {
				send(ex, 400, "{\"error\":\"social\"}");
				return;
			}
			accessTokens.remove(me.social.remove(social));
			if (!token.equals("0")) {
				me.social.put(social, token);
				accessTokens.put(token, me);
			}
			send(ex, 200, profile(me));
		} else if (route.equals("GET /api/my")) {
			try {
				me.lat = Double.valueOf(in.get("lat"));
				me.lon = Double.valueOf(in.get("lon"));
			} catch (RuntimeException e) {
				send(ex, 400, "{\"error\":\"lat, lon\"}");
				return;
			}
			StringBuilder others = new StringBuilder();
			for (Player p : players)
				if (p != me && p.lat != null)
					others.append(others.length() > 0 ? "," : "").append(position(p));
			String mine = position(me);
			send(ex, 200, mine.substring(0, mine.length() - 1) + ",\"players\":[" + others + "]}");
		} else if (route.equals("POST /api/feedback")) {
			String msg = in.get("msg");
			if (msg == null || msg.isEmpty()) {
				send(ex, 400, "{\"error\":\"msg\"}");
				return;
			}
			me.feedback.add(msg);
			send(ex, 200, "true");
		} else {
			send(ex, 404, "{\"error\":\"not found\"}");
		}
	}

	// the first message that the fields fail on, or null; self is the player that may keep its own email and username
	String invalid(Player self, Map<String, String> in, String... fields) {
		for (String field : fields)
			if (in.get(field) == null || in.get(field).isEmpty())
				return "Campo obbligatorio: " + field;
		if (!in.get("email").contains("@"))
			return "Email non valida";
		for (Player p : players) {
			if (p != self && p.email.equalsIgnoreCase(in.get("email")))
				return "Email già registrata";
			if (p != self && p.username.equals(in.get("username")))
				return "Username già registrato";
		}
		return null;
	}

	void setProfile(Player p, Map<String, String> in) {
		p.email = in.get("email");
		p.username = in.get("username");
	}

	String newSession(Player p) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, p);
		return token;
	}

	String profile(Player p) {
		StringBuilder social = new StringBuilder();
		for (Map.Entry<String, String> link : p.social.entrySet())
			social.append(social.length() > 0 ? "," : "").append(quote(link.getKey())).append(":").append(quote(link.getValue()));
		return "{\"email\":" + quote(p.email) + ",\"username\":" + quote(p.username) + ",\"social\":{" + social + "}}";
	}

	String position(Player p) {
		return "{\"username\":" + quote(p.username) + ",\"lat\":" + p.lat + ",\"lon\":" + p.lon + "}";
	}

	// 400 with the message in X-VALIDATION as a JSON array, its UTF-8 bytes sent as they are
	void reject(HttpExchange ex, String message) throws IOException {
		String array = "[" + quote(message) + "]";
		ex.getResponseHeaders().set("X-VALIDATION", new String(array.getBytes(UTF_8), ISO_8859_1));
		send(ex, 400, array);
	}

	void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<String, String>();
		if (encoded != null && !encoded.isEmpty())
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				fields.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return fields;
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
