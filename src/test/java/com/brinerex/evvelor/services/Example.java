/*
 * Runs one scripted session through EvveLorService and prints each result. It starts an ApiServer
 * on a free port, points the service at it and gives it preferences. Then it registers, logs in,
 * reads and edits the profile, links a social token, posts a position and sends feedback. Next it
 * logs out with a Facebook session active. Last, it registers the same form again to show the
 * error message.
 */
package com.brinerex.evvelor.services;

import android.content.Context;

import com.evvelor.stubs.ApiServer;
import com.facebook.Session;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// What a screen does with the service layer, against the web API's replacement:
// mvn -B -ntp test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ApiServer server = new ApiServer(0);
		EvveLorService.APP_SERVER_URL_SERVICE = server.url();
		EvveLorService service = EvveLorService.getInstance();
		service.setSharedPreference(RuntimeEnvironment.getApplication().getSharedPreferences("evvelor", Context.MODE_PRIVATE));

		HashMap<String, String> form = new HashMap<String, String>();
		form.put("email", "giulia@example.org");
		form.put("username", "giulia");
		form.put("password", "5f933566e6a228758725650790720349");
		System.out.println("register: " + service.sendPostDataWithErrorMessage(EvveLorService.APP_SERVER_URL_SERVICE + "/players/register", new HashMap<String, String>(), form));
		System.out.println("login: " + service.login("giulia@example.org", "5f933566e6a228758725650790720349"));
		System.out.println("me: " + service.me());
		System.out.println("updateProfile: " + service.updateProfile("giulia@example.org", "giulia.r"));
		System.out.println("addSocial: " + service.addSocial("tw-8812", 2));
		// Prints the caller's own position with an empty players array, since giulia is the only
		// player with a position.
		System.out.println("my: " + service.my(45.4642, 9.19, true));
		System.out.println("feedback: " + service.feedback("Ottima app!"));

		Session session = new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("123456").build();
		Session.setActiveSession(session);
		service.doLogout();
		System.out.println("logout: authenticated " + service.isAuthenticated() + ", Facebook session closed " + session.isClosed());

		System.out.println("register again: " + service.sendPostDataWithErrorMessage(EvveLorService.APP_SERVER_URL_SERVICE + "/players/register", new HashMap<String, String>(), form));
		System.out.println("getRegistrationErrorMessage: " + service.getRegistrationErrorMessage());
		server.stop();
	}
}
