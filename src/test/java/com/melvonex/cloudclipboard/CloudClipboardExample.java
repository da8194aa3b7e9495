package com.melvonex.cloudclipboard;

import android.content.Context;

import com.melvonex.cloudclipboard.datamodel.CCItem;
import com.melvonex.cloudclipboard.managers.CloudClipboardConfig;
import com.melvonex.cloudclipboard.managers.CloudClipboardWS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's start: every cloud clipboard call in turn against the server at cc_host (the
 * stand-in in stubs/), as a user with -Demail, -Dpassword and -Dtext. Left out of the default
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudClipboardExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CloudClipboardWS ws = new CloudClipboardWS(context);

		JSONObject login = ws.login(System.getProperty("email"),
				System.getProperty("password"), CloudClipboardWS.LoginType.OW);
		System.out.println("login: " + login);
		if (!login.getBoolean("success"))
			return;
		CloudClipboardConfig.setStringPreference(context, CloudClipboardConfig.APP_TOKEN,
				login.getString("token"));

		JSONObject set = ws.setServerContent(System.getProperty("text"));
		System.out.println("set: " + set);
		System.out.println("latest: " + ws.getLatest());
		System.out.println("get: " + ws.getServerContent());
		System.out.println("push token: " + ws.sendFirebaseToken("example-registration-id"));
		CCItem item = new CCItem(set.getJSONObject("item").getInt("id"));
		System.out.println("delete: " + ws.delete(item));
		System.out.println("get: " + ws.getServerContent());
	}
}
