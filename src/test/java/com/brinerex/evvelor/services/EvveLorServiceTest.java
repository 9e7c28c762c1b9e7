/*
 * Robolectric tests that drive EvveLorService, and HttpClient on its own, over real HTTP against
 * an ApiServer on a free loopback port. Before each test, startServer starts a new server, points
 * the static APP_SERVER_URL_SERVICE at it and gives the service the "evvelor" SharedPreferences,
 * where the auth token is later read back. stopServer shuts the server down afterwards. Most tests
 * register and log in first, then check the server's state through the service.
 */
package com.brinerex.evvelor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvelor.stubs.ApiServer;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EvveLorServiceTest {

	ApiServer server;
	SharedPreferences preferences;
	EvveLorService service = EvveLorService.getInstance();

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(0);
		EvveLorService.APP_SERVER_URL_SERVICE = server.url();
		preferences = RuntimeEnvironment.getApplication().getSharedPreferences("evvelor", Context.MODE_PRIVATE);
		service.setSharedPreference(preferences);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Carries every field that the server's register route requires to be non-empty, with the
	 * password "secret" that registerAndLogin and the login checks reuse.
	 */
	HashMap<String, String> registrationForm(String email, String username) {
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("email", email);
		form.put("username", username);
		form.put("password", "secret");
		return form;
	}

	/**
	 * Sends no headers. The tests read a non-null result as accepted and null as the server's 400
	 * rejection.
	 */
	String register(String email, String username) {
		return service.sendPostDataWithErrorMessage(server.url() + "/players/register", new HashMap<String, String>(), registrationForm(email, username));
	}

	void registerAndLogin(String email, String username) {
		assertNotNull(register(email, username));
		assertTrue(service.login(email, "secret"));
	}

	@Test
	public void loginTakesOnlyTheRightPair() throws Exception {
		assertNotNull(register("ann@example.org", "ann"));
		// A wrong password matches no player, so the server answers 401, and the service must stay
		// logged out with me() giving null.
		assertFalse(service.login("ann@example.org", "wrong"));
		assertFalse(service.isAuthenticated());
		assertNull(service.me());

		assertTrue(service.login("ann@example.org", "secret"));
		assertTrue(service.isAuthenticated());
		// The server sends the session as a quoted JSON string, so the stored token must have had
		// its quotes stripped.
		assertFalse(preferences.getString(EvveLorService.APP_AUTHTOKEN_KEY, null).contains("\""));
		assertEquals("ann", service.me().getString("username"));

		// The server URL-decodes every field, so an unencoded + in this address would arrive as a
		// space and this second login would fail.
		assertNotNull(register("ann+maps@example.org", "annmaps"));
		assertTrue(service.login("ann+maps@example.org", "secret"));
		assertEquals("annmaps", service.me().getString("username"));
	}

	@Test
	public void registrationWithATakenEmailLeavesItsMessage() {
		assertNotNull(register("ann@example.org", "ann"));
		// The server checks email before username, so this duplicate fails on the email and
		// carries its message in the X-VALIDATION header as UTF-8 bytes; the à only comes back
		// intact if those bytes are decoded as UTF-8.
		assertNull(register("ann@example.org", "other"));
		assertEquals("Email già registrata", service.getRegistrationErrorMessage());
	}

	@Test
	public void fbconnectLogsInWithTheAnswersSession() throws Exception {
		JSONObject answer = service.fbconnect("fb-token");
		assertEquals(answer.getString("session"), preferences.getString(EvveLorService.APP_AUTHTOKEN_KEY, null));
		assertNotNull(service.me());
		assertNull(service.fbconnect(""));
	}

	@Test
	public void logoutForgetsTheTokenAndClosesTheFacebookSession() {
		registerAndLogin("ann@example.org", "ann");
		// An active Facebook session, which doLogout must close as well as dropping the token.
		Session session = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("123456").build();
		Session.setActiveSession(session);

		service.doLogout();

		assertFalse(service.isAuthenticated());
		assertTrue(session.isClosed());
	}

	@Test
	public void profileUpdatesShowInMe() throws Exception {
		registerAndLogin("ann@example.org", "ann");
		assertNotNull(service.updateProfile("anna@example.org", "anna"));
		assertEquals("anna@example.org", service.me().getString("email"));

		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(EvveLorService.APP_AUTHTOKEN_KEY, preferences.getString(EvveLorService.APP_AUTHTOKEN_KEY, ""));
		// The raw body holds a percent-encoded @ and an unencoded Ł. The server reads the body as
		// UTF-8 before URL-decoding it, so the name survives only if sendPutData sends UTF-8.
		assertNotNull(service.sendPutData(server.url() + "/users/profile", headers, "application/x-www-form-urlencoded", "email=annie%40example.org&username=Łucja"));
		assertEquals("Łucja", service.me().getString("username"));
	}

	@Test
	public void socialLinksComeAndGo() throws Exception {
		registerAndLogin("ann@example.org", "ann");
		assertNotNull(service.addSocial("tw-token", 2));
		assertEquals("tw-token", service.me().getJSONObject("social").getString("2"));
		// The server drops a link only when its access_token is "0", so the removal has to send
		// that value.
		assertNotNull(service.removeSocial(2));
		assertFalse(service.me().getJSONObject("social").has("2"));
	}

	@Test
	public void playersSeeEachOthersPositions() throws Exception {
		registerAndLogin("ann@example.org", "ann");
		service.my(45.5, 9.25, true);
		registerAndLogin("bob@example.org", "bob");
		// Exactly one player is seen, because the server lists every other player with a stored
		// position and leaves out the caller.
		JSONArray seenByBob = service.my(41.75, 12.5, false).getJSONArray("players");
		assertEquals(1, seenByBob.length());
		assertEquals("ann", seenByBob.getJSONObject(0).getString("username"));
		assertEquals(45.5, seenByBob.getJSONObject(0).getDouble("lat"), 0);

		// Logging ann in again moves the service to her new session. Bob's position, stored by his
		// earlier call, is what she sees now.
		assertTrue(service.login("ann@example.org", "secret"));
		JSONObject seenByAnn = service.my(45.5, 9.25, false).getJSONArray("players").getJSONObject(0);
		assertEquals("bob", seenByAnn.getString("username"));
		assertEquals(12.5, seenByAnn.getDouble("lon"), 0);
	}

	@Test
	public void feedbackReachesTheServer() {
		registerAndLogin("ann@example.org", "ann");
		assertTrue(service.feedback("Bella app"));
		assertEquals("[Bella app]", server.feedbackOf("ann").toString());
	}

	@Test
	public void networkStateTellsTheListener() {
		final List<String> calls = new ArrayList<String>();
		service.setNetworkListener(new INetworkListener() {
			public void onNetworkFail() { calls.add("fail"); }
			public void onNetworkOk() { calls.add("ok"); }
		});
		service.setNoNetwork(true);
		assertFalse(service.network());
		service.setNoNetwork(false);
		assertTrue(service.network());
		assertEquals("[fail, ok]", calls.toString());
	}

	@Test
	public void locationIsTheStoredJson() throws Exception {
		preferences.edit().putString("location", "{\"lat\":45.5}").commit();
		assertEquals(45.5, service.getLocation().getDouble("lat"), 0);
		preferences.edit().putString("location", "Milano").commit();
		assertNull(service.getLocation());
	}

	@Test
	public void httpClientOnItsOwnSendsTheTokenAndKeepsTheValidation() throws Exception {
		// Uses HttpClient without the service and gives it the preferences directly, so the
		// registration error is read straight from APP_REGISTRATION_ERROR_MESSAGE.
		HttpClient client = new HttpClient();
		client.setSharedPreferences(preferences);
		HashMap<String, String> form = registrationForm("ann@example.org", "ann");
		assertNotNull(client.sendPostDataWithErrorMessage(server.url() + "/players/register", new HashMap<String, String>(), form));
		assertNull(client.sendPostDataWithErrorMessage(server.url() + "/players/register", new HashMap<String, String>(), form));
		// Unlike getRegistrationErrorMessage, the stored value is the header's JSON array as sent,
		// with its brackets and quotes.
		assertEquals("[\"Email già registrata\"]", preferences.getString(HttpClient.APP_REGISTRATION_ERROR_MESSAGE, null));

		HashMap<String, String> headers = new HashMap<String, String>();
		assertNull(client.getContentFromUrl(server.url() + "/users/me", headers));
		String token = client.getContentFromUrl(server.url() + "/players/login?email=ann@example.org&password=secret", headers);
		// The login answer is the quoted session string, so the quotes are removed here before the
		// token is used as a header.
		headers.put(EvveLorService.APP_AUTHTOKEN_KEY, token.replace("\"", ""));
		assertEquals("ann", new JSONObject(client.getContentFromUrl(server.url() + "/users/me", headers)).getString("username"));
		assertEquals("Ελένη", new JSONObject(client.sendPutData(server.url() + "/users/profile", headers, "application/x-www-form-urlencoded", "email=ann%40example.org&username=Ελένη")).getString("username"));
	}
}
