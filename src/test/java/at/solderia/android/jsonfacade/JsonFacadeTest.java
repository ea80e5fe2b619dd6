package at.solderia.android.jsonfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonParser;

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

	private final JsonFacade json = new JsonFacade(Driver.SERVER.url() + "/api/v1/");
	private final List<JsonFacade.Response> answers = new CopyOnWriteArrayList<>();
	private final AsyncJsonFacadeTask.Listener collect = answers::add;

	private JsonFacade.Response inBackground(org.apache.http.client.methods.HttpUriRequest request,
			at.solderia.android.jsonfacade.parser.AbstractParser parser) {
		answers.clear();
		json.execute_in_background(request, parser, null, collect);
		Driver.waitUntil(() -> !answers.isEmpty());
		return answers.get(0);
	}

	@Test
	public void backgroundRequestsParseTheAnswerAndNotifyStatusCodeListeners() {
		int[] unauthorized = {0};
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
		JsonFacade.Response again = inBackground(json.new_DELETE("users/sign_out", "auth_token", token), new NoBodyParser());
		assertEquals(401, again.status_code);
		assertEquals(1, unauthorized[0]);
	}
}
