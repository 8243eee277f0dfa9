// Stand-in for the QP server (tests and the start): HTTPS on 127.0.0.1:8443, in-memory data seeded from qp-data.json.
package qpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON under /api; login and signup set the PHPSESSID cookie that the account calls need. */
public class QpServer {
	private static final SecureRandom RANDOM = new SecureRandom();

	private static boolean started;
	private static JSONArray locations;
	private static JSONArray accounts;
	private static JSONObject motd;
	private static Map<String, JSONObject> logins = new HashMap<String, JSONObject>();
	private static int nextId;

	static class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static synchronized void start() {
		// Robolectric puts Conscrypt first, which resets every TLS connection here
		Security.removeProvider("Conscrypt");
		if (started) {
			return;
		}
		try {
			File store = File.createTempFile("qpserver", ".p12");
			store.delete();
			store.deleteOnExit();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "qp",
					"-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", "qpserver").redirectErrorStream(true).start();
			read(keytool.getInputStream());
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
			KeyStore keys = KeyStore.getInstance(store, "qpserver".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, "qpserver".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// initialises the JDK's TLS classes now, while Conscrypt is out (a later app connection may run with it back)
			ssl.createSSLEngine();
			load();
			HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.start();
		} catch (BindException e) {
			// an earlier copy of this class (another class loader) serves the port
		} catch (Exception e) {
			throw new IllegalStateException("QpServer did not start", e);
		}
		started = true;
	}

	/** Reloads the seed data (accounts, sessions, message of the day) and forgets every log-in. */
	public static synchronized void reset() {
		start();
		load();
	}

	public static synchronized void setMotd(String text, String href, boolean eol) {
		motd = obj("type", "motd", "recordID", "m" + nextId++, "text", text, "href", href, "eol", String.valueOf(eol));
	}

	private static synchronized void load() {
		try {
			JSONObject data = new JSONObject(read(QpServer.class.getResourceAsStream("/qpserver/qp-data.json")));
			locations = data.getJSONArray("locations");
			motd = data.getJSONObject("motd");
			accounts = data.getJSONArray("accounts");
			logins.clear();
			nextId = 100;
			long now = System.currentTimeMillis();
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject account = accounts.getJSONObject(i);
				JSONArray cards = account.getJSONArray("cards");
				for (int c = 0; c < cards.length(); c++) {
					JSONObject seed = cards.getJSONObject(c);
					cards.put(c, card(seed.getString("id"), seed.getString("number"), seed.getString("expiration"),
							seed.optString("postalCode")).put("default", seed.optBoolean("default")));
				}
				for (String list : new String[] { "sessions", "history" }) {
					JSONArray sessions = account.getJSONArray(list);
					for (int s = 0; s < sessions.length(); s++) {
						// times in the file are minutes from now (negative: in the past)
						JSONObject session = sessions.getJSONObject(s);
						session.put("vehicle", find(account.getJSONArray("vehicles"), "plate", session.getString("plate")));
						session.put("start", now + 60000 * session.getLong("startMinutes"));
						if (session.has("stopMinutes")) {
							session.put("stop", now + 60000 * session.getLong("stopMinutes"));
						}
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("bad seed data", e);
		}
	}

	private static synchronized void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			String body = read(exchange.getRequestBody());
			answer = route(exchange, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
					body.length() > 0 ? new JSONObject(body) : new JSONObject());
		} catch (Exception e) {
			status = e instanceof Refusal ? ((Refusal) e).status : e instanceof JSONException ? 400 : 500;
			answer = obj("type", "error", "message", e instanceof Refusal ? e.getMessage() : "Request failed: " + e);
		}
		byte[] bytes = answer == null ? new byte[0] : answer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private static JSONObject route(HttpExchange exchange, String call, JSONObject in) throws Exception {
		JSONObject user = logins.get(cookie(exchange));
		JSONArray cards = user == null ? null : user.getJSONArray("cards");
		Matcher m = Pattern.compile("(\\w+) /api/(cards|sessions)/(\\w+)(/\\w+)?").matcher(call);
		if (call.matches("GET /api/(locations|motd)")) {
			return call.endsWith("motd") ? motd : obj("type", "locationList", "locations", locations);
		} else if (call.equals("POST /api/login")) {
			JSONObject account = find(accounts, "email", in.optString("email").trim().toLowerCase(Locale.US));
			if (account == null || !account.getString("password").equals(in.optString("password"))) {
				throw new Refusal(401, "Wrong e-mail or password.");
			}
			return login(exchange, account);
		} else if (call.equals("POST /api/signup")) {
			return signup(exchange, in);
		} else if (call.equals("POST /api/logout")) {
			logins.remove(cookie(exchange));
			return null;
		} else if (user == null) {
			throw new Refusal(401, "Please log in again.");
		} else if (call.equals("GET /api/account")) {
			return account(user);
		} else if (call.matches("GET /api/(sessions|history)")) {
			JSONArray sessions = user.getJSONArray(call.substring(9));
			JSONArray list = new JSONArray();
			for (int i = 0; i < sessions.length(); i++) {
				list.put(session(sessions.getJSONObject(i)));
			}
			return obj("type", "sessionList", "sessions", list);
		} else if (call.equals("GET /api/vehicles")) {
			return obj("type", "vehicleList", "vehicles", user.get("vehicles"));
		} else if (call.equals("PUT /api/vehicles")) {
			return saveVehicles(user, in.optJSONArray("vehicles"));
		} else if (call.equals("GET /api/cards")) {
			return cards(cards);
		} else if (call.equals("POST /api/cards")) {
			if (!in.optString("cvv").matches("\\d{3,4}")) {
				throw new Refusal(400, "The security code is not valid.");
			}
			JSONObject card = card("c" + nextId++, in.optString("number"), in.optString("expiration"), in.optString("postalCode"));
			cards.put(card.put("default", cards.length() == 0));
			return cards(cards);
		} else if (call.matches("POST /api/sessions/\\w+/end") && m.matches()) {
			return endSession(user, m.group(3), in);
		}
		int index = m.matches() ? indexOf(cards, "id", m.group(3)) : -1;
		if (call.matches("PUT /api/cards/\\w+/default") && index >= 0) {
			// the default card moves to the front, so every answer lists it first
			JSONObject chosen = cards.getJSONObject(index);
			for (int i = index; i > 0; i--) {
				cards.put(i, cards.get(i - 1));
			}
			cards.put(0, chosen);
			for (int i = 0; i < cards.length(); i++) {
				cards.getJSONObject(i).put("default", i == 0);
			}
			return cards(cards);
		} else if (call.matches("DELETE /api/cards/\\w+") && index >= 0) {
			if (cards.length() == 1) {
				throw new Refusal(409, "You can't delete your only payment method.");
			}
			boolean wasDefault = cards.getJSONObject(index).optBoolean("default");
			cards.remove(index);
			cards.getJSONObject(0).put("default", wasDefault || cards.getJSONObject(0).optBoolean("default"));
			return null;
		}
		throw new Refusal(404, "Not found: " + call);
	}

	private static JSONObject login(HttpExchange exchange, JSONObject account) throws Exception {
		String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
		logins.put(token, account);
		exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + token + "; Path=/");
		return obj("type", "login", "recordID", account.get("recordID"));
	}

