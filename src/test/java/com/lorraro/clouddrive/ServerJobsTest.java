/*
 * Tests the content screen against the test WebDAV server: listing order and row details, folder
 * navigation, listing errors, checking rows, and the download, view, share and mail actions. These
 * actions run both from the bottom buttons and from the file dialog. Tests place files with
 * server.file or directly in server.dav(), open the screen with content() and then drive taps,
 * checks and clicks, each settled. Asserts read the adapter's titles, drawn rows, button
 * visibility, started intents and the files under downloads(). The action-mode entry is found by
 * its text, and dialogs are driven through ShadowDialog and ShadowAlertDialog.
 */
package com.lorraro.clouddrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorraro.clouddrive.controllers.ListItemAdapter;
import com.lorraro.clouddrive.models.ListItemModel;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 6-14: browse, navigate, listing errors, select, download, file dialog, view, share, mail. */
public class ServerJobsTest extends AppHarness {

	/**
	 * BROWSING lists the buttons expected while no row is checked. SELECTING lists those expected
	 * only while at least one row is checked.
	 */
	private static final int[] BROWSING = {R.id.activity_content_sd_btn, R.id.activity_content_home_btn, R.id.activity_content_refresh_btn};
	private static final int[] SELECTING = {R.id.activity_content_mail_btn, R.id.activity_content_share_btn, R.id.activity_content_download_btn};

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Each id must match shown; with no ids, nothing is checked and the call passes.
	 */
	private static void assertShown(Activity activity, boolean shown, int... ids) {
		for (int id : ids) {
			assertEquals(shown, shown(activity, id));
		}
	}

	/**
	 * Finds the action-mode entry by its shown "actions" text, so null means the mode is closed.
	 */
	private static View actionModeItem(Activity activity) {
		return findText(activity.getWindow().getDecorView(), string(R.string.actions));
	}

