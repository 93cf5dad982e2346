/*
 * Lets the user browse a WebDAV server and the device's external storage in one list, and move
 * files between them. A listing is fetched on a background task into listItemModel, then drawn on
 * the UI thread through a ListItemAdapter that reports checkbox changes back through
 * makeItemCheckedAction. Downloads go to a local folder on external storage and can then be
 * opened, shared or mailed. Uploads send the checked local files to currentDirectory. The isSd and
 * isDownloads flags decide which array, panels and click handling are in use, so every mode switch
 * must set them and the panels together.
 */
package com.lorraro.clouddrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorraro.clouddrive.controllers.ListItemAdapter;
import com.lorraro.clouddrive.models.ListItemModel;

import de.ralrenor.sardine.DavResource;
import de.ralrenor.sardine.Sardine;
import de.ralrenor.sardine.SardineFactory;
import de.ralrenor.sardine.impl.SardineException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;

/**
 * Activity that is both the list's item-click listener and the click listener for every
 * bottom-panel button, so onItemClick and onClick switch on the current mode flags and view ids.
 */
public class ContentActivity extends SherlockActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private static final String TAG = "WebDav";

	// This will be the name of the shared preferences file.
	private static final String PREFS_NAME = "web_dav_prefs";
	
	/**
	 * Request code for the external viewer; onActivityResult deletes the temporarily downloaded
	 * file only for this code.
	 */
	private static final int ACTIVITY_RESULT_VIEW = 1;
	/**
	 * Request codes for the share chooser and the mail intent; no cleanup is tied to these
	 * results.
	 */
	private static final int ACTIVITY_RESULT_SHARE = 2;
	private static final int ACTIVITY_RESULT_MAIL = 3;
	
	/**
	 * Last server listing at depth 1, written by getDavResources on a worker thread and read on
	 * the UI thread by populateListView to set the title.
	 */
	private List<DavResource> resources;
	
	private ListView listView;
	/**
	 * Rows shown for the server listing; the checked state of these models drives the mail, share
	 * and download actions.
	 */
	private ListItemModel[] listItemModel;
	/**
	 * Rows shown while browsing local storage; uploadFiles reads the checked entries from here.
	 */
	private ListItemModel[] sdListItemModel;

	private Button mailBtn;
	private Button shareBtn;
	private Button downloadBtn;
	private Button sdCardBtn;
	private Button uploadBtn;
	private Button refreshBtn;
	private Button homeBtn;
	private Button helpBtn;
	private TextView actionBarTitle;
	private ImageButton actionBarButton;
	private ImageButton actionBarButtonRight;
	private Button actionBarCheckBtn;
	private Button actionBarCheckBtnRight;
	private RelativeLayout bottomPanelSd;
	private RelativeLayout bottomPanel;
	private RelativeLayout bottomPanelDownloads;
	private TextView bottomPanelUploadTv;
	private TextView bottomPanelCancelTv;
	private Button bottomPanelHelpBtn;
	private Button bottomPanelDownloadsHelpBtn;
	
	/**
	 * True in both local modes (storage browser and downloads folder); back and up navigation then
	 * work on local folders, not the server.
	 */
	private boolean isSd;
	/**
	 * Set only together with isSd; in this mode a tap opens the file instead of entering folders.
	 */
	private boolean isDownloads;
	/**
	 * Depth below the folder where local browsing started; at 0 going back leaves local mode
	 * instead of moving to a parent.
	 */
	private int sdLevel;
	
	/**
	 * Local file names to delete once the viewer returns; openFile, shareAction and mailAction
	 * fill it, and removeFileFromSD clears it to null.
	 */
	private String[] temporaryDownloaded;
	
	// Counter for the lock mechanism used after iterating through resources.
	private int lock = 0;
	
	// Error while uploading.
	private boolean cantWrite;
	
	// Any other upload failure.
	private boolean uploadFailed;
	
	// Folder structure on the user's WebDav server.
	private String currentDirectory;
	/**
	 * Name of the server folder being shown, taken from the listing entry whose href matches
	 * currentDirectory; it is used both for the title and to tell the "..." row apart.
	 */
	private String currentDirectoryName;
	/**
	 * Server folder depth: 0 at the account root, raised when a folder is opened and lowered by
	 * goToUpFolder; it selects the up or settings icon and the button set.
	 */
	private int level;
	
	// Folder structure on the device.
	private static final File SD_ROOT = Environment.getExternalStorageDirectory();
	/**
	 * Local folder being shown; goToDownSDFolder derives the parent from its path.
	 */
	private File currentSDFile;
	
	// Number of items checked.
	private int itemsChecked;
	
	// Extras we need for accessing users WebDav account.
	private String username;
	/**
	 * Credentials and base URL, taken from the launch intent or from shared preferences; every
	 * Sardine client here is created from username and password.
	 */
	private String password;
	/**
	 * Base URL of the account; folder and file URLs are built by joining it with the absolute
	 * hrefs the server returns.
	 */
	private String url;
	
	// This will hold all the needed extensions with the corresponding icons.
	private HashMap<String, Integer> extensionsMap;
	
	/**
	 * Blocks the calling thread on this activity's monitor while the counter is above zero; wait()
	 * releases the monitor, so progress depends on some other synchronized code lowering the
	 * counter and calling notify.
	 */
	private synchronized void lock() {
		while (lock > 0) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Maps a lower-case file extension to its list icon; several extensions share one drawable,
	 * for example every image type uses the jpg icon.
	 */
	private void createExtensionsMap() {
		extensionsMap = new HashMap<String, Integer>();
		
		// Keys are compared against text taken after the last dot and lower-cased, so every key
		// here must be lower case to be found.
		extensionsMap.put("a$v", R.drawable.assv);
		extensionsMap.put("asv", R.drawable.asv);
		extensionsMap.put("csv", R.drawable.csv);
		extensionsMap.put("dcs", R.drawable.dcs);
		extensionsMap.put("doc", R.drawable.doc);
		extensionsMap.put("docx", R.drawable.docx);
		extensionsMap.put("dot", R.drawable.dot);
		extensionsMap.put("dotx", R.drawable.dotx);
		extensionsMap.put("dwg", R.drawable.dwg);
		extensionsMap.put("dxf", R.drawable.dxf);
		// Fallback icon: every row builder looks this key up when an extension has no entry, so
		// removing it would break rows for unknown types.
		extensionsMap.put("empty", R.drawable.empty);
		extensionsMap.put("exe", R.drawable.exe);
		extensionsMap.put("html", R.drawable.html);
		extensionsMap.put("htm", R.drawable.html);
		extensionsMap.put("java", R.drawable.java);
		extensionsMap.put("jpg", R.drawable.jpg);
		extensionsMap.put("jpeg", R.drawable.jpg);
		extensionsMap.put("gif", R.drawable.jpg);
		extensionsMap.put("tif", R.drawable.jpg);
		extensionsMap.put("tiff", R.drawable.jpg);
		extensionsMap.put("png", R.drawable.jpg);
		extensionsMap.put("bmp", R.drawable.jpg);
		extensionsMap.put("mdb", R.drawable.mdb);
		extensionsMap.put("med", R.drawable.med);
		extensionsMap.put("avi", R.drawable.med);
		extensionsMap.put("mid", R.drawable.med);
		extensionsMap.put("mov", R.drawable.med);
		extensionsMap.put("mp3", R.drawable.med);
		extensionsMap.put("mp4", R.drawable.med);
		extensionsMap.put("mpg", R.drawable.med);
		extensionsMap.put("mpeg", R.drawable.med);
		extensionsMap.put("wav", R.drawable.med);
		extensionsMap.put("wma", R.drawable.med);
		extensionsMap.put("mpd", R.drawable.mpd);
		extensionsMap.put("mpp", R.drawable.mpp);
		extensionsMap.put("mpt", R.drawable.mpt);
		extensionsMap.put("mpx", R.drawable.mpx);
		extensionsMap.put("odb", R.drawable.odb);
		extensionsMap.put("odf", R.drawable.odf);
		extensionsMap.put("odg", R.drawable.odg);
		extensionsMap.put("odm", R.drawable.odm);
		extensionsMap.put("odp", R.drawable.odp);
		extensionsMap.put("ods", R.drawable.ods);
		extensionsMap.put("odt", R.drawable.odt);
		extensionsMap.put("otg", R.drawable.otg);
		extensionsMap.put("otp", R.drawable.otp);
		extensionsMap.put("ots", R.drawable.ots);
		extensionsMap.put("ott", R.drawable.ott);
		extensionsMap.put("pdf", R.drawable.pdf);
		extensionsMap.put("ppf", R.drawable.ppf);
		extensionsMap.put("pps", R.drawable.pps);
		extensionsMap.put("ppsx", R.drawable.ppsx);
		extensionsMap.put("ppt", R.drawable.ppt);
		extensionsMap.put("pptx", R.drawable.pptx);
		extensionsMap.put("psd", R.drawable.psd);
		extensionsMap.put("qcd", R.drawable.qcd);
		extensionsMap.put("qct", R.drawable.qct);
		extensionsMap.put("qdt", R.drawable.qdt);
		extensionsMap.put("qpt", R.drawable.qpt);
		extensionsMap.put("qrc", R.drawable.qrc);
		extensionsMap.put("qud", R.drawable.qud);
		extensionsMap.put("qwd", R.drawable.qwd);
		extensionsMap.put("qwt", R.drawable.qwt);
		extensionsMap.put("qxb", R.drawable.qxb);
		extensionsMap.put("qxd", R.drawable.qxd);
		extensionsMap.put("qxl", R.drawable.qxl);
		extensionsMap.put("qxp", R.drawable.qxp);
		extensionsMap.put("qxt", R.drawable.qxt);
		extensionsMap.put("txt", R.drawable.txt);
		extensionsMap.put("vdx", R.drawable.vdx);
		extensionsMap.put("vsd", R.drawable.vsd);
		extensionsMap.put("vsl", R.drawable.vsl);
		extensionsMap.put("vss", R.drawable.vss);
		extensionsMap.put("vst", R.drawable.vst);
		extensionsMap.put("vsx", R.drawable.vsx);
		extensionsMap.put("vtx", R.drawable.vtx);
		extensionsMap.put("xls", R.drawable.xls);
		extensionsMap.put("xlsb", R.drawable.xlsb);
		extensionsMap.put("xlsm", R.drawable.xlsm);
		extensionsMap.put("xlsx", R.drawable.xlsx);
		extensionsMap.put("xlt", R.drawable.xlt);
		extensionsMap.put("xltm", R.drawable.xltm);
		extensionsMap.put("xltx", R.drawable.xltx);
		extensionsMap.put("xnt", R.drawable.xnt);
		extensionsMap.put("xtg", R.drawable.xtg);
		extensionsMap.put("zip", R.drawable.zip);
	}
	
	/**
	 * Hides the home icon of the support action bar; the custom view set in setupActionBar
	 * supplies the visible title and buttons instead.
	 */
	private void removeActionBarIcon() {
		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowHomeEnabled(false);
	}
	
	/**
	 * Opens the login screen with a boolean extra named after the error, such as "unauthorized" or
	 * "unknown_host", set to true, so the login screen can tell which message to show from which
	 * key is present.
	 */
	private void returnToLoginWithError(String error) {
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(error, true);
		startActivity(intent);
	}

	/**
	 * Both paths are made canonical, which resolves "." and ".." and symlinks, and a separator is
	 * added to the base. With base /sdcard/Drive, a name "../x" resolves to /sdcard/x and fails;
	 * /sdcard/DriveX/a also fails because of the added separator; the base folder itself fails
	 * too.
	 */
	private static boolean isInsideFolder(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Runs on the GetResourcesTask worker thread. It lists dir, builds rows in display order
	 * ("..." entry, then folders, then files, each group sorted) and stores them in listItemModel.
	 * On any listing error it opens the login screen and returns false, so onPostExecute finishes
	 * this activity.
	 */
	private boolean getDavResources(String dir) {
		currentDirectory = dir;
		int counter = 0;
		
		// A new client is created for every listing, always with the current credentials.
		Sardine sardine = SardineFactory.begin(username, password);
		
		try {	
			// Depth 1 returns the folder itself together with its direct children; the folder's
			// own entry is what later becomes the "..." row.
			resources = sardine.list(dir, 1, false);
		} catch (SardineException exc) {
			Log.d(TAG, "Sardine exception: " + exc.getResponsePhrase());
			Log.d(TAG, "Sardine exception: " + exc.getMessage());
			// Only a response phrase of exactly "Unauthorized" maps to the credentials error;
			// every other HTTP failure is reported as a generic error.
			if (exc.getResponsePhrase().equals("Unauthorized")) {
				returnToLoginWithError("unauthorized");
				return false;
			} else {
				returnToLoginWithError("error");
				return false;
			}
		} catch (HttpHostConnectException exc) {
			Log.d(TAG, "HttpHostConnectException");
			exc.printStackTrace();
			returnToLoginWithError("error");
			return false;
		} catch (UnknownHostException exc) {
			Log.d(TAG, "UnknownHostException");
			returnToLoginWithError("unknown_host");
			return false;
		} catch (IllegalStateException exc) {
			Log.d(TAG, "IllegalStateException");
			exc.printStackTrace();
			returnToLoginWithError("unknown_host");
			return false;
		} catch (Exception exc) {
			Log.d(TAG, "Exception");
			exc.printStackTrace();
			returnToLoginWithError("unknown_host");
			return false;
		}

		// Three lists keep the fixed order: list holds the "..." row, dirList and fileList are
		// sorted separately and then appended to it.
		final ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> dirList = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> fileList = new ArrayList<ListItemModel>();
		
		// counter counts resources seen, so counter == 1 means the first entry, which at depth 1
		// is normally the listed folder itself.
		for (DavResource res: resources) {
			counter++;
			try {
				// A failure while building one row is logged and the row skipped; the rest of the
				// listing still shows.
				if (res.isDirectory()) {
					// Go through all resources and find current directory.
					if (currentDirectory.contains(res.getHref().toString()) ||
							(currentDirectory + '/').contains(res.getHref().toString())) {
						// The href is an absolute path, so it is tested as a substring of the full
						// URL, with and without a trailing slash. For a currentDirectory ending in
						// /dav/docs, the href /dav/docs/ matches only the second form.
						currentDirectoryName = res.getName();
					}
	
					ListItemModel item;
					// A missing modification date gives an empty date text instead of passing null
					// to formatDate.
					if (res.getModified() == null) {
						item = new ListItemModel(res.getHref().toString(), 
								(res.getName().equals(currentDirectoryName) && counter == 1) ? "..." : res.getName(), 
								"", true);
					} else {
						item = new ListItemModel(res.getHref().toString(), 
								(res.getName().equals(currentDirectoryName) && counter == 1) ? "..." : res.getName(), 
										formatDate(res.getModified()), true);
					}
					
					// The "..." entry goes first, before the sorted folders.
					if (item.getTitle().equals("...")) {
						list.add(item);
					} else {
						dirList.add(item);
					}
				} else {
					// The extension is the text after the last dot, lower-cased; a name with no
					// dot gives lastIndexOf -1, so the whole name is used, e.g. "README" becomes
					// "readme", has no map entry and gets the "empty" icon, while "Photo.JPG"
					// becomes "jpg".
					String ext = res.getName().substring(res.getName().lastIndexOf(".") + 1).toLowerCase();
					ListItemModel item;
					if (res.getModified() == null) {
						// The size is passed as the decimal text of the content length;
						// DownloadFileTask later parses this text back with Integer.parseInt.
						item = new ListItemModel(
								extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
										res.getHref().toString(), res.getName(), "", "" + res.getContentLength(), false);
					} else {
						item = new ListItemModel(
								extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
										res.getHref().toString(), res.getName(), formatDate(res.getModified()), "" + res.getContentLength(), false);
					}
					fileList.add(item);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		
		// We want to have lists sorted in alphabetical order.
		lock();
		// The counter is cleared before the listing is published into listItemModel.
		lock = 0;
		// The collator uses only the language of the default locale, so names sort by that
		// language's rules rather than by raw character codes, for example treating upper and
		// lower case alike.
		final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage()));
		Comparator<ListItemModel> comparator = new Comparator<ListItemModel>() {
			
			public int compare(ListItemModel l1, ListItemModel l2) {
				return collator.compare(l1.getTitle(), l2.getTitle());
			}
		};
		Collections.sort(dirList, comparator);
		Collections.sort(fileList, comparator);
		
		// Folders always come before files, and the "..." row already in list stays on top.
		list.addAll(dirList);
		list.addAll(fileList);
		
		// The field is replaced in one step once the array is complete; populateListView reads it
		// afterwards on the UI thread.
		listItemModel = list.toArray(new ListItemModel[list.size()]);
		
		return true;
	}
	
	/**
	 * Launch extras win whenever a "username" extra exists; otherwise all three values come from
	 * the preferences file, each defaulting to an empty string.
	 */
	private void checkAndGetExtras() {
		// When this branch is taken, password and url are read from the same extras and become
		// null if those keys are absent.
		if (getIntent().hasExtra("username")) {
			Bundle extras = getIntent().getExtras();
			username = extras.getString("username");
			password = extras.getString("password");
			url = extras.getString("url");
		} else {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			username = settings.getString("username", "");
			password = settings.getString("password", "");
			url = settings.getString("url", "");
		}
	}
	
	/**
	 * Shows a cancelable message dialog whose single OK button only dismisses it; the title
	 * argument adds the generic error title.
	 */
	private void showErrorDialog(boolean title, int msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title) {
			builder.setTitle(getResources().getString(R.string.error));
		}
    	builder.setMessage(getResources().getString(msg))
    	.setCancelable(true)
    	.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
    			dialog.dismiss();
    		}
    	});
    	AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Binds every list and panel widget and routes their clicks to onClick; it must run before any
	 * method that toggles panel or button visibility.
	 */
	private void initWidgets() {
		listView = (ListView) findViewById(R.id.activity_content_list);
		homeBtn = (Button) findViewById(R.id.activity_content_home_btn);
		homeBtn.setOnClickListener(this);
		refreshBtn = (Button) findViewById(R.id.activity_content_refresh_btn);
		refreshBtn.setOnClickListener(this);
		mailBtn = (Button) findViewById(R.id.activity_content_mail_btn);
		mailBtn.setOnClickListener(this);
		shareBtn = (Button) findViewById(R.id.activity_content_share_btn);
		shareBtn.setOnClickListener(this);
		uploadBtn = (Button) findViewById(R.id.activity_content_upload_btn);
		uploadBtn.setOnClickListener(this);
		downloadBtn = (Button) findViewById(R.id.activity_content_download_btn);
		downloadBtn.setOnClickListener(this);
		sdCardBtn = (Button) findViewById(R.id.activity_content_sd_btn);
		sdCardBtn.setOnClickListener(this);
		helpBtn = (Button) findViewById(R.id.activity_content_helpp_btn);
		helpBtn.setOnClickListener(this);
		
		bottomPanel = (RelativeLayout) findViewById(R.id.activity_content_bottom_panel);
		bottomPanelSd = (RelativeLayout) findViewById(R.id.activity_content_sd_bottom_panel);
		bottomPanelDownloads = (RelativeLayout) findViewById(R.id.activity_content_downloads_bottom_panel);
		bottomPanelUploadTv = (TextView) findViewById(R.id.activity_content_sd_upload_tv);
		bottomPanelUploadTv.setOnClickListener(this);
		bottomPanelCancelTv = (TextView) findViewById(R.id.activity_content_sd_cancel_tv);
		bottomPanelCancelTv.setOnClickListener(this);
		bottomPanelHelpBtn = (Button) findViewById(R.id.activity_content_sd_help_btn);
		bottomPanelHelpBtn.setOnClickListener(this);
		bottomPanelDownloadsHelpBtn = (Button) findViewById(R.id.activity_content_downloads_help_btn);
		bottomPanelDownloadsHelpBtn.setOnClickListener(this);
	}
	
	/**
	 * Draws the server listing: it picks the left icon by level, sets the title from the matching
	 * listing entry, removes "..." at the root and installs a fresh adapter on listItemModel.
	 */
	private void populateListView() {
		ActionBar actionBar = getSupportActionBar();
		
		// Set up the back btn icons.
		if (level == 0) {
			// At the root the left button leads to settings; deeper, the same button goes up one
			// folder (see setupActionBar).
			actionBarButton.setBackgroundResource(R.drawable.settings_btn);
			actionBarButtonRight.setBackgroundResource(R.drawable.settings_btn);
		} else {
			actionBarButton.setBackgroundResource(R.drawable.up_btn);
			actionBarButtonRight.setBackgroundResource(R.drawable.up_btn);
		}
		
		// Set up the title in action bar.
		for (DavResource res: resources) {
			// The title is only set when some entry's name equals currentDirectoryName; at the
			// root the app name is shown instead of the folder name.
			if (res.getName().equals(currentDirectoryName)) {
				if (level == 0) {
					actionBar.setTitle(getResources().getString(R.string.app_name_action_bar));
					actionBarTitle.setText(getResources().getString(R.string.app_name_action_bar));
				} else {
					actionBar.setTitle(currentDirectoryName);
					actionBarTitle.setText(currentDirectoryName);
				}
			}
			
			// We don't want ... in root level folder.
			if (level == 0) {
				// This filter runs once per resource, but repeating it changes nothing after the
				// first pass; it keeps the root from offering a way above the account folder.
				ArrayList<ListItemModel> result = new ArrayList<ListItemModel>();
				for (int i = 0; i < listItemModel.length; i++) {
					if (!listItemModel[i].getTitle().equals("...")) {
						result.add(listItemModel[i]);
					}
				}
				listItemModel = result.toArray(new ListItemModel[result.size()]);
			}
		}
		
		// Set the adapter.
		ArrayAdapter<ListItemModel> adapter = new ListItemAdapter(this, listItemModel, url, this);
		// The adapter receives this activity as well, which is how checkbox changes reach
		// makeItemCheckedAction.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Switches to browsing external storage for an upload: swaps in the upload panel, starts at
	 * the storage root with sdLevel 0, and lists its folders and files with no "..." row.
	 */
	private void exploreSDCard() {
		isSd = true;
		
		// Change bottom panels.
		bottomPanel.setVisibility(View.GONE);
		bottomPanelSd.setVisibility(View.VISIBLE);
		sdLevel = 0;
		
		// Change the title.
		actionBarTitle.setText(getResources().getString(R.string.sd_card));
		
		// Get the root folder.
		currentSDFile = SD_ROOT;
		
		// Get all files/folders in root folder.
		File[] files = currentSDFile.listFiles();
		
		// Same layout rule as the server list: sorted folders first, then sorted files, each file
		// row getting the icon for its extension.
		ArrayList<ListItemModel> dirList = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> fileList = new ArrayList<ListItemModel>();
		
		// Entries come straight from File.listFiles in no set order; sorting below gives them a
		// stable display order.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				ListItemModel model = new ListItemModel(file.getPath(),
						file.getName(),
						true, true);
				dirList.add(model);
			} else {
				// Extension rule as in getDavResources: text after the last dot, lower-cased, or
				// the whole name when there is no dot.
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
				ListItemModel model = new ListItemModel(
						extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
								file.getPath(),
								file.getName(),
								true, false, file);
				fileList.add(model);
			}
		}
		
		// We want to have lists sorted in alphabetical order.
		final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage()));
		Comparator<ListItemModel> comparator = new Comparator<ListItemModel>() {
			
			public int compare(ListItemModel l1, ListItemModel l2) {
				return collator.compare(l1.getTitle(), l2.getTitle());
			}
		};
		Collections.sort(dirList, comparator);
		Collections.sort(fileList, comparator);
		
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		list.addAll(dirList);
		list.addAll(fileList);
		
		sdListItemModel = list.toArray(new ListItemModel[list.size()]);
		
		// Set the adapter.
		ArrayAdapter<ListItemModel> adapter = new ListItemAdapter(this, sdListItemModel, url, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Shows the local downloads folder, creating it first, with both mode flags set so a tap opens
	 * the file; the left button is switched to the back icon.
	 */
	private void exploreDownloadsFolder() {
		isSd = true;
		isDownloads = true;
		
		// Change bottom panels.
		bottomPanel.setVisibility(View.GONE);
		bottomPanelDownloads.setVisibility(View.VISIBLE);
		sdLevel = 0;
		
		// Change the title.
		actionBarTitle.setText(getResources().getString(R.string.cloud_drive_local));
		actionBarButton.setBackgroundResource(R.drawable.back_btn);
		
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		// The downloads folder is a subfolder of external storage named by the cloud_drive_local
		// string; openFile, shareFile, shareMail, DownloadFileTask and removeFileFromSD all build
		// the same path.
		File dir = new File(root.getAbsolutePath()+ "/" + getResources().getString(R.string.cloud_drive_local));
		dir.mkdirs();
		
		// Get the root folder.
		currentSDFile = SD_ROOT;
		
		// Get all files/folders in downloads folder.
		File[] files = dir.listFiles();
		
		ArrayList<ListItemModel> dirList = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> fileList = new ArrayList<ListItemModel>();
		
		// Rows are built from the downloads folder, while currentSDFile still points at the
		// storage root, so going back from here reads sdLevel 0 and leaves local mode.
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				ListItemModel model = new ListItemModel(file.getPath(),
						file.getName(),
						true, true);
				dirList.add(model);
			} else {
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
				ListItemModel model = new ListItemModel(
						extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
								file.getPath(),
								file.getName(),
								true, false, file);
				fileList.add(model);
			}
		}
		
		// We want to have lists sorted in alphabetical order.
		final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage()));
		Comparator<ListItemModel> comparator = new Comparator<ListItemModel>() {
			
			public int compare(ListItemModel l1, ListItemModel l2) {
				return collator.compare(l1.getTitle(), l2.getTitle());
			}
		};
		Collections.sort(dirList, comparator);
		Collections.sort(fileList, comparator);
		
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		list.addAll(dirList);
		list.addAll(fileList);
		
		sdListItemModel = list.toArray(new ListItemModel[list.size()]);
		
		// Set the adapter.
		ArrayAdapter<ListItemModel> adapter = new ListItemAdapter(this, sdListItemModel, url, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Enters the local folder at path: raises sdLevel, makes it current and lists it with a "..."
	 * row first, then sorted folders and files.
	 */
	private void goToUpSDFolder(String path) {
		// Every call adds one level; goToDownSDFolder takes one off, and only at 0 does back leave
		// local mode.
		sdLevel++;
		
		// Get the new folder.
		currentSDFile = new File(path);
		
		// Get all files/folders in this folder; one that cannot be read is shown empty.
		File[] files = currentSDFile.listFiles();
		if (files == null) {
			files = new File[0];
		}
		
		ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> dirList = new ArrayList<ListItemModel>();
		ArrayList<ListItemModel> fileList = new ArrayList<ListItemModel>();
		
		// The "..." row uses "..." as both path and title; onItemClick recognises it by the title
		// and goes to the parent instead of opening it.
		ListItemModel firstModel = new ListItemModel("...", "...", true, true);
		list.add(firstModel);
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				ListItemModel model = new ListItemModel(file.getPath(),
						file.getName(), true, true);
				dirList.add(model);
			} else {
				String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
				ListItemModel model = new ListItemModel(
						extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
								file.getPath(),
								file.getName(),
								true, false, file);
				fileList.add(model);
			}
		}
		
		// We want to have lists sorted in alphabetical order.
		final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage()));
		Comparator<ListItemModel> comparator = new Comparator<ListItemModel>() {
			
			public int compare(ListItemModel l1, ListItemModel l2) {
				return collator.compare(l1.getTitle(), l2.getTitle());
			}
		};
		Collections.sort(dirList, comparator);
		Collections.sort(fileList, comparator);
		
		list.addAll(dirList);
		list.addAll(fileList);
		
		sdListItemModel = list.toArray(new ListItemModel[list.size()]);
		
		// Set the adapter.
		ArrayAdapter<ListItemModel> adapter = new ListItemAdapter(this, sdListItemModel, url, this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * Goes to the parent of the local folder being shown, or leaves local mode when already at the
	 * starting level.
	 */
	private void goToDownSDFolder() {
		if (sdLevel == 0) {
			quitFromSd();
		} else {
			Log.d(TAG, "currentSDFile == " + currentSDFile);
			
			String previousUrl;
			
			// A trailing slash is dropped first so the second cut reaches the parent:
			// "/mnt/sdcard/Music/" becomes "/mnt/sdcard/Music" and then "/mnt/sdcard"; without a
			// trailing slash "/mnt/sdcard/Music" cuts straight to "/mnt/sdcard".
			if (currentSDFile.getPath().lastIndexOf('/') == currentSDFile.getPath().length() - 1) {
				previousUrl = currentSDFile.getPath().substring(0, currentSDFile.getPath().lastIndexOf('/'));
				previousUrl = previousUrl.substring(0, previousUrl.lastIndexOf('/'));
			} else {
				// Get the up folder.
				previousUrl = currentSDFile.getPath().substring(0, currentSDFile.getPath().lastIndexOf('/'));
			}
			
			Log.d(TAG, "goToDownSDFolder url == " + previousUrl);

			// Decremented before listing, so a parent reached at level 0 no longer shows "..."
			// handling differently; the next back press quits local mode.
			sdLevel--;
			
			File f = new File(previousUrl);
			
			// Get all files/folders in this folder.
			File[] files = f.listFiles();
			// currentSDFile must follow the listing so the next back press computes the parent of
			// this folder.
			currentSDFile = f;
			
			ArrayList<ListItemModel> list = new ArrayList<ListItemModel>();
			ArrayList<ListItemModel> dirList = new ArrayList<ListItemModel>();
			ArrayList<ListItemModel> fileList = new ArrayList<ListItemModel>();
			
			ListItemModel firstModel = new ListItemModel("...", "...", true, true);
			list.add(firstModel);
			
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					ListItemModel model = new ListItemModel(file.getPath(),
							file.getName(), true, true);
					dirList.add(model);
				} else {
					String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
					ListItemModel model = new ListItemModel(
							extensionsMap.containsKey(ext) ? getResources().getDrawable(extensionsMap.get(ext)) : getResources().getDrawable(extensionsMap.get("empty")),
									file.getPath(),
									file.getName(),
									true, false, file);
					fileList.add(model);
				}
			}
			
			// We want to have lists sorted in alphabetical order.
			final Collator collator = Collator.getInstance(new Locale(Locale.getDefault().getLanguage()));
			Comparator<ListItemModel> comparator = new Comparator<ListItemModel>() {
				
				public int compare(ListItemModel l1, ListItemModel l2) {
					return collator.compare(l1.getTitle(), l2.getTitle());
				}
			};
			Collections.sort(dirList, comparator);
			Collections.sort(fileList, comparator);
			
			list.addAll(dirList);
			list.addAll(fileList);
			
			sdListItemModel = list.toArray(new ListItemModel[list.size()]);
			
			// Set the adapter.
			ArrayAdapter<ListItemModel> adapter = new ListItemAdapter(this, sdListItemModel, url, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}
	
	/**
	 * Leaves either local mode, restores the main panel and reloads the server folder the user was
	 * in before.
	 */
	private void quitFromSd() {
		isSd = false;
		isDownloads = false;
		
		// Change bottom panels.
		bottomPanel.setVisibility(View.VISIBLE);
		bottomPanelSd.setVisibility(View.GONE);
		bottomPanelDownloads.setVisibility(View.GONE);
		
		// Populate the list.
		new GetResourcesTask().execute(currentDirectory);
	}
	
	/**
	 * Runs on the UploadFileTask worker thread. It gathers the checked local rows and PUTs each
	 * file into currentDirectory under its title. itemsChecked sizes the arrays, so it must be at
	 * least the number of checked rows in sdListItemModel; only the rows filled are uploaded.
	 */
	private void uploadFiles() {
		Sardine sardine = SardineFactory.begin(username, password);
		int counter = 0;
		// Only column 1, the encoded title, is used for the target URL; the file itself comes from
		// the parallel files array.
		String[][] urisAndTitles = new String[itemsChecked][3];
		File[] files = new File[itemsChecked];
		
		// Fill in the files to be uploaded.
		for (ListItemModel model : sdListItemModel) {
			if (model.isChecked()) {
				// Spaces become %20 so the title can be placed in a URL; "My file.txt" is sent as
				// "My%20file.txt".
				urisAndTitles[counter][0] = model.getPath().replace(" ", "%20");
				urisAndTitles[counter][1] = model.getTitle().replace(" ", "%20");
				files[counter] = model.getFile();
				counter++;
			}
		}

		// Try uploading.
		try {
			// The loop sits inside one try, so the first failing upload stops the remaining ones.
			for (int i = 0; i < counter; i++) {
				File file = files[i];
				// A slash is added only when currentDirectory lacks one: a folder URL ending in
				// /docs plus "a.txt" gives /docs/a.txt, and one ending in /docs/ gives the same
				// result.
				if (currentDirectory.lastIndexOf("/") != currentDirectory.length() - 1) {
					sardine.put(currentDirectory + "/" + urisAndTitles[i][1], file, (int) file.length(), null);
				} else {
					sardine.put(currentDirectory + urisAndTitles[i][1], file, (int) file.length(), null);
				}
			}
		} catch (SardineException exc) {
			// An Unauthorized response sets cantWrite and other failures set uploadFailed, which
			// UploadFileTask.onPostExecute reports and clears.
			exc.printStackTrace();
			if (exc.getResponsePhrase().contains("Unauthorized")) {
				Log.d(TAG, "Unauthorized to write files");
				cantWrite = true;
			} else {
				uploadFailed = true;
			}
		} catch (ClientProtocolException exc) {
			exc.printStackTrace();
			uploadFailed = true;
		} catch (Exception exc) {
			exc.printStackTrace();
			uploadFailed = true;
		}
	}
	
	/**
	 * Opens a downloaded file in the downloads folder with whatever app handles its MIME type,
	 * which is looked up from the lower-cased extension.
	 */
	private void openFile(String fileName) {
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
    	
    	// fileName is joined to the downloads path as given, so it must be a bare name as stored
    	// by DownloadFileTask.
    	File file = new File(root.getAbsolutePath() + "/" + getResources().getString(R.string.cloud_drive_local) + "/" + fileName);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
        String type = mime.getMimeTypeFromExtension(ext);
         
        intent.setDataAndType(Uri.fromFile(file),type);
        // Recorded before launch so onActivityResult can delete this copy when the viewer returns
        // with ACTIVITY_RESULT_VIEW; a file opened from the downloads folder view is kept.
        temporaryDownloaded = isDownloads ? new String[0] : new String[] {fileName};
        
		try {
			// Started for a result only to get that callback; if no app can handle the type an
			// error dialog is shown instead.
			startActivityForResult(intent, ACTIVITY_RESULT_VIEW);
		} catch (ActivityNotFoundException exc) {
			exc.printStackTrace();
			showErrorDialog(true, R.string.no_application_to_open);
		}
	}
	
	/**
	 * files is the split task result: index 0 is the action tag and the rest are names, so the
	 * file array is one shorter and entry i maps to files[i + 1].
	 */
	private void shareFile(String[] files) {
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		
		// With result "share;a.txt" the array has length 1 and holds the downloads path of a.txt.
		File[] fileUris = new File[files.length-1];
		for (int i = 0; i < files.length; i++) {
			if (i != 0) {
			fileUris[i-1] = new File(root.getAbsolutePath() + "/" + getResources().getString(R.string.cloud_drive_local) + "/" + files[i]);
			}
		}
		
		// Several files go out as a list of stream URIs; exactly one goes out as a single stream
		// extra, both through a chooser with the how_to_share title.
		if (fileUris.length != 1) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("*/*");
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file: fileUris) {
			    uris.add(Uri.fromFile(file));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.how_to_share)), ACTIVITY_RESULT_SHARE);
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("*/*");
			Uri uri = Uri.fromFile(fileUris[0]);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.how_to_share)), ACTIVITY_RESULT_SHARE);
		}
	}
	
	/**
	 * Sends downloaded files to a mail app: same name layout as shareFile, index 0 being the
	 * "mail" tag, with every file attached as a list of stream URIs.
	 */
	private void shareMail(String[] files) {
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		
		File[] fileUris = new File[files.length-1];
		for (int i = 0; i < files.length; i++) {
			if (i != 0) {
				fileUris[i-1] = new File(root.getAbsolutePath() + "/" + getResources().getString(R.string.cloud_drive_local) + "/" + files[i]);
			}
		}
		
		// Both branches build the same multi-attachment intent, so one file and several files are
		// handled alike.
		if (fileUris.length == 1) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("plain/text");
			// Empty To and Cc entries are put in the intent, leaving the recipients for the user
			// to fill in.
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { "" });
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file: fileUris) {
			    uris.add(Uri.fromFile(file));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivityForResult(intent, ACTIVITY_RESULT_MAIL);
		} else {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
			intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { "" });
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (File file: fileUris) {
			    uris.add(Uri.fromFile(file));
			}
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivityForResult(intent, ACTIVITY_RESULT_MAIL);
		}
	}

	/**
	 * Joins the default date format with a medium-style time in the default locale, separated by
	 * one space; it is used for the modified date on server rows.
	 */
	private String formatDate(Date date) {
		String timeFormatted = SimpleDateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
	    return DateFormat.getDateInstance().format(date) + " " + timeFormatted;
	}
	
	/**
	 * Loads one server folder: the URL is the single argument, the listing runs off the UI thread,
	 * and the result decides between drawing the list and finishing.
	 */
	private class GetResourcesTask extends AsyncTask<String, Void, Boolean> {
		
		private ProgressDialog progress;
		
		/**
		 * The progress dialog cannot be cancelled, so the user waits until the listing ends; a
		 * failure in show() is logged and the listing still runs.
		 */
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ContentActivity.this);
			progress.setMessage(getResources().getString(R.string.please_wait));
			try {
				progress.show();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
			progress.setCancelable(false);
			super.onPreExecute();
		}
		
		/**
		 * On false, getDavResources has already started the login screen with the error extra.
		 */
		@Override
		protected Boolean doInBackground(String... url) {
			// Only url[0] is read, so each execute call loads exactly one folder.
			if (getDavResources(url[0])) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Runs on the UI thread, where touching the list and action bar is allowed; finish()
		 * closes this screen after the login screen was opened.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result) {
				populateListView();
			} else {
				finish();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Runs uploadFiles off the UI thread behind a progress dialog that cannot be cancelled, then
	 * goes back to the server view.
	 */
	private class UploadFileTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;
		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ContentActivity.this);
			progress.setMessage(getResources().getString(R.string.please_wait));
			progress.setCancelable(false);
			progress.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... args) {
			uploadFiles();
			return null;
		}
		
		/**
		 * Selection is cleared and the server folder reloaded, so a successful upload appears in
		 * the new listing.
		 */
		@Override
		protected void onPostExecute(Void result) {
			progress.dismiss();
			
			itemsChecked = 0;
			quitFromSd();
			
			// The flag is cleared before the dialog so a later upload starts without the old
			// error.
			if (cantWrite) {
				cantWrite = false;
				showErrorDialog(true, R.string.unauthorized_to_write);
			} else if (uploadFailed) {
				uploadFailed = false;
				showErrorDialog(true, R.string.error_occured);
			}
			
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Downloads server files into the downloads folder. params[0] is the follow-up action ("",
	 * "open", "share" or "mail"), params[1..3] are semicolon-joined URLs, names and sizes in the
	 * same order. Progress is reported per file as a percentage.
	 */
	private class DownloadFileTask extends AsyncTask<String, Integer, String> {
		private ProgressDialog progress;
		
		// Set when a file could not be downloaded.
		private boolean failed;
		
		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(ContentActivity.this);
			progress.setIndeterminate(false);
			progress.setMax(100);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setMessage(getResources().getString(R.string.downloading_files));
			progress.setCanceledOnTouchOutside(false);
			// Both the Cancel button and a back press cancel the task; the worker checks
			// isCancelled between files and chunks and stops there.
			progress.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
					cancel(true);
				}
			});
			// When cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no open,
			// share or mail step follows a cancelled download.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(@SuppressWarnings("unused") final DialogInterface dialog) {
					cancel(true);
				}
			});
			progress.show();
			super.onPreExecute();
		}
		
		/**
		 * Entries in the three lists are matched by index, so a name containing ";" would misalign
		 * the files with their URLs and sizes.
		 */
		@Override
		protected String doInBackground(String... params) {
			// Example: "u1;u2", "a.txt;b.pdf", "100;2048" gives two downloads, a.txt of 100 bytes
			// and b.pdf of 2048.
			String[] uris = params[1].split(";");
			String[] names = params[2].split(";");
			String[] sizes = params[3].split(";");
			// The sum of all sizes is built here; each size text must be a valid int or parseInt
			// throws.
			long totalFileLength = 0;
			for (int i = 0; i < sizes.length; i++) {
				totalFileLength += Integer.parseInt(sizes[i]);
			}
			
			// Files are fetched one after another with a new client each time; an I/O error on one
			// file is logged and the loop moves to the next.
			for (int i = 0; i < uris.length; i++) {
				if (isCancelled()) {
					return "";
				}
				
				Sardine sardine = SardineFactory.begin(username, password);
				
				try {
					 // Get downloads folder.
					File root = Environment.getExternalStorageDirectory();
					File dir = new File(root.getAbsolutePath() + "/" + getResources().getString(R.string.cloud_drive_local));
					dir.mkdirs();
					
				      if (isCancelled()) {
				    	  return "";
				      }
				      
				      // The name from the server is resolved inside the downloads folder and
				      // refused if it would land outside it, for example a name such as "../x".
				      File file = new File(dir, names[i]);
				      if (!isInsideFolder(dir, file)) {
				    	  throw new IOException("File name outside of downloads folder: " + names[i]);
				      }
				      
				      // Opening the output truncates any file of the same name, so a repeated
				      // download replaces the earlier copy.
				      InputStream input = sardine.get(uris[i]);
				      OutputStream output = new FileOutputStream(file);
				      
				      // Streams are closed on every cancel exit so no file handle or connection
				      // stays open.
				      if (isCancelled()) {
				    	  output.close();
				    	  input.close();
				    	  return "";
				      }
				      
				      // Data is copied in 1 KB chunks, with a cancel check before each write.
				      byte data[] = new byte[1024];
				      long total = 0;
				      int count;
				      while ((count = input.read(data)) != -1) {
				        if (isCancelled()) {
				          output.close();
				          input.close();
				          return "";
				        }
				        total += count;

				        // Percentage of the current file only: with a size of 2048, after the
				        // first 1024-byte chunk total is 1024 and 1024 * 100 / 2048 gives 50. The
				        // multiplication is done in long, so large totals do not overflow before
				        // the division.
				        publishProgress((int) ((total * 100) / Integer.parseInt(sizes[i])));
				        output.write(data, 0, count);
				      }

				      output.flush();
				      output.close();
				      input.close();
				} catch (IOException e) {
					// The failure is logged and marks the task failed, so onPostExecute reports it
					// instead of opening, sharing or mailing the files.
					e.printStackTrace();
					failed = true;
				}
			}
			// The result is the action tag followed by the names, e.g. "mail" and "a.txt;b.pdf"
			// give "mail;a.txt;b.pdf"; a plain download returns "" so nothing follows it.
			if (!params[0].equals("")) {
				return params[0] + ";" + params[2];
			} else {
				return "";
			}
		}
		
		/**
		 * Only logs; files already written stay in the downloads folder.
		 */
		@Override
		protected void onCancelled() {
			Log.d(TAG, "Downloading file canceled");
			super.onCancelled();
		}
		
		@Override
		protected void onProgressUpdate(Integer... value) {
			progress.setProgress(value[0]);
			super.onProgressUpdate(value);
		}
		
		/**
		 * Splits the result back into the tag at index 0 and names after it; "open" uses only the
		 * first name, while share and mail receive the whole array with the tag still at index 0.
		 */
		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			if (failed) {
				showErrorDialog(true, R.string.error_occured);
			} else if (!result.equals("")) {
				// For "share;a.txt" this gives ["share", "a.txt"].
				String[] type = result.split(";");
				for (String s: type) {
					Log.d(TAG, "Type: "+s);
				}
				// open is only requested from the dialog's view row, which always sends one file.
				if (type[0].equals("open")) {
					Log.d(TAG, "Opening " + type[1]);
					openFile(type[1]);
				} else if (type[0].equals("share")) {
					shareFile(type);
				} else if (type[0].equals("mail")) {
					shareMail(type);
				}
			} else {
				Log.d(TAG, "Result equals nothing");
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Recounts checked rows in whichever array is on screen; in server mode it also shows or
	 * closes the action mode and swaps the bottom button set. Called each time a checkbox changes,
	 * so itemsChecked is always the current count.
	 */
	public void makeItemCheckedAction() {
		itemsChecked = 0;
		
		// In local mode only the count is kept; uploadFiles uses it to size its arrays.
		if (!isSd) {
			for (ListItemModel model : listItemModel) {
				if (model.isChecked()) {
					Log.d(TAG, "List item model is checked");
					itemsChecked++;
				} else {
					Log.d(TAG, "List item model is not checked");
				}
			}
			
			// With at least one row checked, the action mode shows the count as its title and the
			// mail, share and download buttons replace the browsing ones.
			if (itemsChecked > 0) {
				actionBarCheckBtn.setVisibility(View.VISIBLE);
				actionBarCheckBtnRight.setVisibility(View.INVISIBLE);
				actionMode = startActionMode(mActionModeCallback);
				actionMode.setTitle("" + itemsChecked);
				activateMultiActionButtonsState();
			} else {
				// With nothing checked, an open action mode is closed (its destroy callback
				// restores the bar buttons) and the browsing buttons return.
				if (actionMode != null) {
					actionMode.finish();
				}
				actionBarCheckBtn.setVisibility(View.GONE);
				actionBarCheckBtnRight.setVisibility(View.GONE);
				activateNormalButtonsState();
			}
		} else {
			for (ListItemModel model : sdListItemModel) {
				if (model.isChecked()) {
					Log.d(TAG, "List item model is checked");
					itemsChecked++;
				} else {
					Log.d(TAG, "List item model is not checked");
				}
			}
		}
	}
	
	/**
	 * Replaces the standard action bar content with a custom view holding the title and left and
	 * right buttons; populateListView and the action mode callback depend on the fields set here.
	 */
	private void setupActionBar() {
		// Setup the ActionBar so we can modify it how we want.
		
		ActionBar actionBar = getSupportActionBar();
		// Only the custom view is shown, with the built-in title turned off, so actionBarTitle is
		// what users actually read.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setIcon(R.drawable.settings_btn);
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,  
				ActionBar.LayoutParams.MATCH_PARENT,  
				Gravity.CENTER);
		View v = inflator.inflate(R.layout.custom_action_bar, null);
		
		actionBarTitle = (TextView) v.findViewById(R.id.title);
		
		// The left button has three meanings: parent folder in local mode, up one server folder
		// below the root, and the settings screen at the root.
		actionBarButton = (ImageButton) v.findViewById(R.id.action_up_btn);
		actionBarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View arg0) {
				if (isSd) {
					goToDownSDFolder();
				} else {
					if (level != 0) {
						goToUpFolder();
					} else {
						Intent intent = new Intent(ContentActivity.this, LoginActivity.class);
						intent.putExtra("settings_pressed", true);
						startActivity(intent);
					}
				}
			}
		});
		actionBarButtonRight = (ImageButton) v.findViewById(R.id.action_up_btnn);
		actionBarCheckBtn = (Button) v.findViewById(R.id.action_check_btn);
		actionBarCheckBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View arg0) {
				Log.d(TAG, "check button pressed");
				// Each press opens the action mode and shows the current count as its title.
				actionMode = startActionMode(mActionModeCallback);
				actionMode.setTitle("" + itemsChecked);
			}
		});
		// Both check buttons start hidden and are shown once rows are checked.
		actionBarCheckBtn.setVisibility(View.GONE);
		actionBarCheckBtnRight = (Button) v.findViewById(R.id.action_check_btnn);
		actionBarCheckBtnRight.setVisibility(View.GONE);
		
		actionBar.setCustomView(v, params);
	}
	
	/**
	 * Setup order matters: widgets and the custom bar must exist and credentials and the extension
	 * map must be loaded before the first listing task, whose completion draws into them.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout must be set before initWidgets looks up its views.
		setContentView(R.layout.activity_content);
		
		// Init all the widgets.
		initWidgets();
		
		// Remove action bar icon.
		removeActionBarIcon();
		
		// Create extensions map.
		createExtensionsMap();
		
		// Get extras we need.
		checkAndGetExtras();
		
		// Setup action bar.
		setupActionBar();
		
		// Get files in root folder.
		new GetResourcesTask().execute(url);
		
		// Initialize at root level.
		level = 0;
	}
	
	/**
	 * Only the viewer's result triggers cleanup of the temporary download; other request codes are
	 * just logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// removeFileFromSD reads temporaryDownloaded, which openFile set before starting the
		// viewer.
		switch (requestCode) {
			case ACTIVITY_RESULT_VIEW:
				removeFileFromSD();
			break;
		}
		
		Log.d(TAG, "onActivityResult requestCode is "+requestCode+", resultCode is "+resultCode+".");
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Back mirrors the left bar button: parent local folder, up one server folder, or the default
	 * behaviour, which closes this screen at the server root.
	 */
	@Override
	public void onBackPressed() {
		if (isSd) {
			goToDownSDFolder();
		} else {
			if (level == 0) {
				super.onBackPressed();
			} else {
				goToUpFolder();
			}
		}
	}
	
	/**
	 * Taps mean different things per mode: in local browsing only folders react, in the downloads
	 * folder a tap opens the file, and in the server view folders load while files open the action
	 * dialog.
	 */
	@Override
	public void onItemClick(@SuppressWarnings("unused") final AdapterView<?> parent, @SuppressWarnings("unused") final View view, 
			final int position, @SuppressWarnings("unused") final long id) {
		// Local files ignore taps here; they are chosen for upload through their checkboxes.
		if (isSd && !isDownloads) {	
			if (sdListItemModel[position].isDirectory()) {
				if (sdListItemModel[position].getTitle().equals("...")) {
					goToDownSDFolder();
				} else {
					goToUpSDFolder(sdListItemModel[position].getPath());
				}
			}
		} else if (isSd && isDownloads) {
			// The downloads view opens the file by its title, which is its name in the downloads
			// folder.
			Log.d(TAG, "isDownloads and trying to open file");
			openFile(sdListItemModel[position].getTitle());
		} else {
			// Server rows are indexed by position in listItemModel, which matches the adapter
			// given in populateListView.
			if (listItemModel[position].isDirectory()) {
				// "..." counts as going up only once a current folder name is known.
				if (currentDirectoryName != null && listItemModel[position].getTitle().equals("...")) {
					goToUpFolder();
				} else {
					// Opening a folder drops the current selection and closes the action mode,
					// since checked rows belong to the old listing.
					itemsChecked = 0;
					if (actionMode != null) {
						actionMode.finish();
					}
					actionBarCheckBtn.setVisibility(View.GONE);
					actionBarCheckBtnRight.setVisibility(View.GONE);
					
					// hrefs are absolute paths, so when the text before the last slash of url
					// contains a dot, such as the scheme and a dotted host in front of /dav, url
					// is cut to that prefix and the href appended; for a url ending in /dav, href
					// /dav/docs/ then gives the host followed by /dav/docs/ with no repeated /dav.
					if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
						new GetResourcesTask().execute(url.substring(0, url.lastIndexOf("/")) + listItemModel[position]
								.getPath());
					} else {
						new GetResourcesTask().execute(url + listItemModel[position]
								.getPath());
					}
					
					// level is raised as soon as the load starts, before the task finishes.
					level++;
					
					if (level > 1) {
						activateNormalButtonsState();
					}
				}
			} else {
				// A tapped file opens the action dialog for that one file, view row included, with
				// its full URL, title and size text.
				if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
					showFileActionDialog(true, new String[][] {{url.substring(0, url.lastIndexOf("/")) + listItemModel[position].getPath(), listItemModel[position].getTitle(),listItemModel[position].getSize()}});
				} else {
					showFileActionDialog(true, new String[][] {{url + listItemModel[position].getPath(), listItemModel[position].getTitle(),listItemModel[position].getSize()}});
				}
			}
		}
	}
	
	/**
	 * Creates the downloads folder if needed and asks the system to show it with any type filter.
	 */
	private void browseDownloadFolder() {
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root.getAbsolutePath()+ "/" + getResources().getString(R.string.cloud_drive_local));
		dir.mkdirs();

		// View the downloads folder with any type filter.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(dir), "*/*");
		startActivity(intent);
	}
	
	/**
	 * One switch handles every panel button; each case either changes mode or starts a task.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.action_up_btn:
				if (isSd) {
					goToDownSDFolder();
				} else {
					if (level != 0) {
						goToUpFolder();
					} else {
						Intent intent = new Intent(ContentActivity.this, LoginActivity.class);
						intent.putExtra("settings_pressed", true);
						startActivity(intent);
						// At the server root this opens settings and also closes this screen.
						finish();
					}
				}
				break;
			case R.id.activity_content_refresh_btn:
				refresh();
				break;
			case R.id.activity_content_home_btn:
				goToHomeDir();
				break;
			case R.id.activity_content_mail_btn:
				mailAction();
				break;
			case R.id.activity_content_share_btn:
				shareAction();
				break;
			case R.id.activity_content_upload_btn:
				exploreSDCard();
				break;
			case R.id.activity_content_download_btn:
				// Downloading needs a selection; with none a message asks the user to select
				// files.
				if (itemsChecked == 0) {
					showErrorDialog(false, R.string.please_select_files);
				} else {
					downloadAction();
				}
				break;
			// Upload sends the local rows checked at this moment to the current server folder.
			case R.id.activity_content_sd_upload_tv:
				new UploadFileTask().execute();
				break;
			case R.id.activity_content_sd_cancel_tv:
				quitFromSd();
				break;
			case R.id.activity_content_sd_btn:
				exploreDownloadsFolder();
				break;
			case R.id.activity_content_helpp_btn:
				Intent intent = new Intent(ContentActivity.this, HelpActivity.class);
				Log.d(TAG, "Help button clicked");
				startActivity(intent);
				break;
			case R.id.activity_content_sd_help_btn:
				startActivity(new Intent(ContentActivity.this, HelpActivity.class));
				break;
			case R.id.activity_content_downloads_help_btn:
				startActivity(new Intent(ContentActivity.this, HelpActivity.class));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Reloads the folder last requested from the server, keeping level as it is.
	 */
	private void refresh() {
		new GetResourcesTask().execute(currentDirectory);
	}
	
	/**
	 * Jumps back to the account root, clearing the selection and action mode, and loads url.
	 */
	private void goToHomeDir() {
		level = 0;
		itemsChecked = 0;
		if (actionMode != null) {
			actionMode.finish();
		}
		actionBarCheckBtn.setVisibility(View.GONE);
		actionBarCheckBtnRight.setVisibility(View.GONE);
		activateRootLevelButtonsState();
		new GetResourcesTask().execute(url);
	}
	
	/**
	 * Downloads the first checked server file and passes it to the share chooser. The URL rule is
	 * the one used in onItemClick, and names of all checked rows are kept in temporaryDownloaded.
	 */
	private void shareAction() {
		int counter = 0;
		String[][] urisAndTitles = new String[itemsChecked][3];
		ArrayList<String> temp = new ArrayList<String>();
		
		// urisAndTitles has one row per checked model, so itemsChecked must equal the checked
		// count here.
		for (ListItemModel model : listItemModel) {
			if (model.isChecked()) {
				if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
					urisAndTitles[counter][0] = url.substring(0, url.lastIndexOf("/")) + model.getPath();
				} else {
					urisAndTitles[counter][0] = url + model.getPath();
				}
				urisAndTitles[counter][1] = model.getTitle();
				temp.add(urisAndTitles[counter][1]);
				urisAndTitles[counter][2] = model.getSize();
				counter++;
			}
		}
		
		// Assign to temporary downloaded so we can delete it after it's closed.
		temporaryDownloaded = temp.toArray(new String[temp.size()]);
		// Only the first checked file is shared.
		new DownloadFileTask().execute("share", urisAndTitles[0][0],
				urisAndTitles[0][1], urisAndTitles[0][2]);
	}
	
	/**
	 * Downloads every checked server file into the downloads folder with no follow-up action.
	 */
	private void downloadAction() {
		int counter = 0;
		String[][] urisAndTitles = new String[itemsChecked][3];
		
		for (ListItemModel model : listItemModel) {
			if (model.isChecked()) {
				// Same rule as onItemClick: cut url back before appending the href when the text
				// before its last slash contains a dot.
				if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
					urisAndTitles[counter][0] = url.substring(0, url.lastIndexOf("/")) + model.getPath();
				} else {
					urisAndTitles[counter][0] = url + model.getPath();
				}
				urisAndTitles[counter][1] = model.getTitle();
				urisAndTitles[counter][2] = model.getSize();
				counter++;
			}
		}
		
		// Rows are joined with ";" in matching order: two files give "u1;u2", "a.txt;b.pdf" and
		// "100;200".
		String uris = "";
		String names = "";
		String sizes = "";
		for (int i  = 0; i < urisAndTitles.length; i++) {
			if (i != 0) {
				uris += ';';
				names += ';';
				sizes += ';';
			}
			uris += urisAndTitles[i][0];
			names += urisAndTitles[i][1];
			sizes += urisAndTitles[i][2];
		}
		
		// The empty action tag makes DownloadFileTask return "", so nothing is opened afterwards.
		new DownloadFileTask().execute("", uris, names, sizes);
	}
	
	/**
	 * Downloads all checked server files and attaches them to a mail; building and joining follow
	 * the same rules as downloadAction.
	 */
	private void mailAction() {
		int counter = 0;
		String[][] urisAndTitles = new String[itemsChecked][3];
		ArrayList<String> temp = new ArrayList<String>();
		
		for (ListItemModel model : listItemModel) {
			if (model.isChecked()) {
				if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
					urisAndTitles[counter][0] = url.substring(0, url.lastIndexOf("/")) + model.getPath();
				} else {
					urisAndTitles[counter][0] = url + model.getPath();
				}
				urisAndTitles[counter][1] = model.getTitle();
				temp.add(urisAndTitles[counter][1]);
				urisAndTitles[counter][2] = model.getSize();
				counter++;
			}
		}
		
		String uris = "";
		String names = "";
		String sizes = "";
		for (int i  = 0; i < urisAndTitles.length; i++) {
			if (i != 0) {
				uris += ';';
				names += ';';
				sizes += ';';
			}
			uris += urisAndTitles[i][0];
			names += urisAndTitles[i][1];
			sizes += urisAndTitles[i][2];
		}
		
		// Assign to temporary downloaded so we can delete it after it's closed.
		temporaryDownloaded = temp.toArray(new String[temp.size()]);
		// The "mail" tag makes onPostExecute call shareMail with every downloaded name.
		new DownloadFileTask().execute("mail", uris, names, sizes);
	}
	
	/**
	 * Deletes every name in temporaryDownloaded from the downloads folder and then clears the
	 * list; it expects the list to be set, as openFile does before starting the viewer.
	 */
	private void removeFileFromSD() {
		// Get downloads folder.
		File root = Environment.getExternalStorageDirectory();
		
		// The downloads folder path is rebuilt for each name.
		for (String fileName: temporaryDownloaded) {
			File dir = new File(root.getAbsolutePath() + "/" + getResources().getString(R.string.cloud_drive_local));
			File file = new File(dir, fileName);
			
			boolean deleted = false;
			try {
				// A name resolving outside the downloads folder is never deleted; an IOException
				// while checking counts as not deleted and is logged.
				deleted = isInsideFolder(dir, file) && file.delete();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			if (deleted) {
				Log.d(TAG, "File " + fileName + " removed.");
			} else {
				Log.d(TAG, "File " + fileName + " not removed.");
			}
		}
		
		// Cleared so the same names are not deleted again on a later viewer result.
		temporaryDownloaded = null;
	}
	
	/**
	 * Returns true when at least one installed activity accepts ACTION_VIEW for the MIME type
	 * derived from the file's lower-cased extension; nothing is downloaded when it returns false.
	 */
	private boolean checkIfCanOpenFile(String fileName) {

    	MimeTypeMap mime = MimeTypeMap.getSingleton();
        String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        String type = mime.getMimeTypeFromExtension(ext);
		
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setType(type);
		
		// Only the type is set on the intent, so the query asks which apps can view this type in
		// general.
		List<ResolveInfo> launchables = getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
		
		Log.d(TAG, "Launchables size is "+launchables.size());
		
		if (launchables.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Shows a title-less dialog with mail, share, download, view and cancel rows for the given
	 * rows of {URL, title, size}; each action except cancel joins the rows with ";" and starts a
	 * DownloadFileTask with its tag.
	 */
	private void showFileActionDialog(boolean viewBtn, final String[][] fileUrisAndNames) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_file_actions);
		
		TextView emailTv = (TextView) dialog.findViewById(R.id.dialog_file_actions_email_tv);
		emailTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				// Same joining as downloadAction: row i adds its URL, name and size at position i
				// of each list.
				String uris = "";
				String names = "";
				String sizes = "";
				for (int i  = 0; i < fileUrisAndNames.length; i++) {
					if (i != 0) {
						uris += ';';
						names += ';';
						sizes += ';';
					}
					uris += fileUrisAndNames[i][0];
					names += fileUrisAndNames[i][1];
					sizes += fileUrisAndNames[i][2];
				}
				new DownloadFileTask().execute("mail", uris, names, sizes);
				dialog.dismiss();
			}
		});
		
		TextView shareTv = (TextView) dialog.findViewById(R.id.dialog_file_actions_share_tv);
		shareTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				String uris = "";
				String names = "";
				String sizes = "";
				for (int i  = 0; i < fileUrisAndNames.length; i++) {
					if (i != 0) {
						uris += ';';
						names += ';';
						sizes += ';';
					}
					uris += fileUrisAndNames[i][0];
					names += fileUrisAndNames[i][1];
					sizes += fileUrisAndNames[i][2];
				}
				new DownloadFileTask().execute("share", uris, names, sizes);
				dialog.dismiss();
			}
		});
		
		TextView downloadTv = (TextView) dialog.findViewById(R.id.dialog_file_actions_download_tv);
		downloadTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				String uris = "";
				String names = "";
				String sizes = "";
				for (int i  = 0; i < fileUrisAndNames.length; i++) {
					if (i != 0) {
						uris += ';';
						names += ';';
						sizes += ';';
					}
					uris += fileUrisAndNames[i][0];
					names += fileUrisAndNames[i][1];
					sizes += fileUrisAndNames[i][2];
				}
				new DownloadFileTask().execute("", uris, names, sizes);
				dialog.dismiss();
			}
		});
		
		TextView viewTv = (TextView) dialog.findViewById(R.id.dialog_file_actions_view_tv);
		viewTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				// View uses only the first row and downloads it only when some app can show its
				// type; otherwise it just logs and closes the dialog.
				if (checkIfCanOpenFile(fileUrisAndNames[0][1])) {
					new DownloadFileTask().execute("open", fileUrisAndNames[0][0], fileUrisAndNames[0][1], fileUrisAndNames[0][2]);
				} else {
					Log.d(TAG, "Can't open file");
				}
				dialog.dismiss();
			}
		});
		
		TextView cancelTv = (TextView) dialog.findViewById(R.id.dialog_file_actions_cancel_tv);
		cancelTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(@SuppressWarnings("unused") final View v) {
				dialog.dismiss();
			}
		});
	
		// viewBtn false hides the view row; the action mode passes false because view handles a
		// single file.
		if (!viewBtn) {
			LinearLayout viewLayout = (LinearLayout) dialog.findViewById(R.id.dialog_file_actions_view_layout);
			viewLayout.setVisibility(View.GONE);
		}
		
		dialog.show();
	}

	/**
	 * Button set for browsing below the root: local, home, refresh and upload are visible, the
	 * selection actions hidden.
	 */
	private void activateNormalButtonsState() {
		sdCardBtn.setVisibility(View.VISIBLE);
		homeBtn.setVisibility(View.VISIBLE);
		refreshBtn.setVisibility(View.VISIBLE);
		mailBtn.setVisibility(View.GONE);
		shareBtn.setVisibility(View.GONE);
		uploadBtn.setVisibility(View.VISIBLE);
		downloadBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Root and first-level set: like the browsing set but without upload.
	 */
	private void activateRootLevelButtonsState() {
		sdCardBtn.setVisibility(View.VISIBLE);
		homeBtn.setVisibility(View.VISIBLE);
		refreshBtn.setVisibility(View.VISIBLE);
		mailBtn.setVisibility(View.GONE);
		shareBtn.setVisibility(View.GONE);
		uploadBtn.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.GONE);
	}
	
	/**
	 * Set for an active selection: mail, share and download replace local and upload.
	 */
	private void activateMultiActionButtonsState() {
		sdCardBtn.setVisibility(View.GONE);
		homeBtn.setVisibility(View.VISIBLE);
		refreshBtn.setVisibility(View.VISIBLE);
		mailBtn.setVisibility(View.VISIBLE);
		shareBtn.setVisibility(View.VISIBLE);
		uploadBtn.setVisibility(View.GONE);
		downloadBtn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Goes to the parent server folder: clears selection and action mode, cuts the last path part
	 * off currentDirectory, loads it and lowers level.
	 */
	private void goToUpFolder() {
		itemsChecked = 0;
		if (actionMode != null) {
			actionMode.finish();
		}
		actionBarCheckBtn.setVisibility(View.GONE);
		actionBarCheckBtnRight.setVisibility(View.GONE);
		// level still holds the old depth here; after the decrement, levels 0 and 1 switch to the
		// root button set.
		if (level != 1) {
			activateNormalButtonsState();
		}
		Log.d(TAG, "Last index of / is "+currentDirectory.lastIndexOf('/'));
		Log.d(TAG, "Current directory length is "+currentDirectory.length());
		String previousUrl;
		// A trailing slash is removed first: a folder URL ending in /dav/docs/ becomes /dav/docs
		// and then /dav; without the slash /dav/docs cuts straight to /dav.
		if (currentDirectory.lastIndexOf('/') == currentDirectory.length() - 1) {
			previousUrl = currentDirectory.substring(0, currentDirectory.lastIndexOf('/'));
			previousUrl = previousUrl.substring(0, previousUrl.lastIndexOf('/'));
		} else {
			previousUrl = currentDirectory.substring(0, currentDirectory.lastIndexOf('/'));
		}
		Log.d(TAG, "onBackPressed directory " + previousUrl);
		
		// Go to the previous folder on the WebDav server.
		new GetResourcesTask().execute(previousUrl);
		
		// level is lowered at once while the listing loads in the background.
		level--;
		
		if (level == 0 || level == 1) {
			activateRootLevelButtonsState();
		}
	}
	
	/**
	 * Non-null only while the selection mode is open; onDestroyActionMode clears it, and other
	 * code checks it before calling finish.
	 */
	private ActionMode actionMode;
	/**
	 * Selection mode callbacks: the menu supplies the check action, the custom bar buttons are
	 * hidden while it is open and shown again when it closes.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

	    // Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        // The menu resource contains the up item, which is removed next so the mode only
	        // offers its selection action.
	        inflater.inflate(R.menu.main, menu);
	        
	        // Remove back button so we can't go back from this mode.
	        menu.removeItem(R.id.action_up_btn);
	        
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(@SuppressWarnings("unused") final ActionMode mode, @SuppressWarnings("unused") final Menu menu) {
	        // Remove buttons from action bar.
	        actionBarButton.setVisibility(View.GONE);
	        actionBarButtonRight.setVisibility(View.GONE);
	        
	        // Returning false tells the action mode the menu was not changed here.
	        return false;
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(@SuppressWarnings("unused") final ActionMode mode, final MenuItem item) {
	        switch (item.getItemId()) {
	            case R.id.action_check_btn:
	            	int counter = 0;
	        		// Builds {URL, title, size} for every checked server row with the same URL
	        		// rule as onItemClick and opens the dialog without the view row.
	        		String[][] urisAndTitles = new String[itemsChecked][3];
	        		for (ListItemModel model : listItemModel) {
	        			if (model.isChecked()) {
	        				if (url.substring(0, url.lastIndexOf("/")).contains(".")) {
	        					urisAndTitles[counter][0] = url.substring(0, url.lastIndexOf("/")) + model.getPath();
	        				} else {
	        					urisAndTitles[counter][0] = url + model.getPath();
	        				}
	        				urisAndTitles[counter][1] = model.getTitle();
	        				urisAndTitles[counter][2] = model.getSize();
	        				counter++;
	        			}
	        		}
	            	showFileActionDialog(false, urisAndTitles);
	                return true;
	            default:
	                return false;
	        }
	    }

	    @Override
	    public void onDestroyActionMode(@SuppressWarnings("unused") final ActionMode mode) {
	    	// Show action bar buttons again.
	    	actionBarButton.setVisibility(View.VISIBLE);
	        actionBarButtonRight.setVisibility(View.INVISIBLE);
	        // The right bar button stays invisible while the left one returns; clearing the field
	        // marks the mode as closed for later checks.
	        actionMode = null;
	    }
	};
}
