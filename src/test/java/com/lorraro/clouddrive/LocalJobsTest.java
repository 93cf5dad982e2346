/*
 * Tests the content screen's two local-storage modes end to end: the upload picker, which browses
 * the shared external-storage folder and sends checked files to the server folder being shown, and
 * the downloads folder, which lists and opens local copies. Each test writes files with local,
 * reaches a server folder through inSub or content, and then drives taps, checks and clicks. Each
 * of those settles background work before the asserts run. Results are read from the adapter's
 * titles, panel visibilities, the server's folder on disk and the latest alert dialog.
 */
package com.lorraro.clouddrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 15 and 16: upload from local storage, and the local folder of downloads. */
public class LocalJobsTest extends AppHarness {

	/**
	 * The harness empties external storage before each test, so the picker lists only what the
	 * test writes here. mkdirs lets a nested path such as Music/Live/song.mp3 be made in one call.
	 */
	private static File local(String path, String content) throws Exception {
		File file = new File(externalStorage(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
		return file;
	}

	/**
	 * Returns the raw View constant, so asserts can tell GONE apart from VISIBLE for the bottom
	 * panels.
	 */
	private static int visibility(ContentActivity content, int id) {
		return content.findViewById(id).getVisibility();
	}

	/** The content screen two folders down, where the upload button shows. */
	private ContentActivity inSub() throws Exception {
		// One file creates both docs and docs/sub on the server, and old.txt gives the server list
		// a known row, so asserts can tell it apart from the picker's list.
		server.file("docs/sub/old.txt", "o");
		ContentActivity content = content();
		tap(content, "docs");
		tap(content, "sub");
		return content;
	}

	/**
	 * The picker lists folders before files, and the first listing at the storage top has no "..."
	 * row. After the bar button returns there, the top list does start with "...". Back from the
	 * top leaves the picker, and cancel leaves it without uploading.
	 */
	@Test
	public void uploadBrowsesLocalFoldersAndLeavesFromTheTop() throws Exception {
		local("Music/Live/song.mp3", "s");
		local("one.txt", "1");
		File gone = new File(externalStorage(), "Gone");
		gone.mkdir();
		ContentActivity content = inSub();
		click(content, R.id.activity_content_upload_btn);
		assertEquals(string(R.string.sd_card), barTitle(content));
		assertEquals(View.VISIBLE, visibility(content, R.id.activity_content_sd_bottom_panel));
		assertEquals(View.GONE, visibility(content, R.id.activity_content_bottom_panel));
		assertEquals(Arrays.asList("Gone", "Music", "one.txt"), titles(content));

		// Gone is deleted after it was listed, so tapping it opens a folder that no longer exists;
		// the expected result is a list holding only "...".
		gone.delete();
		tap(content, "Gone");
		assertEquals(Arrays.asList("..."), titles(content));
		tap(content, "...");
		tap(content, "Music");
		assertEquals(Arrays.asList("...", "Live"), titles(content));
		tap(content, "Live");
		assertEquals(Arrays.asList("...", "song.mp3"), titles(content));
		// From Live, "..." goes up one level to Music, just as the bar button then goes from Music
		// up to the storage top.
		tap(content, "...");
		assertEquals(Arrays.asList("...", "Live"), titles(content));
		barButton(content);
		assertEquals(Arrays.asList("...", "Music", "one.txt"), titles(content));
		// Back from the storage top reloads the server folder in the background, so settle must
		// run before the list is read.
		content.onBackPressed();
		settle();
		assertEquals(Arrays.asList("...", "old.txt"), titles(content));
		assertEquals(View.GONE, visibility(content, R.id.activity_content_sd_bottom_panel));

		click(content, R.id.activity_content_upload_btn);
		check(content, "one.txt", true);
		// Cancel after checking one.txt must show the server folder unchanged, without one.txt,
		// with the normal bottom panel back.
		click(content, R.id.activity_content_sd_cancel_tv);
		assertEquals(Arrays.asList("...", "old.txt"), titles(content));
		assertEquals(View.VISIBLE, visibility(content, R.id.activity_content_bottom_panel));
	}

	/**
	 * three.txt stays unchecked and must not appear. The "9 Bytes" row matches the 9 characters of
	 * "two words", and the name with a space must arrive on the server unchanged.
	 */
	@Test
	public void uploadPutsTheCheckedFilesIntoTheFolderShown() throws Exception {
		local("one.txt", "1");
		local("two words.txt", "two words");
		local("three.txt", "3");
		ContentActivity content = inSub();
		click(content, R.id.activity_content_upload_btn);
		check(content, "one.txt", true);
		check(content, "two words.txt", true);
		click(content, R.id.activity_content_sd_upload_tv);

		assertEquals(Arrays.asList("...", "old.txt", "one.txt", "two words.txt"), titles(content));
		assertEquals("9 Bytes", rowText(row(content, "two words.txt"), R.id.list_row_file_size));
		assertEquals("two words", Files.readString(new File(server.dav(), "docs/sub/two words.txt").toPath()));
		assertEquals("1", Files.readString(new File(server.dav(), "docs/sub/one.txt").toPath()));
	}

	@Test
	public void aRefusedWriteShowsTheUnauthorizedDialog() throws Exception {
		local("one.txt", "1");
		ContentActivity content = inSub();
		click(content, R.id.activity_content_upload_btn);
		check(content, "one.txt", true);
		// The password changes after the screen has listed the folder, so only the upload is
		// refused, which must bring the write dialog and leave no file.
		server.setPassword("changed");
		click(content, R.id.activity_content_sd_upload_tv);
		assertEquals(string(R.string.unauthorized_to_write), latestAlertMessage());
		assertFalse(new File(server.dav(), "docs/sub/one.txt").exists());
	}

	/**
	 * Tapping Music after checking one.txt moves the picker away from the checked row. The upload
	 * then sends nothing, shows no alert and returns to the server folder. A stopped server
	 * instead brings the generic error dialog.
	 */
	@Test
	public void aFailedUploadIsReportedAndAStaleSelectionUploadsNothing() throws Exception {
		local("one.txt", "1");
		local("Music/song.mp3", "s");
		ContentActivity content = inSub();
		click(content, R.id.activity_content_upload_btn);
		check(content, "one.txt", true);
		tap(content, "Music");
		click(content, R.id.activity_content_sd_upload_tv);
		assertNull(latestAlertMessage());
		assertEquals(Arrays.asList("...", "old.txt"), titles(content));

		click(content, R.id.activity_content_upload_btn);
		check(content, "one.txt", true);
		server.stop();
		click(content, R.id.activity_content_sd_upload_tv);
		assertEquals(string(R.string.error_occured), latestAlertMessage());
	}

	/**
	 * Only files inside the downloads folder are listed, so elsewhere.txt at the storage top must
	 * not appear. Tapping a.txt starts a view intent for a result, and after RESULT_OK the local
	 * copy is kept. Back returns to the server root with only the main panel shown.
	 */
	@Test
	public void theLocalFolderListsDownloadsAndOpensThem() throws Exception {
		File copy = local(string(R.string.cloud_drive_local) + "/a.txt", "a");
		local("elsewhere.txt", "e");
		server.file("b.txt", "b");
		ContentActivity content = content();
		click(content, R.id.activity_content_sd_btn);
		assertEquals(string(R.string.cloud_drive_local), barTitle(content));
		assertEquals(Arrays.asList("a.txt"), titles(content));
		assertEquals(View.VISIBLE, visibility(content, R.id.activity_content_downloads_bottom_panel));

		tap(content, "a.txt");
		Intent view = shadowOf(content).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(copy), view.getData());
		shadowOf(content).receiveResult(view, Activity.RESULT_OK, null);
		assertTrue(copy.exists());

		content.onBackPressed();
		settle();
		assertEquals(Arrays.asList("b.txt"), titles(content));
		assertEquals(View.VISIBLE, visibility(content, R.id.activity_content_bottom_panel));
		assertEquals(View.GONE, visibility(content, R.id.activity_content_downloads_bottom_panel));
		assertEquals(View.GONE, visibility(content, R.id.activity_content_sd_bottom_panel));
	}
}