	private static byte[] bytes(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * The latest dialog is the file actions dialog. settle lets the download started by the tapped
	 * row finish.
	 */
	private static void tapDialogRow(int id) throws InterruptedException {
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
		settle();
	}

	/** The server root with the files a.txt and b.txt, both checked. */
	private ContentActivity twoChecked() throws Exception {
		server.file("a.txt", "a");
		server.file("b.txt", "b");
		ContentActivity content = content();
		check(content, "a.txt", true);
		check(content, "b.txt", true);
		return content;
	}

	/**
	 * The expected order puts folders before files, each group sorted without regard to case
	 * ("alpha" before "Beta", "b.JPG" before "README"). 5000 bytes shows as "4 KB", so the size is
	 * rounded down (5000 / 1024 = 4.88). The icon follows the extension in any case, and a file
	 * with no extension gets the empty icon. One byte reads "1 Bytes".
	 */
	@Test
	public void theRootListsFoldersThenFilesWithIconSizeAndDate() throws Exception {
		new File(server.dav(), "Beta").mkdir();
		new File(server.dav(), "alpha").mkdir();
		server.file("README", "r");
		server.file("b.JPG", "b".repeat(2048));
		server.file("a.txt", "a".repeat(5000));
		ContentActivity content = content();

		assertEquals(Arrays.asList("alpha", "Beta", "a.txt", "b.JPG", "README"), titles(content));
		assertEquals(string(R.string.app_name_action_bar), barTitle(content));
		View txt = row(content, "a.txt");
		assertEquals("4 KB", rowText(txt, R.id.list_row_file_size));
		assertFalse(rowText(txt, R.id.list_row_file_date).isEmpty());
		assertEquals(R.drawable.txt, shadowOf(((ImageView) txt.findViewById(R.id.list_row_file_img)).getBackground()).getCreatedFromResId());
		View jpg = row(content, "b.JPG");
		assertEquals(R.drawable.jpg, shadowOf(((ImageView) jpg.findViewById(R.id.list_row_file_img)).getBackground()).getCreatedFromResId());
		View readme = row(content, "README");
		assertEquals(R.drawable.empty, shadowOf(((ImageView) readme.findViewById(R.id.list_row_file_img)).getBackground()).getCreatedFromResId());
		assertEquals("1 Bytes", rowText(readme, R.id.list_row_file_size));
	}

	@Test
	public void theSizeIsWordedByItsRangeAndAMissingDateIsHidden() throws Exception {
		ContentActivity content = content();
		// These are the unit boundaries. 1023 stays in bytes, 1024 is 1 KB, and 1048575 (one below
		// 1024 × 1024) is still 1023 KB. 1048576 becomes 1 MB.
		String[] sizes = {"1023", "1024", "1048575", "1048576"};
		String[] words = {"1023 Bytes", "1 KB", "1023 KB", "1 MB"};
		ListItemModel[] models = new ListItemModel[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			// The models are built directly, with no date, and shown by a new adapter, so no
			// server listing is involved and every row must hide its date view.
			models[i] = new ListItemModel(null, "/dav/f" + i, "f" + i, "", sizes[i], false);
		}
		ListView list = list(content);
		ListItemAdapter adapter = new ListItemAdapter(content, models, server.address() + "/dav", content);
		for (int i = 0; i < sizes.length; i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(words[i], rowText(row, R.id.list_row_file_size));
			assertEquals(View.GONE, row.findViewById(R.id.list_row_file_date).getVisibility());
		}
	}

	/**
	 * The upload button shows only two levels down, in docs/sub. Refresh picks up a file added
	 * after the listing, and "..." goes up one level. The bar button goes from docs to the root
	 * with the app title, back goes up one folder, home returns to the root, and back at the root
	 * finishes the screen.
	 */
	@Test
	public void foldersOpenAndTheBarBackDotsRefreshAndHomeGoUp() throws Exception {
		server.file("docs/sub/deep.txt", "d");
		server.file("docs/notes.txt", "n");
		ContentActivity content = content();
		assertShown(content, false, R.id.activity_content_upload_btn);

		tap(content, "docs");
		assertEquals(Arrays.asList("...", "sub", "notes.txt"), titles(content));
		assertEquals("docs", barTitle(content));
		assertShown(content, false, R.id.activity_content_upload_btn);
		tap(content, "sub");
		assertEquals(Arrays.asList("...", "deep.txt"), titles(content));
		assertShown(content, true, R.id.activity_content_upload_btn);
		assertShown(content, true, BROWSING);

		server.file("docs/sub/new.txt", "n");
		click(content, R.id.activity_content_refresh_btn);
		assertEquals(Arrays.asList("...", "deep.txt", "new.txt"), titles(content));

		tap(content, "...");
		assertEquals("docs", barTitle(content));
		assertShown(content, false, R.id.activity_content_upload_btn);
		barButton(content);
		assertEquals(Arrays.asList("docs"), titles(content));
		assertEquals(string(R.string.app_name_action_bar), barTitle(content));

		tap(content, "docs");
		tap(content, "sub");
		content.onBackPressed();
		settle();
		assertEquals("docs", barTitle(content));
		click(content, R.id.activity_content_home_btn);
		assertEquals(Arrays.asList("docs"), titles(content));
		// At the root, back is expected to finish the screen at once, so the check runs without
		// settle.
		content.onBackPressed();
		assertTrue(content.isFinishing());
	}

	@Test
	public void listingErrorsGoBackToTheLoginScreen() throws Exception {
		// Port 0 makes the system pick a free port. Once the socket closes, nothing listens there,
		// so connecting fails with an error rather than an unknown host.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Each case holds a url, a password and the extra the login intent must carry. A wrong
		// password gives unauthorized, a name under the reserved .invalid domain cannot resolve
		// and gives unknown_host, and the closed port gives error.
		String[][] cases = {{server.address() + "/dav", "wrong", "unauthorized"},
				{"http://no-such-host.invalid/dav", WebDavServer.PASSWORD, "unknown_host"},
				{"http://127.0.0.1:" + closedPort + "/dav", WebDavServer.PASSWORD, "error"}};
		for (String[] error : cases) {
			ContentActivity content = start(ContentActivity.class, new Intent().putExtra("username", WebDavServer.USER)
					.putExtra("password", error[1]).putExtra("url", error[0]));
			Intent login = nextStarted(content);
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			// error[2] is the assert message, so a failure names its case.
			assertTrue(error[2], login.getBooleanExtra(error[2], false));
			assertTrue(content.isFinishing());
		}
	}

	/**
	 * The action mode shows the checked count as text, first "2" and then "1". Unchecking both
	 * closes the mode and brings the browsing buttons back. Download with nothing checked then
	 * asks the user to select files.
	 */
	@Test
	public void checkingFilesShowsTheCountAndTheSelectionButtons() throws Exception {
		ContentActivity content = twoChecked();
		assertNotNull(findText(content.getWindow().getDecorView(), "2"));
		assertShown(content, true, SELECTING);
		assertShown(content, false, R.id.activity_content_sd_btn);

		check(content, "a.txt", false);
		assertNotNull(findText(content.getWindow().getDecorView(), "1"));
		check(content, "b.txt", false);
		assertNull(actionModeItem(content));
		assertShown(content, false, SELECTING);
		assertShown(content, true, BROWSING);
		click(content, R.id.activity_content_download_btn);
		assertEquals(string(R.string.please_select_files), latestAlertMessage());
	}

	@Test
	public void downloadWritesTheCheckedFilesIntoTheLocalFolder() throws Exception {
		// a.txt is larger than one KB so more than a trivial body is copied. "b b.txt" must keep
		// its space in the local name, and the unchecked c.txt must not be downloaded.
		server.file("docs/a.txt", "a".repeat(5000));
		server.file("docs/b b.txt", "b");
		server.file("docs/c.txt", "c");
		ContentActivity content = content();
		tap(content, "docs");
		check(content, "a.txt", true);
		check(content, "b b.txt", true);
		click(content, R.id.activity_content_download_btn);

		// getShownDialogs keeps every dialog shown so far, so the progress dialog is found even if
		// another dialog came after it.
		assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog
				&& string(R.string.downloading_files).equals(shadowOf((AlertDialog) dialog).getMessage().toString())));
		assertArrayEquals(bytes(new File(server.dav(), "docs/a.txt")), bytes(new File(downloads(), "a.txt")));
		assertArrayEquals(bytes(new File(server.dav(), "docs/b b.txt")), bytes(new File(downloads(), "b b.txt")));
		assertFalse(new File(downloads(), "c.txt").exists());
	}

	@Test
	public void cancelStopsTheDownloadBeforeItsFollowUp() throws Exception {
		server.file("a.txt", "a");
		ContentActivity content = content();
		tap(content, "a.txt");
		// The email row starts a download while the server is paused. The positive button of the
		// progress dialog cancels it, and idleMainLooper runs only main-thread work, unlike
		// settle, which would wait for the task. After the server resumes and settles, the dialog
		// must be closed and no mail intent started.
		server.pause(true);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file_actions_email_tv).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		server.pause(false);
		settle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(nextStarted(content));
	}

	/**
	 * Tapping one file opens a dialog showing all five rows, view included. Opened from the
	 * action-mode entry with two rows checked, the dialog hides view, and its download row saves
	 * both files.
	 */
	@Test
	public void theFileDialogOffersViewForOneFileAndNotForTheSelection() throws Exception {
		ContentActivity content = twoChecked();
		tap(content, "a.txt");
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (int id : new int[] {R.id.dialog_file_actions_email_tv, R.id.dialog_file_actions_share_tv,
				R.id.dialog_file_actions_download_tv, R.id.dialog_file_actions_view_tv, R.id.dialog_file_actions_cancel_tv}) {
			assertTrue(dialog.findViewById(id).isShown());
		}
		tapDialogRow(R.id.dialog_file_actions_cancel_tv);
		assertFalse(dialog.isShowing());

		actionModeItem(content).performClick();
		settle();
		assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_file_actions_view_tv).isShown());
		tapDialogRow(R.id.dialog_file_actions_download_tv);
		assertTrue(new File(downloads(), "a.txt").exists());
		assertTrue(new File(downloads(), "b.txt").exists());
	}

	/**
	 * Only txt is mapped to a MIME type, and only text/plain has a viewer. The two content() calls
	 * before the real one serve only to reach the package manager.
	 */
	@Test
	public void viewOpensTheDownloadedCopyAndDeletesItWhenTheViewerReturns() throws Exception {
		server.file("a.txt", "hello");
		server.file("b.pdf", "pdf");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		shadowOf(content().getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("text/plain");
		shadowOf(content().getPackageManager()).addIntentFilterForActivity(viewer, filter);
		ContentActivity content = content();

		// For b.pdf the test expects no local copy and no viewer started.
		tap(content, "b.pdf");
		tapDialogRow(R.id.dialog_file_actions_view_tv);
		assertFalse(new File(downloads(), "b.pdf").exists());
		assertNull(shadowOf(content).getNextStartedActivityForResult());

		tap(content, "a.txt");
		tapDialogRow(R.id.dialog_file_actions_view_tv);
		// For a.txt the copy holds the server's text, and the view intent carries its file URI and
		// the text/plain type.
		IntentForResult view = shadowOf(content).getNextStartedActivityForResult();
		File copy = new File(downloads(), "a.txt");
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		assertEquals(Uri.fromFile(copy), view.intent.getData());
		assertEquals("text/plain", view.intent.getType());
		assertEquals("hello", Files.readString(copy.toPath()));
		// Once the viewer's result arrives, the downloaded copy is gone. This differs from the
		// downloads folder, where an opened file is kept.
		shadowOf(content).receiveResult(view.intent, Activity.RESULT_OK, null);
		assertFalse(copy.exists());
	}

	/**
	 * The share button downloads and sends only the first checked file, as a single send wrapped
	 * in a chooser, and leaves b.txt undownloaded. The share row of the action-mode dialog sends
	 * both checked files, in list order, as a multiple send.
	 */
	@Test
	public void shareSendsTheFirstCheckedFileThroughAChooser() throws Exception {
		ContentActivity content = twoChecked();
		click(content, R.id.activity_content_share_btn);

		Intent chooser = nextStarted(content);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(downloads(), "a.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(new File(downloads(), "a.txt").exists());
		assertFalse(new File(downloads(), "b.txt").exists());

		actionModeItem(content).performClick();
		settle();
		tapDialogRow(R.id.dialog_file_actions_share_tv);
		send = nextStarted(content).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(new File(downloads(), "a.txt")), Uri.fromFile(new File(downloads(), "b.txt"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aFailedDownloadIsReportedInsteadOfShared() throws Exception {
		ContentActivity content = twoChecked();
		// The file disappears after it was listed, so the download before sharing fails; the
		// generic error must show and no chooser may start.
		new File(server.dav(), "a.txt").delete();
		click(content, R.id.activity_content_share_btn);
		assertEquals(string(R.string.error_occured), latestAlertMessage());
		assertNull(nextStarted(content));
	}

	/**
	 * Mail starts a multiple send directly, with no chooser. It attaches every checked file in
	 * list order, each downloaded first into the local folder.
	 */
	@Test
	public void mailAttachesEveryCheckedFile() throws Exception {
		ContentActivity content = twoChecked();
		click(content, R.id.activity_content_mail_btn);

		Intent mail = nextStarted(content);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		List<Uri> expected = new ArrayList<Uri>();
		for (String name : new String[] {"a.txt", "b.txt"}) {
			assertTrue(new File(downloads(), name).exists());
			expected.add(Uri.fromFile(new File(downloads(), name)));
		}
		assertEquals(expected, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}
}