	private static JSONObject signup(HttpExchange exchange, JSONObject in) throws Exception {
		String email = in.optString("email").trim().toLowerCase(Locale.US);
		if (in.optString("firstName").trim().length() == 0 || in.optString("lastName").trim().length() == 0
				|| !email.matches(".+@.+") || in.optString("password").length() < 6) {
			throw new Refusal(400, "Name, e-mail and a password of 6 characters or more are needed.");
		}
		if (find(accounts, "email", email) != null) {
			throw new Refusal(409, "An account already exists for " + email + ".");
		}
		JSONObject account = obj("recordID", "u" + nextId++, "email", email, "password", in.get("password"),
				"firstName", in.getString("firstName").trim(), "lastName", in.getString("lastName").trim(),
				"vehicles", new JSONArray(), "cards", new JSONArray(), "sessions", new JSONArray(), "history", new JSONArray());
		accounts.put(account);
		login(exchange, account);
		return account(account);
	}

	private static JSONObject account(JSONObject user) throws Exception {
		return obj("type", "accountInfo", "recordID", user.get("recordID"), "email", user.get("email"),
				"firstName", user.get("firstName"), "lastName", user.get("lastName"),
				"vehicles", user.get("vehicles"), "cards", cards(user.getJSONArray("cards")).get("cards"));
	}

	/** Save replaces the list: plates upper-cased, none empty or twice. */
	private static JSONObject saveVehicles(JSONObject user, JSONArray vehicles) throws Exception {
		if (vehicles == null || vehicles.length() == 0) {
			throw new Refusal(400, "At least one vehicle is needed.");
		}
		JSONArray saved = new JSONArray();
		for (int i = 0; i < vehicles.length(); i++) {
			String plate = vehicles.getJSONObject(i).optString("plate").trim().toUpperCase(Locale.US);
			if (plate.length() == 0 || indexOf(saved, "plate", plate) >= 0) {
				throw new Refusal(400, "Every vehicle needs its own plate.");
			}
			saved.put(obj("type", "vehicle", "description", vehicles.getJSONObject(i).optString("description"), "plate", plate));
		}
		user.put("vehicles", saved);
		return obj("type", "vehicleList", "vehicles", saved);
	}

