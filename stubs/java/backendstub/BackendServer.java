// Replacement for the app's backend servers and the geocoding server: one local HTTP server on
// 127.0.0.1 (free port) that serves the JsonFacade backend and the Retrofit backend under /api/v1/,
// the geocoding call under /maps/api/geocode/json and the lots' images under /images/<n>.png.
// Users, sessions, parking lots, car parks, bookings and auto services live in memory, seeded from
// backendstub/seed.json; every answer is computed from the request and that state.
// Dates go out as "yyyy-MM-dd'T'HH:mm:ssXXX" in Europe/Zurich, e.g. "2026-12-17T10:15:00+01:00".
package backendstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

	static class Plate {
		String value;
		boolean is_favorite;
	}

	static class User {
		long id;
		String email, password, gender, firstname, lastname, street, zip_code, city;
		List<Plate> license_plates = new ArrayList<>();
		String pseudocardpan = "", truncatedcardpan = "", expMM = "", expYY = "";
	}

	static class Lot {
		long id;
		String name, street, zip_code, city, note, lot_number;
		double latitude, longitude;
		int capacity;
		Float hour_rate, day_rate;
		boolean auto_service;
		int image, logo, list, pin;
	}

	static class Carpark {
		long id;
		String name;
		double latitude, longitude;
		int actual_capacity;
	}

	static class Service {
		int id, price, available_in_days;
		String title, short_desc, description, icon_name;
		boolean is_group_item;
	}

	static class Place {
		String formatted_address, country;
		double lat, lng;
	}

	static class Seed {
		List<User> users;
		List<Lot> parking_lots;
		List<Carpark> carparks;
		List<Service> auto_services;
		List<Place> places;
		List<String> holidays;
		int auto_service_daily_limit;
	}

	static class Booking {
		long id, user_id, lot_id, start, end;
		String license_plate;
		int status;
	}

	static class AutoBooking {
		long id, user_id, lot_id, created;
		Long booking_id;
		LocalDate day;
		List<Service> services = new ArrayList<>();
		String license_plate, car_model, phone_number;
	}

	static class Reply {
		final int status;
		final byte[] body;
		final String type;

		Reply(int status, JsonElement json) {
			this(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}
	}

	static final Gson GSON = new Gson();
	static final ZoneId ZURICH = ZoneId.of("Europe/Zurich");
	static final DateTimeFormatter DATE_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	static final DateTimeFormatter DATE_IN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
	static final long MINUTE = 60000L;
	/** Lots are bookable up to seven days ahead; availability is counted up to there. */
	static final long HORIZON_MINUTES = 7 * 24 * 60;

	private final HttpServer http;
	private final Seed seed;
	private final Map<String, User> sessions = new HashMap<>();
	private final List<Booking> bookings = new ArrayList<>();
	private final List<AutoBooking> auto_bookings = new ArrayList<>();
	private long next_id = 1000;

	private BackendServer(HttpServer http, Seed seed) {
		this.http = http;
		this.seed = seed;
	}

	public static BackendServer start() {
		try {
			Seed seed = GSON.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8), Seed.class);
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			BackendServer server = new BackendServer(http, seed);
			// No executor: every request runs on the one dispatcher thread, so the state needs no locks.
			http.createContext("/", server::handle);
			http.start();
			return server;
		} catch (IOException e) {
			throw new IllegalStateException("Backend stub could not start", e);
		}
	}

	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		System.out.println(start().url());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			byte[] raw = exchange.getRequestBody().readAllBytes();
			JsonElement body = raw.length == 0 ? new JsonObject() : JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
			reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
					query(exchange.getRequestURI().getRawQuery()), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
		} catch (RuntimeException e) {
			reply = new Reply(400, message("Bad request: " + e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/** Query values are decoded as forms are; a '+' the client did not encode (in a date) is mended by parse_date. */
	private static Map<String, String> query(String raw) {
		Map<String, String> result = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return result;
	}

	private Reply route(String method, String path, Map<String, String> q, JsonObject body) {
		String[] m;
		if (method.equals("GET") && (m = match("/images/(\\d+)\\.png", path)) != null) {
			return image(Integer.parseInt(m[1]));
		}
		if (method.equals("GET") && path.equals("/maps/api/geocode/json")) {
			return geocode(q.get("address"), q.get("components"));
		}
		String call = method + " " + (path.startsWith("/api/v1/") ? path.substring(8) : path);
		User user = sessions.get(q.get("auth_token"));
		if (call.equals("POST users/sign_in")) {
			return sign_in(body.getAsJsonObject("user"));
		}
		if (call.equals("POST users/sign_up")) {
			return sign_up(body);
		}
		if (call.equals("DELETE users/sign_out")) {
			if (user == null) {
				return new Reply(401, user_error("Not logged in"));
			}
			sessions.remove(q.get("auth_token"));
			return new Reply(200, new JsonObject());
		}
		if ((m = match("(GET|PUT) users/(\\d+)", call)) != null) {
			if (user == null || user.id != Long.parseLong(m[2])) {
				return new Reply(401, user_error("Not logged in"));
			}
			return m[1].equals("GET") ? new Reply(200, profile_json(user)) : update_user(user, body, q.get("auth_token"));
		}
		if (call.equals("GET carparks")) {
			return carparks(q);
		}
		if (call.equals("GET parking_lots")) {
			return parking_lots(q, user);
		}
		if ((m = match("GET parking_lots/(\\d+)\\.json", call)) != null) {
			Lot lot = lot(Long.parseLong(m[1]));
			long now = System.currentTimeMillis();
			return lot == null ? new Reply(404, message("No such parking lot")) : new Reply(200, lot_json(lot, now, now + 60 * MINUTE, user));
		}
		if (call.equals("GET auto_services.json")) {
			return auto_services(parse_day(q.get("service_date")));
		}
		// Everything below acts for a logged-in user.
		if (user == null) {
			return new Reply(401, message("Not logged in"));
		}
		if ((m = match("GET parking_lots/(\\d+)/is_bookable", call)) != null) {
			return is_bookable(Long.parseLong(m[1]), q);
		}
		if ((m = match("(POST|PUT|GET) users/(\\d+)/bookings(/(\\d+)|/prototype_index\\.json)?", call)) != null) {
			if (user.id != Long.parseLong(m[2])) {
				return new Reply(403, message("Not your bookings"));
			}
			if (m[1].equals("POST") && m[3] == null) {
				return book(user, body.getAsJsonObject("booking"));
			}
			if (m[1].equals("PUT") && m[4] != null) {
				return extend(user, Long.parseLong(m[4]), body.getAsJsonObject("booking").get("duration_minutes").getAsInt());
			}
			if (m[1].equals("GET") && "/prototype_index.json".equals(m[3])) {
				return bookings_of(user);
			}
		}
		if (call.equals("POST bookings/auto_services.json")) {
			return book_auto_services(user, body);
		}
		return new Reply(404, message("No route for " + call));
	}

	private static String[] match(String pattern, String text) {
		Matcher matcher = Pattern.compile(pattern).matcher(text);
		if (!matcher.matches()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount() + 1];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i);
		}
		return groups;
	}

	// ---- users

	private Reply sign_in(JsonObject credentials) {
		User user = user_by_email(string(credentials, "email"));
		if (user == null || !user.password.equals(string(credentials, "password"))) {
			return new Reply(401, user_error("Wrong e-mail or password"));
		}
		return new Reply(200, user_json(user, new_session(user)));
	}

	private Reply sign_up(JsonObject profile) {
		String email = string(profile, "email");
		String password = string(profile, "password");
		if (email == null || !email.contains("@")) {
			return new Reply(422, user_error("Please enter a valid e-mail address"));
		}
		if (user_by_email(email) != null) {
			return new Reply(422, user_error("This e-mail address is already registered"));
		}
		if (password == null || password.length() < 6 || !password.equals(string(profile, "repeated_password"))) {
			return new Reply(422, user_error("The passwords must match and have at least 6 characters"));
		}
		User user = new User();
		user.id = next_id++;
		user.password = password;
		apply_profile(user, profile);
		seed.users.add(user);
		return new Reply(200, user_json(user, new_session(user)));
	}

	/** The profile form sends the password again; it must be the current one. */
	private Reply update_user(User user, JsonObject profile, String token) {
		if (!user.password.equals(string(profile, "password"))) {
			return new Reply(409, user_error("Please verify your password"));
		}
		User owner = user_by_email(string(profile, "email"));
		if (owner != null && owner != user) {
			return new Reply(422, user_error("This e-mail address is already registered"));
		}
		apply_profile(user, profile);
		return new Reply(200, user_json(user, token));
	}

	private void apply_profile(User user, JsonObject profile) {
		user.email = string(profile, "email");
		user.gender = string(profile, "gender");
		user.firstname = string(profile, "firstname");
		user.lastname = string(profile, "lastname");
		user.street = string(profile, "street");
		user.zip_code = string(profile, "zip_code");
		user.city = string(profile, "city");
		String plate_value = string(profile, "license_plate");
		if (plate_value != null && !plate_value.isEmpty()) {
			Plate favourite = null;
			for (Plate plate : user.license_plates) {
				plate.is_favorite = plate.value.equals(plate_value);
				favourite = plate.is_favorite ? plate : favourite;
			}
			if (favourite == null) {
				favourite = new Plate();
				favourite.value = plate_value;
				favourite.is_favorite = true;
				user.license_plates.add(favourite);
			}
		}
	}

	private String new_session(User user) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user);
		return token;
	}

	private User user_by_email(String email) {
		for (User user : seed.users) {
			if (user.email != null && user.email.equalsIgnoreCase(email)) {
				return user;
			}
		}
		return null;
	}

	private static JsonObject user_json(User user, String token) {
		JsonObject json = new JsonObject();
		json.addProperty("id", String.valueOf(user.id));
		json.addProperty("email", user.email);
		json.addProperty("firstname", or_empty(user.firstname));
		json.addProperty("lastname", or_empty(user.lastname));
		JsonArray plates = new JsonArray();
		for (Plate plate : user.license_plates) {
			JsonObject p = new JsonObject();
			p.addProperty("value", plate.value);
			p.addProperty("is_favorite", plate.is_favorite);
			plates.add(p);
		}
		json.add("license_plates", plates);
		json.addProperty("pseudocardpan", user.pseudocardpan);
		json.addProperty("truncatedcardpan", user.truncatedcardpan);
		json.addProperty("expMM", user.expMM);
		json.addProperty("expYY", user.expYY);
		JsonObject result = new JsonObject();
		result.addProperty("token", token);
		result.add("user", json);
		return result;
	}

	private static JsonObject profile_json(User user) {
		JsonObject json = new JsonObject();
		json.addProperty("email", user.email);
		json.addProperty("gender", user.gender);
		json.addProperty("firstname", user.firstname);
		json.addProperty("lastname", user.lastname);
		json.addProperty("street", user.street);
		json.addProperty("zip_code", user.zip_code);
		json.addProperty("city", user.city);
		String plate = null;
		for (Plate p : user.license_plates) {
			plate = plate == null || p.is_favorite ? p.value : plate;
		}
		json.addProperty("license_plate", plate);
		return json;
	}

	// ---- parking lots and car parks

	private Reply carparks(Map<String, String> q) {
		double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng")), radius = Double.parseDouble(q.get("radius"));
		JsonArray result = new JsonArray();
		for (Carpark carpark : seed.carparks) {
			if (km_between(lat, lng, carpark.latitude, carpark.longitude) <= radius) {
				result.add(GSON.toJsonTree(carpark));
			}
		}
		return new Reply(200, result);
	}

	/** Lots within the radius that have a free spot for the whole window, plus those I booked in it. */
	private Reply parking_lots(Map<String, String> q, User user) {
		double lat = Double.parseDouble(q.get("lat")), lng = Double.parseDouble(q.get("lng")), radius = Double.parseDouble(q.get("radius"));
		long from = parse_date(q.get("start_time")), to = parse_date(q.get("end_time"));
		JsonArray result = new JsonArray();
		for (Lot lot : seed.parking_lots) {
			if (km_between(lat, lng, lot.latitude, lot.longitude) <= radius
					&& (most_used(lot, from, to) < lot.capacity || booked_by(user, lot, from, to))) {
				result.add(lot_json(lot, from, to, user));
			}
		}
		return new Reply(200, result);
	}

	private JsonObject lot_json(Lot lot, long from, long to, User user) {
		JsonObject json = new JsonObject();
		json.addProperty("id", lot.id);
		json.addProperty("city", lot.city);
		json.addProperty("name", lot.name);
		json.addProperty("display_street", lot.street);
		json.addProperty("zip_code", lot.zip_code);
		json.addProperty("note", lot.note);
		json.addProperty("lot_number", lot.lot_number);
		json.addProperty("timezone", ZURICH.getId());
		json.addProperty("latitude", lot.latitude);
		json.addProperty("longitude", lot.longitude);
		json.addProperty("availability_duration_in_minutes", available_minutes(lot, from));
		json.addProperty("actual_capacity", Math.max(0, lot.capacity - most_used(lot, from, to)));
		json.addProperty("booked_by_me", booked_by(user, lot, from, to));
		json.addProperty("owned_by_me", false);
		json.addProperty("bookable_until", format_date(System.currentTimeMillis() + HORIZON_MINUTES * MINUTE));
		json.addProperty("auto_service_available", lot.auto_service);
		add_rates(json, lot);
		json.addProperty("image_file_name", image_url(lot.image));
		json.addProperty("logo_image_url", image_url(lot.logo));
		json.addProperty("list_image_url", image_url(lot.list));
		json.addProperty("pin_image_url", image_url(lot.pin));
		return json;
	}

	private Reply is_bookable(long lot_id, Map<String, String> q) {
		Lot lot = lot(lot_id);
		long from = parse_date(q.get("start_time")), to = parse_date(q.get("end_time"));
		if (lot == null) {
			return new Reply(404, message("No such parking lot"));
		}
		if (to <= from) {
			return new Reply(422, message("The end must lie after the start"));
		}
		if (most_used(lot, from, to) >= lot.capacity) {
			return new Reply(409, message("The parking lot is fully booked at this time"));
		}
		JsonObject json = new JsonObject();
		json.addProperty("is_bookable", true);
		json.add("price", rate_json(price(lot, (to - from) / MINUTE)));
		return new Reply(200, json);
	}

	private Lot lot(long id) {
		for (Lot lot : seed.parking_lots) {
			if (lot.id == id) {
				return lot;
			}
		}
		return null;
	}

	/** The most bookings of the lot that run at the same moment within [from, to). */
	private int most_used(Lot lot, long from, long to) {
		int most = used_at(lot, from);
		for (Booking b : bookings) {
			if (b.lot_id == lot.id && b.start > from && b.start < to) {
				most = Math.max(most, used_at(lot, b.start));
			}
		}
		return most;
	}

	private int used_at(Lot lot, long moment) {
		int used = 0;
		for (Booking b : bookings) {
			if (b.lot_id == lot.id && b.start <= moment && moment < b.end) {
				used++;
			}
		}
		return used;
	}

	/** Minutes from `from` until the lot is full (the use only grows where a booking starts). */
	private long available_minutes(Lot lot, long from) {
		long full_at = from + HORIZON_MINUTES * MINUTE;
		for (Booking b : bookings) {
			if (b.lot_id == lot.id && b.start < full_at && used_at(lot, Math.max(b.start, from)) >= lot.capacity) {
				full_at = Math.max(b.start, from);
			}
		}
		return (full_at - from) / MINUTE;
	}

	private boolean booked_by(User user, Lot lot, long from, long to) {
		for (Booking b : bookings) {
			if (user != null && b.user_id == user.id && b.lot_id == lot.id && b.start < to && from < b.end) {
				return true;
			}
		}
		return false;
	}

	/** Whole days at the day rate, the rest by the started hour, a day's rest costing at most a day rate. */
	private static float price(Lot lot, long minutes) {
		long days = minutes / (24 * 60), hours = (minutes % (24 * 60) + 59) / 60;
		if (lot.hour_rate == null) {
			return (days + (hours > 0 ? 1 : 0)) * lot.day_rate;
		}
		float day = lot.day_rate != null ? lot.day_rate : 24 * lot.hour_rate;
		return Math.round((days * day + Math.min(hours * lot.hour_rate, day)) * 100) / 100f;
	}

	private static void add_rates(JsonObject json, Lot lot) {
		if (lot.hour_rate != null) {
			json.add("hour_rate", rate_json(lot.hour_rate));
		}
		if (lot.day_rate != null) {
			json.add("day_rate", rate_json(lot.day_rate));
		}
	}

	private static JsonObject rate_json(float amount) {
		JsonObject rate = new JsonObject();
		rate.add("monetary_amount", money_json(amount));
		return rate;
	}

	private static JsonObject money_json(float amount) {
		JsonObject money = new JsonObject();
		money.addProperty("amount", amount);
		money.addProperty("currency", "CHF");
		return money;
	}

	// ---- parking lot bookings

	/** A full lot gives status 400 and a missing card status 404 (Booking's codes); the booking is then not kept. */
	private Reply book(User user, JsonObject request) {
		Lot lot = lot(request.get("parking_lot_id").getAsLong());
		String plate = string(request, "license_plate");
		if (lot == null) {
			return new Reply(404, message("No such parking lot"));
		}
		if (plate == null || plate.trim().isEmpty() || request.get("duration_minutes").getAsInt() <= 0) {
			return new Reply(422, message("Please enter a license plate and a duration"));
		}
		Booking booking = new Booking();
		booking.user_id = user.id;
		booking.lot_id = lot.id;
		booking.license_plate = plate;
		booking.start = parse_date(string(request, "start_time"));
		booking.end = booking.start + request.get("duration_minutes").getAsInt() * MINUTE;
		String card = string(request, "pseudocardpan");
		if (card == null || card.isEmpty()) {
			booking.status = 404;
		} else if (most_used(lot, booking.start, booking.end) >= lot.capacity) {
			booking.status = 400;
		} else {
			booking.id = next_id++;
			booking.status = 100;
			bookings.add(booking);
			if (request.has("ccInfosSaved") && request.get("ccInfosSaved").getAsBoolean()) {
				user.pseudocardpan = card;
				user.truncatedcardpan = or_empty(string(request, "truncatedcardpan"));
				user.expMM = or_empty(string(request, "expMM"));
				user.expYY = or_empty(string(request, "expYY"));
			}
		}
		return new Reply(200, booking_json(booking));
	}

	/** Status 300 with the later end when the lot stays free for the added minutes, else 301 and no change. */
	private Reply extend(User user, long booking_id, int minutes) {
		Booking booking = booking(user, booking_id);
		if (booking == null) {
			return new Reply(404, message("No such booking"));
		}
		long new_end = booking.end + minutes * MINUTE;
		if (minutes > 0 && most_used(lot(booking.lot_id), booking.end, new_end) < lot(booking.lot_id).capacity) {
			booking.end = new_end;
			booking.status = 300;
			return new Reply(200, booking_json(booking));
		}
		JsonObject json = booking_json(booking);
		json.addProperty("status", 301);
		return new Reply(200, json);
	}

	private Booking booking(User user, long id) {
		for (Booking b : bookings) {
			if (b.id == id && b.user_id == user.id) {
				return b;
			}
		}
		return null;
	}

	private JsonObject booking_json(Booking booking) {
		Lot lot = lot(booking.lot_id);
		JsonObject json = new JsonObject();
		json.addProperty("id", booking.id);
		json.addProperty("start_date", format_date(booking.start));
		json.addProperty("end_date", format_date(booking.end));
		json.addProperty("city", lot.city);
		json.addProperty("latitude", lot.latitude);
		json.addProperty("longitude", lot.longitude);
		json.addProperty("license_plate_value", booking.license_plate);
		json.addProperty("lot_number", lot.lot_number);
		json.addProperty("note", lot.note);
		json.addProperty("street", lot.street);
		json.addProperty("zip_code", lot.zip_code);
		json.addProperty("status", booking.status);
		add_rates(json, lot);
		json.add("total_price", money_json(price(lot, (booking.end - booking.start) / MINUTE)));
		json.addProperty("parking_lot_imagename", image_url(lot.image));
		json.addProperty("parking_lot_id", lot.id);
		json.addProperty("auto_services_available", lot.auto_service);
		json.addProperty("confirmation_code", "P-" + booking.id);
		return json;
	}

	/** My parking lot bookings, latest end first, each with its auto-service booking; then auto services booked alone. */
	private Reply bookings_of(User user) {
		JsonArray result = new JsonArray();
		List<Booking> mine = new ArrayList<>();
		for (Booking b : bookings) {
			if (b.user_id == user.id) {
				mine.add(b);
			}
		}
		mine.sort((a, b) -> Long.compare(b.end, a.end));
		for (Booking b : mine) {
			JsonObject entry = new JsonObject();
			entry.add("parking_lot_booking", booking_json(b));
			for (AutoBooking a : auto_bookings) {
				if (a.booking_id != null && a.booking_id == b.id) {
					entry.add("auto_service_booking", auto_booking_json(a));
				}
			}
			result.add(entry);
		}
		for (AutoBooking a : auto_bookings) {
			if (a.user_id == user.id && a.booking_id == null) {
				JsonObject entry = new JsonObject();
				entry.add("auto_service_booking", auto_booking_json(a));
				result.add(entry);
			}
		}
		return new Reply(200, result);
	}

	// ---- auto services

	private Reply auto_services(LocalDate day) {
		String closed = closed_reason(day);
		JsonArray services = new JsonArray();
		for (Service service : seed.auto_services) {
			services.add(service_json(service, closed == null && service_available(service, day)));
		}
		JsonObject json = new JsonObject();
		json.add("auto_services", services);
		json.addProperty("auto_services_available", closed == null);
		json.addProperty("auto_services_available_message_key", closed);
		return new Reply(200, json);
	}

	/** Null when the day takes auto services, else the app's message key. */
	private String closed_reason(LocalDate day) {
		ZonedDateTime now = ZonedDateTime.now(ZURICH);
		if (day.isBefore(now.toLocalDate()) || day.getDayOfWeek().getValue() > 5 || seed.holidays.contains(day.toString())) {
			return "public_holidays";
		}
		if (day.equals(now.toLocalDate()) && now.getHour() >= 9) {
			return "not_possible_after_9am";
		}
		int booked = 0;
		for (AutoBooking a : auto_bookings) {
			booked += a.day.equals(day) ? 1 : 0;
		}
		return booked >= seed.auto_service_daily_limit ? "maximum_limit_reached" : null;
	}

	/** A service needs its lead time in working days between today and the day. */
	private boolean service_available(Service service, LocalDate day) {
		int working_days = 0;
		for (LocalDate d = LocalDate.now(ZURICH); d.isBefore(day); d = d.plusDays(1)) {
			working_days += d.getDayOfWeek().compareTo(DayOfWeek.FRIDAY) <= 0 && !seed.holidays.contains(d.toString()) ? 1 : 0;
		}
		return working_days >= service.available_in_days;
	}

	private static JsonObject service_json(Service service, boolean available) {
		JsonObject json = GSON.toJsonTree(service).getAsJsonObject();
		json.addProperty("is_available", available);
		return json;
	}

	/**
	 * Books services on a day at the lot of the given parking booking, or else at the lot offering
	 * auto services; with include_24h_parking_lot the day is booked there as a parking booking too.
	 */
	private Reply book_auto_services(User user, JsonObject request) {
		LocalDate day = parse_day(string(request, "service_date"));
		String closed = closed_reason(day);
		if (closed != null) {
			return new Reply(422, message("No auto services on " + day + ": " + closed));
		}
		String card = string(request, "pseudo_pan");
		if (card == null || card.isEmpty()) {
			return new Reply(422, message("A credit card is needed"));
		}
		AutoBooking booking = new AutoBooking();
		for (JsonElement id : request.getAsJsonArray("auto_services")) {
			for (Service service : seed.auto_services) {
				if (service.id == id.getAsInt() && service_available(service, day)) {
					booking.services.add(service);
				}
			}
		}
		if (booking.services.isEmpty() || booking.services.size() != request.getAsJsonArray("auto_services").size()) {
			return new Reply(422, message("A chosen service is not available on " + day));
		}
		Lot lot = null;
		for (Lot l : seed.parking_lots) {
			lot = lot == null && l.auto_service ? l : lot;
		}
		if (request.has("booking_id")) {
			Booking parking = booking(user, request.get("booking_id").getAsLong());
			if (parking == null) {
				return new Reply(404, message("No such booking"));
			}
			booking.booking_id = parking.id;
			lot = lot(parking.lot_id);
		}
		if (request.has("include_24h_parking_lot") && request.get("include_24h_parking_lot").getAsBoolean()) {
			Booking parking = new Booking();
			parking.start = day.atStartOfDay(ZURICH).toInstant().toEpochMilli();
			parking.end = day.plusDays(1).atStartOfDay(ZURICH).toInstant().toEpochMilli();
			if (most_used(lot, parking.start, parking.end) >= lot.capacity) {
				return new Reply(422, message("The parking lot is fully booked on " + day));
			}
			parking.id = next_id++;
			parking.user_id = user.id;
			parking.lot_id = lot.id;
			parking.license_plate = string(request, "license_plate");
			parking.status = 100;
			bookings.add(parking);
			booking.booking_id = parking.id;
		}
		booking.id = next_id++;
		booking.user_id = user.id;
		booking.lot_id = lot.id;
		booking.day = day;
		booking.created = System.currentTimeMillis();
		booking.license_plate = string(request, "license_plate");
		booking.car_model = string(request, "car_model");
		booking.phone_number = string(request, "phone_number");
		auto_bookings.add(booking);
		return new Reply(200, auto_booking_json(booking));
	}

	private JsonObject auto_booking_json(AutoBooking booking) {
		Lot lot = lot(booking.lot_id);
		JsonObject json = new JsonObject();
		json.addProperty("id", booking.id);
		json.addProperty("city", lot.city);
		json.addProperty("country", "CH");
		json.addProperty("created_at", format_date(booking.created));
		json.addProperty("day_of_service", format_date(booking.day.atStartOfDay(ZURICH).toInstant().toEpochMilli()));
		json.addProperty("license_plate_value", booking.license_plate);
		json.addProperty("lot_number", lot.lot_number);
		json.addProperty("name", lot.name);
		json.addProperty("note", lot.note);
		json.addProperty("parking_lot_id", lot.id);
		json.addProperty("status", 100);
		json.addProperty("street", lot.street);
		json.addProperty("updated_at", format_date(booking.created));
		json.addProperty("zip_code", lot.zip_code);
		JsonArray services = new JsonArray();
		for (Service service : booking.services) {
			services.add(service_json(service, true));
		}
		json.add("auto_services", services);
		json.addProperty("confirmation_code", "AS-" + booking.id);
		return json;
	}

	// ---- geocoding and images

	/** Places whose address holds every word of the query, in the country the components name. */
	private Reply geocode(String address, String components) {
		// Unlike the Google Geocoding API, which resolves any address and requires an API key,
		// this stub answers only from the seeded places and ignores any key. A place matches when
		// its lower-cased address contains each word of the query, and it always gets a fixed
		// viewport of 0.0015 degrees each way around its point.
		String country = components != null && components.startsWith("country:") ? components.substring(8) : null;
		JsonArray results = new JsonArray();
		for (Place place : seed.places) {
			boolean matches = country == null || country.equalsIgnoreCase(place.country);
			for (String word : (address == null ? "" : address).toLowerCase().split("[\\s,]+")) {
				matches &= place.formatted_address.toLowerCase().contains(word);
			}
			if (matches) {
				JsonObject geometry = new JsonObject();
				geometry.add("location", lat_lng(place.lat, place.lng));
				JsonObject viewport = new JsonObject();
				viewport.add("northeast", lat_lng(place.lat + 0.0015, place.lng + 0.0015));
				viewport.add("southwest", lat_lng(place.lat - 0.0015, place.lng - 0.0015));
				geometry.add("viewport", viewport);
				JsonObject result = new JsonObject();
				result.addProperty("formatted_address", place.formatted_address);
				result.add("geometry", geometry);
				results.add(result);
			}
		}
		JsonObject json = new JsonObject();
		json.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
		json.add("results", results);
		return new Reply(200, json);
	}

	private static JsonObject lat_lng(double lat, double lng) {
		JsonObject json = new JsonObject();
		json.addProperty("lat", lat);
		json.addProperty("lng", lng);
		return json;
	}

	private String image_url(int n) {
		return url() + "/images/" + n + ".png";
	}

	/** A 64x64 PNG in a colour of its own for each number. */
	private static Reply image(int n) {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int colour = java.awt.Color.HSBtoRGB((n * 0.137f) % 1f, 0.6f, 0.9f);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 64; y++) {
				image.setRGB(x, y, x < 4 || y < 4 || x > 59 || y > 59 ? 0x404040 : colour);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, out.toByteArray(), "image/png");
	}

	// ---- helpers

	private static double km_between(double lat1, double lng1, double lat2, double lng2) {
		double d_lat = Math.toRadians(lat2 - lat1), d_lng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(d_lat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(d_lng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	static String format_date(long millis) {
		return DATE_OUT.format(Instant.ofEpochMilli(millis).atZone(ZURICH));
	}

	/** ISO date and time with an offset; without one it is Zurich time. A space stands for an unencoded '+'. */
	static long parse_date(String text) {
		TemporalAccessor parsed = DATE_IN.parseBest(text.trim().replace(' ', '+'), OffsetDateTime::from, LocalDateTime::from);
		return parsed instanceof OffsetDateTime ? ((OffsetDateTime) parsed).toInstant().toEpochMilli()
				: ((LocalDateTime) parsed).atZone(ZURICH).toInstant().toEpochMilli();
	}

	static LocalDate parse_day(String text) {
		return Instant.ofEpochMilli(parse_date(text)).atZone(ZURICH).toLocalDate();
	}

	private static String string(JsonObject json, String key) {
		JsonElement value = json == null ? null : json.get(key);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private static String or_empty(String text) {
		return text == null ? "" : text;
	}

	private static JsonObject message(String text) {
		JsonObject json = new JsonObject();
		json.addProperty("message", text);
		return json;
	}

	private static JsonObject user_error(String text) {
		JsonObject elements = new JsonObject();
		elements.addProperty("description", text);
		JsonObject json = new JsonObject();
		json.add("elements", elements);
		return json;
	}
}
