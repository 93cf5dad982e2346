/*
 * Starts the app's launcher activity under Robolectric, fills the login form from system
 * properties, clicks login, then starts whatever activity login started and prints the content
 * screen's title and list. main copies its three arguments into those properties before JUnit runs
 * the test, because the test reads them only there. The test prints one message and returns early
 * if login starts nothing, or if the content screen at once starts another activity.
 */
package com.lorraro.clouddrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does, on Robolectric, and logs in as a user would:
 * Start ADDRESS USER PASSWORD, then prints what the content screen shows.
 */
@RunWith(WebDavTestRunner.class)
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.address", args[0]);
		System.setProperty("start.user", args[1]);
		System.setProperty("start.password", args[2]);
		// The process exits with 0 when the test passed and 1 otherwise.
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		// The intent's component class name is loaded as an Activity class and handed to
		// AppHarness.start with the intent.
		return AppHarness.start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	private static String text(View view, int id) {
		TextView text = (TextView) view.findViewById(id);
		// Missing or hidden views give an empty string, so joining a row's folder and file
		// variants yields whichever one the row shows.
		return text == null || text.getVisibility() != View.VISIBLE ? "" : text.getText().toString();
	}

	@Test
	public void start() throws Exception {
		String app = RuntimeEnvironment.getApplication().getPackageName();
		Activity login = launch(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app));
		((EditText) login.findViewById(R.id.activity_login_server_address_et)).setText(System.getProperty("start.address"));
		((EditText) login.findViewById(R.id.activity_login_username_et)).setText(System.getProperty("start.user"));
		((EditText) login.findViewById(R.id.activity_login_password_et)).setText(System.getProperty("start.password"));
		AppHarness.click(login, R.id.activity_login_login_btn);

		Intent next = shadowOf(login).getNextStartedActivity();
		if (next == null) {
			System.out.println("Login screen stays open");
			return;
		}
		Activity content = launch(next);
		Intent back = shadowOf(content).getNextStartedActivity();
		if (back != null) {
			// Only the extras' keys are printed, not their values.
			System.out.println("Back to the login screen: " + String.join(", ", back.getExtras().keySet()));
			return;
		}
		System.out.println(text(((ContentActivity) content).getSupportActionBar().getCustomView(), R.id.title));
		ListView list = (ListView) content.findViewById(R.id.activity_content_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row anew; the printed columns are
			// name, size and date, separated by tabs.
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(String.join("\t", text(row, R.id.list_row_folder_title) + text(row, R.id.list_row_file_title),
					text(row, R.id.list_row_file_size), text(row, R.id.list_row_folder_date) + text(row, R.id.list_row_file_date)));
		}
	}
}
