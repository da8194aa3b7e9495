package com.melvonex.api.restful;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class RestfulClientTest {

	private MockWebServer server;
	private ContentValues parameters;

	@Before
	public void setUp() throws Exception {
		server = new MockWebServer();
		server.start();
		parameters = new ContentValues();
		parameters.put("a", "1");
		parameters.put("b", "x y&z=1");
	}

	@After
	public void tearDown() {
		server.close();
	}

	private RestfulClient client(String scheme) {
		RestfulClient client = new RestfulClient(RuntimeEnvironment.getApplication(),
				scheme + "://" + server.getHostName() + ":" + server.getPort() + "/");
		client.setCookie("c");
		return client;
	}

	private void reply(int code, String body) {
		server.enqueue(new MockResponse.Builder().code(code).body(body).build());
	}

	private RecordedRequest received(String method, String target) throws Exception {
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertEquals(method, request.getMethod());
		assertEquals(target, request.getTarget());
		assertEquals("Token c", request.getHeaders().get("Authorization"));
		return request;
	}

	@Test
	public void getSendsQueryAndThrowsOnError() throws Exception {
		RestfulClient client = client("http");
		reply(200, "{\"a\":\n1}");
		assertEquals("{\"a\":1}", client.callGetJSONWebService("m", parameters));
		received("GET", "/m?a=1&b=x+y%26z%3D1");

		reply(404, "none");
		assertThrows(RestfulException.class, () -> client.callGetJSONWebService("m", null));
	}

	@Test
	public void formPostSendsBodyAndReturnsEmptyOnError() throws Exception {
		RestfulClient client = client("http");
		reply(200, "ok");
		assertEquals("ok", client.callPostWebService("f", parameters));
		RecordedRequest request = received("POST", "/f");
		assertEquals("application/x-www-form-urlencoded", request.getHeaders().get("Content-Type"));
		assertEquals("a=1&b=x+y%26z%3D1", request.getBody().utf8());

		reply(500, "fail");
		assertEquals("", client.callPostWebService("f", parameters));
	}

	@Test
	public void jsonPostSendsJsonAndThrowsOnError() throws Exception {
		RestfulClient client = client("http");
		reply(200, "{}");
		assertEquals("{}", client.callPostJSONWebService("j", "{\"k\":\"v\"}"));
		assertEquals("{\"k\":\"v\"}", received("POST", "/j").getBody().utf8());

		reply(400, "bad");
		assertThrows(RestfulException.class, () -> client.callPostJSONWebService("j", "{}"));
	}

	@Test
	public void httpsBaseUrlGoesOverTls() throws Exception {
		HeldCertificate certificate = new HeldCertificate.Builder()
				.addSubjectAlternativeName(server.getHostName()).build();
		server.useHttps(new HandshakeCertificates.Builder()
				.heldCertificate(certificate).build().sslSocketFactory());
		SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
				.addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
		try {
			RestfulClient client = client("https");
			reply(200, "got");
			assertEquals("got", client.callGetJSONWebService("m", parameters));
			assertNotNull(received("GET", "/m?a=1&b=x+y%26z%3D1").getHandshake());

			reply(200, "posted");
			assertEquals("posted", client.callPostJSONWebService("j", "{}"));
			assertEquals("{}", received("POST", "/j").getBody().utf8());

			reply(500, "fail");
			assertThrows(RestfulException.class, () -> client.callPostWebService("f", parameters));
			assertEquals("a=1&b=x+y%26z%3D1", received("POST", "/f").getBody().utf8());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		}
	}

	@Test
	public void uploadSendsFieldsThenImage() throws Exception {
		File file = File.createTempFile("clip", ".png");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		RestfulClient client = client("http");
		reply(200, "line1\nline2");
		assertEquals("line1line2", client.uploadMultipartStream("up", parameters, file));

		RecordedRequest request = received("POST", "/up");
		assertTrue(request.getHeaders().get("Content-Type").startsWith("multipart/form-data; boundary="));
		String body = request.getBody().string(StandardCharsets.ISO_8859_1);
		assertTrue(body, Pattern.compile("name=\"a\".*\r\n\r\n1\r\n.*name=\"b\".*\r\n\r\nx y&z=1\r\n.*name=\"image\"; filename=\""
				+ file.getName() + "\".*\r\n\r\n\u0001\u0002\u0003\r\n", Pattern.DOTALL).matcher(body).find());

		reply(500, "fail");
		assertThrows(IOException.class, () -> client.uploadMultipartStream("up", parameters, file));
	}
}
