/*
 * Runs the JSON client against the server at Driver.SERVER.url(). Each request is executed in the
 * background, its answer is collected by a listener into a list, and the test reads the first
 * answer after waiting for one. The tests cover sign-in and sign-out with a status-code listener,
 * answers whose shape or parse fails, connection release after a parser throws, and the encoding
 * of query values.
 */
package at.solderia.android.jsonfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.message.BasicHttpResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import at.solderia.android.jsonfacade.parser.AbstractHashMapParser;

import at.solderia.android.jsonfacade.parser.ClassEntityParser;
import at.solderia.android.jsonfacade.parser.Helper;
import at.solderia.android.jsonfacade.parser.NoBodyParser;
import at.solderia.android.jsonfacade.parser.StringResponseParser;
import ch.sbb.prail.Driver;

/** The JSON client and its parsers, called as a caller would, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class JsonFacadeTest {

	static class SignIn {
		String token;
	}

	/**
	 * A parser that keys each extracted object by itself. Its map-building base expects a JSON
	 * list, which lets the tests feed it an object or an error status.
	 */
	static class ById extends AbstractHashMapParser<Object, Object, ClassEntityParser.Listener> {
		@Override public Object extract_entity_from(JsonObject o, int status_code) { return o; }
		@Override public void add_to_map(HashMap<Object, Object> map, Object entity) { map.put(entity, entity); }
	}

	private final JsonFacade json = new JsonFacade(Driver.SERVER.url() + "/api/v1/");
	/**
	 * A copy-on-write list because the listener may add from a different thread than the one that
	 * polls the list.
	 */
	private final List<JsonFacade.Response> answers = new CopyOnWriteArrayList<>();
	private final AsyncJsonFacadeTask.Listener collect = answers::add;

	private JsonFacade.Response inBackground(org.apache.http.client.methods.HttpUriRequest request,
			at.solderia.android.jsonfacade.parser.AbstractParser parser) {
		// Clearing first makes get(0) the answer to this request and not to an earlier one in the
		// same test.
		answers.clear();
		json.execute_in_background(request, parser, null, collect);
		Driver.waitUntil(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void backgroundRequestsParseTheAnswerAndNotifyStatusCodeListeners() {
		int[] unauthorized = {0};
		// Counts 401 answers. The sequence below expects exactly one, from the second sign-out.
		json.register_statuscode_listener(401, () -> unauthorized[0]++);

		JsonFacade.Response signed_in = inBackground(json.new_POST("users/sign_in",
				"{\"user\":{\"email\":\"test@example.com\",\"password\":\"secret12\"}}"), new ClassEntityParser(SignIn.class));
		assertTrue(signed_in.is_successful());
		String token = signed_in.content(SignIn.class).token;
		assertFalse(token.isEmpty());

		JsonFacade.Response lot = inBackground(json.new_GET("parking_lots/1.json"), new StringResponseParser());
		assertEquals(1L, (long) Helper.extract_long_from(JsonParser.parseString(lot.content(String.class)).getAsJsonObject(), "id"));

		JsonFacade.Response out = inBackground(json.new_DELETE("users/sign_out", "auth_token", token), new NoBodyParser());
		assertTrue(out.is_successful());
		// The token no longer works after the first sign-out, so the repeat is expected to be
		// answered 401, seen both by the response and by the registered listener.
		JsonFacade.Response again = inBackground(json.new_DELETE("users/sign_out", "auth_token", token), new NoBodyParser());
		assertEquals(401, again.status_code);
		assertEquals(1, unauthorized[0]);
	}

	@Test
	public void unparseableOrWronglyShapedAnswersAreFailures() {
		// A successful status whose body is an object where a list is expected.
		assertFalse(inBackground(json.new_GET("parking_lots/1.json"), new ById()).is_successful());
		// An error status whose body is a list.
		ById parser = new ById();
		// With status 500 and a list body, parse is expected to give null, and the response built
		// from that null and a 500 must still be a failure.
		Object parsed = parser.parse(new ByteArrayInputStream("[{\"id\":1}]".getBytes()), 500);
		assertNull(parsed);
		assertFalse(parser.get_response_for(parsed, new BasicHttpResponse(HttpVersion.HTTP_1_1, 500, "Error")).is_successful());
	}

	@Test
	public void aFailingParserReleasesItsConnection() {
		// Fails before it reads the answer to its end.
		StringResponseParser failing = new StringResponseParser() {
			@Override public Object parse(InputStream json_stream, int status_code) { throw new IllegalStateException("unexpected answer"); }
		};
		// The pool holds two connections per server; without a free one a request would wait on.
		HttpGet[] lots = new HttpGet[3];
		// Each request gets a 2000 ms connection-manager timeout. If the two failing parses kept
		// their connections, the third request would time out waiting for a pool slot instead of
		// succeeding.
		for (int i = 0; i < 3; i++) {
			lots[i] = json.new_GET("parking_lots/1.json");
			lots[i].getParams().setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, 2000L);
		}
		assertFalse(inBackground(lots[0], failing).is_successful());
		assertFalse(inBackground(lots[1], failing).is_successful());
		assertTrue(inBackground(lots[2], new StringResponseParser()).is_successful());
	}

	@Test
	public void parameterValuesAreSentEncoded() {
		// The value holds a space, an ampersand and an equals sign. Each must be percent-encoded
		// so the server reads a single parameter q.
		HttpGet lot = json.new_GET("parking_lots/1.json", "q", "a b&c=d");
		assertEquals("q=a%20b%26c%3Dd", lot.getURI().getRawQuery());
		assertTrue(inBackground(lot, new StringResponseParser()).is_successful());
	}
}
