/*
 * Tests the JSON command protocol by posting cmd forms to the servlet and parsing the answers with
 * Gson. The login helper returns the session hash that later check, logout, bean and cashier calls
 * send back; the last test instead builds a SessionManager on the live servlet and ages sessions
 * by hand.
 */
package net.taldatec.example;

import static net.taldatec.example.ExampleTomcat.*;
import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.rl.obj.json.transaction.Session;
import net.taldatec.service.HttpJsonObjCacheServlet;

/** The browser client's jobs: JSON login, check, logout, beans, cashier login and logout, statistics */
public class JsonProtocolTest {

	private static JsonElement json(HttpURLConnection c) throws Exception {
		return JsonParser.parseString(text(c));
	}

	/**
	 * Extra form fragments are appended unencoded, so each must start with &.
	 */
	private static String login(String... extra) throws Exception {
		JsonObject answer = json(post(query("cmd", "login", "uid", "anna", "pwd", "secret") + String.join("", extra))).getAsJsonObject();
		return answer.get("sessionHash").getAsString();
	}

	/**
	 * Only the status code is returned; the body is not read.
	 */
	private static int check(String hash) throws Exception {
		return post(query("cmd", "check", "sessionHash", hash)).getResponseCode();
	}

	@Test
	public void loginAnswersHashAndWsUri() throws Exception {
		// The device parameters dTCd and dNo are sent; the answer must carry a hash longer than 20
		// characters and a WebSocket URI on the server's port.
		JsonObject answer = json(post(query("cmd", "login", "uid", "anna", "pwd", "secret", "dTCd", "T1", "dNo", "2"))).getAsJsonObject();
		assertTrue(answer.get("sessionHash").getAsString().length() > 20);
		assertEquals("ws://localhost:" + port() + "/app/ws", answer.get("wsUri").getAsString());
		// Two logins of the same user get different hashes.
		assertNotEquals(answer.get("sessionHash").getAsString(), login());
		assertEquals(401, post(query("cmd", "login", "uid", "anna", "pwd", "wrong")).getResponseCode());
	}

	@Test
	public void checkAndLogout() throws Exception {
		String hash = login();
		assertEquals("[\"ok\"]", json(post(query("cmd", "check", "sessionHash", hash))).toString());
		assertEquals(200, post(query("cmd", "logout", "sessionHash", hash)).getResponseCode());
		// After logout the same hash is refused with 401.
		assertEquals(401, check(hash));
	}

	@Test
	public void jsonBeans() throws Exception {
		String hash = login();
		// The json parameter is itself a JSON object carrying the session hash and the bean's
		// input.
		assertEquals("Schraube", json(post(query("cmd", "json", "name", "ItemName", "json", "{\"sessionHash\":\"" + hash + "\",\"id\":1}")))
				.getAsString());
		JsonElement rows = json(post(query("cmd", "json", "name", "ItemList", "json", "{\"sessionHash\":\"" + hash + "\"}")));
		assertEquals("[\"1\",\"Schraube\"]", rows.getAsJsonArray().get(0).toString());
		assertFalse(rows.toString().contains("Fremder Artikel"));

		assertEquals(401, post(query("cmd", "json", "name", "ItemName", "json", "{\"sessionHash\":\"nix\",\"id\":1}")).getResponseCode());
		HttpURLConnection unknown = post(query("cmd", "json", "name", "NoSuchBean", "json", "{}"));
		// An unknown bean name gets a JSON error object, while a missing json parameter gets 406.
		assertEquals("Verarbeitungsfehler", json(unknown).getAsJsonObject().get("message").getAsString());
		assertEquals(406, post(query("cmd", "json", "name", "ItemName")).getResponseCode());

		// The per-bean-class counters of jstransstat are filled by the bean calls above.
		JsonObject stat = json(post(query("cmd", "jstransstat"))).getAsJsonObject();
		assertTrue(stat.getAsJsonArray(ItemName.class.getName()).get(0).getAsLong() >= 1, stat.toString());
		assertTrue(stat.has(ItemList.class.getName()));
	}

	@Test
	public void cashierLoginAndLogout() throws Exception {
		// The cashier login is done on a main session logged in with device parameters.
		String main = login("&dTCd=T1&dNo=2");
		assertEquals(401, post(query("cmd", "cashierLogin", "sessionHash", main, "uid", "2", "pwd", "0000")).getResponseCode());
		String cashier = json(post(query("cmd", "cashierLogin", "sessionHash", main, "uid", "2", "pwd", "4711")))
				.getAsJsonObject().get("sessionHash").getAsString();
		assertNotEquals(main, cashier);
		assertEquals(200, check(cashier));

		// Logging the cashier out answers a new main session hash and ends the cashier's own.
		String newMain = json(post(query("cmd", "cashierLogout", "sessionHash", cashier))).getAsJsonObject().get("sessionHash")
				.getAsString();
		assertEquals(401, check(cashier));
		assertEquals(200, check(newMain));
	}

	@Test
	public void overagedLoginsAreDropped() throws Exception {
		HttpJsonObjCacheServlet.SessionManager sessions = servlet().new SessionManager();
		Session old = new Session();
		old.setLoginNm("anna");
		Session recent = new Session();
		recent.setLoginNm("bert");
		sessions.addSession(old);
		sessions.addSession(recent);
		// The old session is set just over 15 minutes back and the recent one 14 minutes back, so
		// removeOveragedLogins must drop only sessions older than a limit between the two.
		old.setAccessTs(new Date(System.currentTimeMillis() - 15 * 60 * 1000 - 1000));
		recent.setAccessTs(new Date(System.currentTimeMillis() - 14 * 60 * 1000));
		sessions.removeOveragedLogins();
		assertFalse(sessions.isSession(old.getSessionHash()));
		assertTrue(sessions.isSession(recent.getSessionHash()));
	}
}
