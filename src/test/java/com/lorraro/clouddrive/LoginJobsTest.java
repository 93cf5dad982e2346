/*
 * Tests the login screen through each way it is entered: a typed form, settings saved in the
 * "web_dav_prefs" preferences, error extras sent back by the content screen, the settings button
 * and the help buttons. Tests seed preferences with saveSettings or type into the form with fill.
 * After a click or start, each reads the next started intent, the saved keys, the latest alert and
 * whether the screen is finishing. Every start and click settles background work before the
 * asserts run.
 */
package com.lorraro.clouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-5 and 17: log in, auto-login, return with an error, hints, help and settings. */
public class LoginJobsTest extends AppHarness {

	/**
	 * The file name and the keys "url", "username" and "password" are the ones these tests expect
	 * the login screen to read and write, so a change must be made in both places.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("web_dav_prefs", Context.MODE_PRIVATE);
	}

	/**
	 * A null active network makes the connectivity manager report no connection. Nothing restores
	 * it, so it lasts until the test ends.
	 */
	private static void offline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	private static String text(LoginActivity login, int id) {
		return ((TextView) login.findViewById(id)).getText().toString();
	}

	/**
	 * Only sets the fields and does not click, so one test can change the form and click again.
	 * The remember flag sets the checkbox that decides whether the password is saved.
	 */
	private static void fill(LoginActivity login, String address, String user, String password, boolean remember) {
		((EditText) login.findViewById(R.id.activity_login_server_address_et)).setText(address);
		((EditText) login.findViewById(R.id.activity_login_username_et)).setText(user);
		((EditText) login.findViewById(R.id.activity_login_password_et)).setText(password);
		((CheckBox) login.findViewById(R.id.activity_login_remember_cbx)).setChecked(remember);
	}

	/**
	 * commit writes synchronously, so a LoginActivity started on the next line already sees these
	 * values.
	 */
	private static void saveSettings(String url, String password) {
		prefs().edit().putString("url", url).putString("username", WebDavServer.USER)
				.putString("password", password).commit();
	}

	/**
	 * The launcher intent must resolve to LoginActivity. A bare server address gains "/dav" both
	 * in the extras passed to ContentActivity and in the saved url. With remember ticked, the
	 * password is saved and the login screen finishes.
	 */
	@Test
	public void logInOpensTheServerRootAndSavesTheSettings() throws Exception {
		server.file("docs/a.txt", "a");
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
		assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
		LoginActivity login = start(LoginActivity.class, launcher);
		fill(login, server.address(), WebDavServer.USER, WebDavServer.PASSWORD, true);
		click(login, R.id.activity_login_login_btn);

		Intent intent = nextStarted(login);
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(server.address() + "/dav", intent.getStringExtra("url"));
		assertEquals(WebDavServer.USER, intent.getStringExtra("username"));
		assertEquals(WebDavServer.PASSWORD, intent.getStringExtra("password"));
		assertEquals(server.address() + "/dav", prefs().getString("url", null));
		assertEquals(WebDavServer.PASSWORD, prefs().getString("password", null));
		assertTrue(login.isFinishing());
		// The started intent alone must be enough for ContentActivity to list the server root.
		assertEquals(Arrays.asList("docs"), titles(start(ContentActivity.class, intent)));
	}

	@Test
	public void theAddressEndsInDavAndThePasswordIsSavedOnlyWhenRemembered() throws Exception {
		String[][] cases = {{"http://host.example", "http://host.example/dav"}, {"http://host.example/", "http://host.example/dav"},
				{"http://host.example/dav/", "http://host.example/dav"}, {"http://host.example/dav", "http://host.example/dav"}};
		for (String[] address : cases) {
			LoginActivity login = start(LoginActivity.class, null);
			fill(login, address[0], WebDavServer.USER, WebDavServer.PASSWORD, false);
			click(login, R.id.activity_login_login_btn);
			assertEquals(address[1], nextStarted(login).getStringExtra("url"));
			assertEquals(address[1], prefs().getString("url", null));
			// With remember unticked, the password key holds an empty string rather than being
			// absent, while the username is still saved.
			assertEquals("", prefs().getString("password", null));
			assertEquals(WebDavServer.USER, prefs().getString("username", null));
		}
	}

	/**
	 * The checks run in a fixed order and only the first failure is shown. An empty password wins
	 * over a bad address, and a bad address gives server_error even while offline. Only a valid
	 * address reaches the network check, giving internet_conn_error and starting nothing.
	 */
	@Test
	public void theLoginChecksReportOnlyTheFirstFailure() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		fill(login, "not a web address", WebDavServer.USER, "", false);
		click(login, R.id.activity_login_login_btn);
		assertEquals(string(R.string.fields_empty), latestAlertMessage());

		offline();
		fill(login, "not a web address", WebDavServer.USER, WebDavServer.PASSWORD, false);
		click(login, R.id.activity_login_login_btn);
		assertEquals(string(R.string.server_error), latestAlertMessage());

