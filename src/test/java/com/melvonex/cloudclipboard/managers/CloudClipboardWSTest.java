/*
 * Drives CloudClipboardWS against a MockWebServer with queued replies, then checks each recorded
 * request's method, path, Authorization header and JSON body. A sign-in is simulated by saving
 * APP_TOKEN in preferences rather than by calling login. The tests show that the token is read on
 * each call. They also show that a failing status, an unparsable body or a null item give a JSON
 * object with success false instead of an exception.
 */
package com.melvonex.cloudclipboard.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.melvonex.cloudclipboard.R;
import com.melvonex.cloudclipboard.datamodel.CCItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class CloudClipboardWSTest {

	private static final String OK = "{\"success\":true}";

	private Context context;
	private MockWebServer server;
	private CloudClipboardWS ws;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new MockWebServer();
		// CloudClipboardWS is given only the context, so the mock server has to listen on the port
		// named by the cc_host resource for the requests to reach it.
		server.start(Uri.parse(context.getString(R.string.cc_host)).getPort());
		ws = new CloudClipboardWS(context);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void reply(int code, String body) {
		server.enqueue(new MockResponse.Builder().code(code).body(body).build());
	}

	private void signIn(String token) {
		CloudClipboardConfig.setStringPreference(context, CloudClipboardConfig.APP_TOKEN, token);
	}

	/**
	 * Checks the next request's method, path and Authorization header; returns its JSON body.
	 */
	private JSONObject received(String method, String path, String token) throws Exception {
		// takeRequest waits up to five seconds and returns null if nothing arrived, so a call that
		// sent no request fails on the next line.
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals(method, request.getMethod());
		assertEquals(path, request.getTarget());
		// A null token means the header must be absent, since get returns null for a missing
		// header.
		assertEquals(token == null ? null : "Token " + token,
				request.getHeaders().get("Authorization"));
		// GET requests carry no body, so they give null here and callers ignore the result.
		return request.getBodySize() > 0 ? new JSONObject(request.getBody().utf8()) : null;
	}

	@Test
	public void loginPostsCredentialsAndReturnsReply() throws Exception {
		String reply = "{\"success\":true,\"token\":\"T1\"}";
		reply(200, reply);
		JSONObject result = ws.login("a@b.c", "secret", CloudClipboardWS.LoginType.OW);

		JSONObject sent = received("POST", "/api/signin", null);
		assertEquals("a@b.c", sent.getString("email"));
		assertEquals("OW", sent.getString("login_type"));
		assertEquals("secret", sent.getString("password"));
		assertEquals(reply, result.toString());
	}

	@Test
	public void setServerContentPostsClip() throws Exception {
		signIn("T2");
		reply(200, OK);
		JSONObject result = ws.setServerContent("clip");

		JSONObject sent = received("POST", "/api/set", "T2");
		assertEquals("clip", sent.getString("text"));
		assertEquals(Build.MODEL, sent.getString("device"));
		assertEquals("android", sent.getString("device_type"));
		assertEquals(OK, result.toString());
	}

	@Test
	public void getServerContentSendsSavedToken() throws Exception {
		String reply = "{\"success\":true,\"items\":[]}";
		reply(200, reply);
		// Two replies are queued because getServerContent is called twice, once before and once
		// after a token is saved.
		reply(200, reply);
		ws.getServerContent();
		// With no APP_TOKEN saved, the request has no Authorization header. The second call then
		// sends "Token T3", which shows the token is read at call time, not when ws is built.
		received("GET", "/api/get", null);

		signIn("T3");
		JSONObject result = ws.getServerContent();
		received("GET", "/api/get", "T3");
		assertEquals(reply, result.toString());
	}

	@Test
	public void getLatestGetsLatestClip() throws Exception {
		signIn("T4");
		String reply = "{\"success\":true,\"item\":null}";
		reply(200, reply);
		JSONObject result = ws.getLatest();

		received("GET", "/api/get_latest", "T4");
		assertEquals(reply, result.toString());
	}

	@Test
	public void deletePostsItemId() throws Exception {
		signIn("T5");
		reply(200, OK);
		JSONObject result = ws.delete(new CCItem(7));

		assertEquals(7, received("POST", "/api/delete", "T5").getInt("id"));
		assertEquals(OK, result.toString());
	}

	@Test
	public void sendFirebaseTokenPostsRegistration() throws Exception {
		signIn("T6");
		reply(200, OK);
		JSONObject result = ws.sendFirebaseToken("reg");

		JSONObject sent = received("POST", "/api/set_firebasetoken", "T6");
		assertEquals("reg", sent.getString("registration_id"));
		assertEquals("AND", sent.getString("os"));
		assertEquals(OK, result.toString());
	}

	@Test
	public void failuresGiveSuccessFalse() throws Exception {
		// The body here would read as success, yet a 401 still yields success false, so the status
		// decides.
		reply(401, OK);
		assertFalse(ws.login("a@b.c", "wrong", CloudClipboardWS.LoginType.OW).getBoolean("success"));
		reply(200, "not json");
		assertFalse(ws.getLatest().getBoolean("success"));
		// delete(null) returns success false without sending anything. The request count of 2
		// below, one for login and one for getLatest, confirms this.
		assertFalse(ws.delete(null).getBoolean("success"));
		assertEquals(2, server.getRequestCount());
	}
}