	/** Checks a card (Luhn, expiry) and keeps only its scheme and last four digits. */
	private static JSONObject card(String id, String number, String expiration, String postalCode) throws Exception {
		String digits = number.replaceAll("[ -]", "");
		int sum = 0;
		for (int i = 0; i < digits.length(); i++) {
			int d = digits.charAt(digits.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
		}
		String scheme = digits.startsWith("4") ? "visa" : digits.matches("5[1-5].*") ? "mastercard"
				: digits.matches("3[47].*") ? "amex" : digits.matches("(6011|65).*") ? "discover" : null;
		if (scheme == null || !digits.matches("\\d{12,19}") || sum % 10 != 0) {
			throw new Refusal(400, "This card number is not valid or not accepted.");
		} else if (!expiration.matches("(0[1-9]|1[0-2])/\\d\\d") || expired(expiration)) {
			throw new Refusal(400, "The expiration date is not valid or has passed.");
		}
		return obj("type", "card", "id", id, "scheme", scheme, "lastFour", digits.substring(digits.length() - 4),
				"expiration", expiration, "postalCode", postalCode);
	}

	/** A card is good through the last day of its expiration month. */
	private static boolean expired(String expiration) {
		YearMonth month = YearMonth.of(2000 + Integer.parseInt(expiration.substring(3)), Integer.parseInt(expiration.substring(0, 2)));
		return YearMonth.now(ZoneOffset.UTC).isAfter(month);
	}

	private static JSONObject cards(JSONArray cards) throws Exception {
		for (int i = 0; i < cards.length(); i++) {
			cards.getJSONObject(i).put("expired", expired(cards.getJSONObject(i).getString("expiration")));
		}
		return obj("type", "cardList", "cards", cards);
	}

	private static JSONObject session(JSONObject s) throws Exception {
		JSONObject lot = find(locations, "recordID", s.getString("location"));
		JSONObject out = obj("type", "session", "recordID", s.get("recordID"), "startDate", iso(s.getLong("start")),
				"needsCheckout", s.optString("needsCheckout", "false"), "vehicle", s.get("vehicle"),
				"effectiveRate", lot.get("rate"), "locationInfo", obj("type", "locationInfo", "location", lot),
				"currentCharge", s.has("charge") ? s.get("charge") : charge(lot.getJSONObject("rate"), s.getLong("start")),
				"passCode", s.opt("passCode"));
		return s.has("stop") ? out.put("stopDate", iso(s.getLong("stop"))) : out;
	}

	/** Initial cost for the initial duration, then incremental cost per started increment, up to the maximum. */
	private static String charge(JSONObject rate, long start) throws Exception {
		if ("true".equals(rate.optString("isManual"))) {
			return "";
		}
		long extra = (System.currentTimeMillis() - start) / 60000 - Duration.parse(rate.getString("initialDuration")).toMinutes();
		BigDecimal cost = new BigDecimal(rate.getString("initialCost"));
		if (extra > 0) {
			long step = Duration.parse(rate.getString("incrementalDuration")).toMinutes();
			cost = cost.add(new BigDecimal(rate.getString("incrementalCost")).multiply(BigDecimal.valueOf((extra + step - 1) / step)));
		}
		return cost.min(new BigDecimal(rate.getString("maximumCost"))).setScale(2).toPlainString();
	}

	/** Final charge (typed for a manual rate), stop date and pass code; the session moves to the history. */
	private static JSONObject endSession(JSONObject user, String id, JSONObject in) throws Exception {
		JSONArray sessions = user.getJSONArray("sessions");
		int index = indexOf(sessions, "recordID", id);
		if (index < 0) {
			throw new Refusal(404, "This parking session has already ended.");
		}
		JSONObject s = sessions.getJSONObject(index);
		JSONObject lot = find(locations, "recordID", s.getString("location"));
		String gateId = in.optString("gateID");
		JSONObject gate = find(lot.getJSONArray("gates"), "recordID", gateId);
		if (gateId.length() > 0 && (gate == null || !"true".equals(gate.optString("isExit")))) {
			throw new Refusal(400, "This gate is not an exit of " + lot.getString("name") + ".");
		}
		String charge = charge(lot.getJSONObject("rate"), s.getLong("start"));
		if (charge.length() == 0) {
			// none typed: only for a session that needs no checkout
			String typed = in.optString("charge");
			if (!typed.matches("\\d*\\.?\\d{0,2}") || typed.matches("\\.?") && "true".equals(s.optString("needsCheckout"))) {
				throw new Refusal(400, "Please enter the amount to pay.");
			}
			charge = new BigDecimal(typed.matches("\\.?") ? "0" : typed).setScale(2).toPlainString();
		}
		s.put("charge", charge).put("stop", System.currentTimeMillis()).put("needsCheckout", "false")
				.put("passCode", String.format(Locale.US, "%06d", RANDOM.nextInt(1000000)));
		sessions.remove(index);
		JSONArray history = user.getJSONArray("history");
		for (int i = history.length(); i > 0; i--) {
			history.put(i, history.get(i - 1));
		}
		history.put(0, s);
		return obj("type", "endSession", "session", session(s));
	}

	private static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("PHPSESSID=(\\w+)").matcher(header == null ? "" : header);
		return m.find() ? m.group(1) : "";
	}

	private static int indexOf(JSONArray array, String key, String value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (value.equals(array.getJSONObject(i).optString(key))) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject find(JSONArray array, String key, String value) throws Exception {
		int index = indexOf(array, key, value);
		return index < 0 ? null : array.getJSONObject(index);
	}

	private static String iso(long time) {
		return Instant.ofEpochMilli(time).truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static String read(InputStream in) throws IOException {
		String text = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return text;
	}
}