		fill(login, server.address(), WebDavServer.USER, WebDavServer.PASSWORD, false);
		click(login, R.id.activity_login_login_btn);
		assertEquals(string(R.string.internet_conn_error), latestAlertMessage());
		assertNull(nextStarted(login));
	}

	/**
	 * A saved password makes the login screen start ContentActivity at once, with no extras, and
	 * finish. The content screen must then list the server from the saved settings alone.
	 */
	@Test
	public void aSavedPasswordLogsInAtOnce() throws Exception {
		server.file("a.txt", "a");
		saveSettings(server.address() + "/dav", WebDavServer.PASSWORD);
		LoginActivity login = start(LoginActivity.class, null);
		Intent intent = nextStarted(login);
		assertEquals(ContentActivity.class.getName(), intent.getComponent().getClassName());
		assertNull(intent.getExtras());
		assertTrue(login.isFinishing());
		assertEquals(Arrays.asList("a.txt"), titles(start(ContentActivity.class, intent)));
	}

	@Test
	public void anErrorFromTheContentScreenShowsItsDialogOverTheFilledForm() throws Exception {
		saveSettings("http://host.example/dav", WebDavServer.PASSWORD);
		// Each case pairs an extra name the content screen sends with the string id of the message
		// it should bring. The id is kept as text and parsed back with Integer.parseInt.
		String[][] cases = {{"unauthorized", "" + R.string.invalid_username}, {"unknown_host", "" + R.string.server_error},
				{"error", "" + R.string.error_occured}};
		for (String[] error : cases) {
			// Any of these error extras must stop the auto-login that saved settings would
			// otherwise trigger, while the form is still filled from them and remember is ticked.
			LoginActivity login = start(LoginActivity.class, new Intent().putExtra(error[0], true));
			assertEquals(string(Integer.parseInt(error[1])), latestAlertMessage());
			assertEquals("http://host.example/dav", text(login, R.id.activity_login_server_address_et));
			assertEquals(WebDavServer.USER, text(login, R.id.activity_login_username_et));
			assertEquals(WebDavServer.PASSWORD, text(login, R.id.activity_login_password_et));
			assertTrue(((CheckBox) login.findViewById(R.id.activity_login_remember_cbx)).isChecked());
			assertNull(nextStarted(login));
			// latestAlertMessage reads only a showing dialog, so this dialog is dismissed to keep
			// it from satisfying the next case.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		// The settings_pressed extra must fill the form with no dialog and no auto-login.
		LoginActivity settings = start(LoginActivity.class, new Intent().putExtra("settings_pressed", true));
		assertNull(latestAlertMessage());
		assertEquals("http://host.example/dav", text(settings, R.id.activity_login_server_address_et));
		assertNull(nextStarted(settings));
	}

	@Test
	public void offlineAtStartShowsTheConnectionDialogWhoseCancelClosesTheScreen() throws Exception {
		saveSettings("http://host.example/dav", WebDavServer.PASSWORD);
		offline();
		LoginActivity login = start(LoginActivity.class, null);
		assertEquals(string(R.string.internet_conn_error), latestAlertMessage());
		assertNull(nextStarted(login));
		// The negative button of the offline dialog must finish the screen. settle runs the posted
		// work before isFinishing is checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void hintsAndTheLearnMoreLink() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.activity_login_server_addr_help_btn);
		// The server-address hint is HTML, so the expected message is its text with the markup
		// removed by Html.fromHtml. The other two hints are compared as plain strings.
		assertEquals(Html.fromHtml(string(R.string.hint_server_addr)).toString(), latestAlertMessage());
		click(login, R.id.activity_login_username_help_btn);
		assertEquals(string(R.string.hint_username), latestAlertMessage());
		click(login, R.id.activity_login_password_help_btn);
		assertEquals(string(R.string.hint_password), latestAlertMessage());

		TextView link = (TextView) login.findViewById(R.id.activity_help_learn_more);
		// The link text must be a Spanned whose first URLSpan holds learn_more_link. A
		// LinkMovementMethod is what lets a TextView follow that span when tapped.
		URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
		assertEquals(string(R.string.learn_more_link), spans[0].getURL());
		assertEquals(string(R.string.learn_more), link.getText().toString());
		assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void helpOpensFromTheLoginAndContentScreensAndCloses() throws Exception {
		// Help opened from the login screen carries "login" set to true. Each of the content
		// screen's three help buttons must also start HelpActivity, and both the home button and
		// the bar button must close help.
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.activity_login_help_btn);
		Intent help = nextStarted(login);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertTrue(help.getBooleanExtra("login", false));

		ContentActivity content = content();
		for (int button : new int[] {R.id.activity_content_helpp_btn, R.id.activity_content_sd_help_btn,
				R.id.activity_content_downloads_help_btn}) {
			click(content, button);
			assertEquals(HelpActivity.class.getName(), nextStarted(content).getComponent().getClassName());
		}

		// The same help intent starts two separate HelpActivity instances, one closed by each
		// button.
		HelpActivity byHome = start(HelpActivity.class, help);
		click(byHome, R.id.activity_help_home_btn);
		assertTrue(byHome.isFinishing());
		HelpActivity byBar = start(HelpActivity.class, help);
		barButton(byBar);
		assertTrue(byBar.isFinishing());
	}

	/**
	 * At the server root, the bar button must start LoginActivity with settings_pressed, which
	 * then shows the saved address and no dialog.
	 */
	@Test
	public void theBarButtonAtTheRootOpensTheSettings() throws Exception {
		saveSettings(server.address() + "/dav", WebDavServer.PASSWORD);
		ContentActivity content = content();
		barButton(content);
		Intent intent = nextStarted(content);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("settings_pressed", false));
		LoginActivity settings = start(LoginActivity.class, intent);
		assertNull(latestAlertMessage());
		assertEquals(server.address() + "/dav", text(settings, R.id.activity_login_server_address_et));
	}
}
