package com.lorraro.clouddrive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.lorraro.clouddrive.models.ListItemModel;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app's screens under Robolectric against a WebDAV server of the test's own, with the
 * device's external storage in one folder for the whole run (the content screen keeps it in a
 * constant).
 */
@RunWith(WebDavTestRunner.class)
public abstract class AppHarness {

	private static File externalStorage;

	/** Runs the app's background tasks one after another, as AsyncTask does, counting those not yet ended. */
	private static final ExecutorService TASKS = Executors.newSingleThreadExecutor();
	private static final AtomicInteger RUNNING = new AtomicInteger();
	private static final Executor COUNTED = task -> {
		RUNNING.incrementAndGet();
		TASKS.execute(() -> {
			try {
				task.run();
			} finally {
				RUNNING.decrementAndGet();
			}
		});
	};

	protected WebDavServer server;

	@Before
	public void startServer() throws Exception {
		if (externalStorage == null) {
			externalStorage = Files.createTempDirectory("sdcard").toFile();
		}
		ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
		for (File file : externalStorage.listFiles()) {
			delete(file);
		}
		server = new WebDavServer();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	private static void delete(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				delete(child);
			}
		}
		file.delete();
	}

	protected static File externalStorage() {
		return externalStorage;
	}

	/** The local folder downloads go to. */
	protected static File downloads() {
		return new File(externalStorage, RuntimeEnvironment.getApplication().getString(R.string.cloud_drive_local));
	}

	/** Runs the main looper until every background task has ended and its result is shown. */
	protected static void settle() throws InterruptedException {
		for (int i = 0; i < 1000 && (RUNNING.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
		ShadowPausedAsyncTask.overrideExecutor(COUNTED);
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** The content screen as the login screen starts it for the server's user. */
	protected ContentActivity content() throws InterruptedException {
		return start(ContentActivity.class, new Intent().putExtra("username", WebDavServer.USER)
				.putExtra("password", WebDavServer.PASSWORD).putExtra("url", server.address() + "/dav"));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static String latestAlertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static void click(Activity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		settle();
	}

	/** The title on the content screen's bar. */
	protected static String barTitle(ContentActivity content) {
		return rowText(content.getSupportActionBar().getCustomView(), R.id.title);
	}

	/** The left button of the screen's bar. */
	protected static void barButton(SherlockActivity activity) throws InterruptedException {
		activity.getSupportActionBar().getCustomView().findViewById(R.id.action_up_btn).performClick();
		settle();
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.activity_content_list);
	}

	protected static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<String>();
		ListView list = list(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((ListItemModel) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** The row as the list's adapter draws it. */
	protected static View row(Activity activity, String title) {
		ListView list = list(activity);
		return list.getAdapter().getView(titles(activity).indexOf(title), null, list);
	}

	protected static void tap(Activity activity, String title) throws InterruptedException {
		int position = titles(activity).indexOf(title);
		ListView list = list(activity);
		list.performItemClick(row(activity, title), position, position);
		settle();
	}

	protected static void check(Activity activity, String title, boolean checked) throws InterruptedException {
		((CheckBox) row(activity, title).findViewById(R.id.list_row_file_cbx)).setChecked(checked);
		settle();
	}

	protected static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The first shown view below root whose text is text, or null. */
	protected static View findText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
