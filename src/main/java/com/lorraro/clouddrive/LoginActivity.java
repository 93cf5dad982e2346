/*
 * Collects a server address, username and password, checks them and the network, saves them to
 * private shared preferences, and starts ContentActivity with them as extras. onCreate decides
 * first. If the intent carries an error or settings flag, it shows the form, plus an error dialog
 * for error flags. Otherwise, with a network and a stored non-empty password, it skips the form
 * and starts ContentActivity. Without a network it shows the form and a connection error. A stored
 * non-empty password is what marks a user as remembered.
 */
package com.lorraro.clouddrive;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends SherlockActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	private static final String TAG = "WebDav";

	private Button helpBtn, hintServerAddrBtn, hintUsernameBtn, hintPasswordBtn;
	private EditText serverAddressEt, usernameEt, passwordEt;
	private Button loginBtn;
	private TextView learnMoreLink;
	
	private CheckBox rememberCbx;
	/**
	 * Name of the private preferences file that initWidgets, checkIfNeedToLogin and
	 * runContentActivity all read or write, under the keys "url", "username" and "password".
	 */
	private static final String PREFS_NAME = "web_dav_prefs";
	
	/**
	 * Must run after setContentView, because every lookup here targets the activity_login layout.
	 * It fills the fields from preferences, using empty strings when nothing is saved, and ticks
	 * Remember only when a non-empty password is stored.
	 */
	private void initWidgets(){
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		serverAddressEt = (EditText) findViewById(R.id.activity_login_server_address_et);
		usernameEt = (EditText) findViewById(R.id.activity_login_username_et);
		passwordEt = (EditText) findViewById(R.id.activity_login_password_et);
		
		rememberCbx = (CheckBox) findViewById(R.id.activity_login_remember_cbx);
		if(!settings.getString("password", "").equals(""))
			rememberCbx.setChecked(true);
		
		rememberCbx.setOnCheckedChangeListener(this);
		
		loginBtn = (Button) findViewById(R.id.activity_login_login_btn);
		loginBtn.setOnClickListener(this);
		
		helpBtn = (Button) findViewById(R.id.activity_login_help_btn);
		helpBtn.setOnClickListener(this);
		
		hintServerAddrBtn = (Button) findViewById(R.id.activity_login_server_addr_help_btn);
		hintServerAddrBtn.setOnClickListener(this);
		
		hintUsernameBtn = (Button) findViewById(R.id.activity_login_username_help_btn);
		hintUsernameBtn.setOnClickListener(this);
		
		hintPasswordBtn = (Button) findViewById(R.id.activity_login_password_help_btn);
		hintPasswordBtn.setOnClickListener(this);
		
		serverAddressEt.setText(settings.getString("url", ""));
		usernameEt.setText(settings.getString("username", ""));
		passwordEt.setText(settings.getString("password", ""));
		
		learnMoreLink = (TextView) findViewById(R.id.activity_help_learn_more);
		// Builds an HTML anchor from the link and label string resources; LinkMovementMethod makes
		// the link respond to taps.
		learnMoreLink.setText(Html.fromHtml("<a href=\"" + getResources().getString(R.string.learn_more_link) + "\">" + getResources().getString(R.string.learn_more)+ "</a>"));
		learnMoreLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * An empty stored password, including the default used when the key is absent, means the form
	 * must be shown.
	 */
	private boolean checkIfNeedToLogin(){
		boolean needToLogin = false;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String psw = settings.getString("password", "");
		if(psw.equals(""))
			needToLogin = true;
		return needToLogin;
	}
	
	private boolean validateUrlAddress(){
		boolean urlIsCorrect = true;
		Pattern urlPattern = android.util.Patterns.WEB_URL;
		// matches() requires the whole text to fit Patterns.WEB_URL, so "example.com/dav" passes,
		// while "example com" fails because of the space.
		Matcher urlMatcher = urlPattern.matcher(serverAddressEt.getText().toString());
		if(urlMatcher.matches())
			Log.d(TAG, "Url is correct");
		else{
			Log.d(TAG, "Url is incorrect");
			urlIsCorrect = false;
		}
		return urlIsCorrect;
	}
	
	private void runContentActivity(){
		Log.d(TAG, "Running content Acitvity");
		String username = usernameEt.getText().toString();
		String password = passwordEt.getText().toString();
		String url = serverAddressEt.getText().toString();
		if(url.endsWith("/dav/")){
			url = url.substring(0, url.lastIndexOf("/"));
		}else if (!(url.endsWith("/dav")) && url.endsWith("/"))
			url = url + "dav";
		else if(!(url.endsWith("/dav")))
			url = url+"/dav";

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Username and URL are saved in both branches. Only a ticked Remember box keeps the
		// password; a blank one makes the next launch show the form again.
		if(rememberCbx.isChecked()){
			editor.putString("username", username);
			editor.putString("password", password);
			editor.putString("url", url);
		}else{
			Log.d(TAG, "Putting password to null");
			editor.putString("username", username);
			editor.putString("password", "");
			editor.putString("url", url);
		}
		// commit() writes the preferences synchronously before ContentActivity is started.
		editor.commit();
		
		Intent intent = new Intent(LoginActivity.this, ContentActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("password", password);
		intent.putExtra("url", url);		 
		startActivity(intent);
		// Finishing here removes the login screen from the back stack once ContentActivity is
		// launched.
		finish();
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected; no active
	 * network gives false.
	 */
	private boolean checkIfConnected(){
		boolean isConnected = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			isConnected = true;
		}
		return isConnected;
	}
	
	/**
	 * mssgInt is a string resource id. OK only closes the dialog, while Cancel also finishes this
	 * activity.
	 */
	private void showErrorDialog(int mssgInt){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
		dialogBuilder.setTitle(getResources().getString(R.string.error));
		dialogBuilder.setMessage(getResources().getString(mssgInt)).setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	/**
	 * Checks the extras in a fixed priority order and shows at most one error dialog as a side
	 * effect. "settings_pressed" forces the form without a dialog. Returning true makes onCreate
	 * show the form instead of auto-starting ContentActivity.
	 */
	private boolean checkIfHasData(){
		boolean hasData = false;
		if(getIntent().hasExtra("unknown_host")){
			showErrorDialog(R.string.server_error);
			hasData = true;
		}else if(getIntent().hasExtra("unauthorized")){
			showErrorDialog(R.string.invalid_username);
			hasData = true;
		}else if(getIntent().hasExtra("error")){
			showErrorDialog(R.string.error_occured);
			hasData = true;
		}else if(getIntent().hasExtra("settings_pressed")){
			hasData = true;
		}
		return hasData;
	}
	
	private boolean validateIfNotEmptyFields(){
		boolean fieldsNotEmpty = false;
		// True only when all three fields hold text; a field holding only spaces still counts as
		// filled.
		if(!serverAddressEt.getText().toString().equals("") && !usernameEt.getText().toString().equals("") && !passwordEt.getText().toString().equals("")){
			fieldsNotEmpty = true;
		}
			return fieldsNotEmpty;
	}
	
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 actionBar.setIcon(R.drawable.launcher_icon);
		
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View v = inflator.inflate(R.layout.custom_action_bar_login, null);
		
		actionBar.setCustomView(v, params);
	}
	
	/**
	 * field 0, 1 and 2 select the server, username and password hints. Only the server hint is
	 * parsed as HTML, and any other value gives a dialog with a title but no message.
	 */
	private void showHint(int field){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(LoginActivity.this);
		dialogBuilder.setTitle(getResources().getString(R.string.hint));
		
		switch(field){
		case 0:
			dialogBuilder.setMessage(Html.fromHtml(getResources().getString(R.string.hint_server_addr)));
			break;
		case 1:
			dialogBuilder.setMessage(getResources().getString(R.string.hint_username));
			break;
		case 2:
			dialogBuilder.setMessage(getResources().getString(R.string.hint_password));
			break;
		default:break;
		}
		
		dialogBuilder.setCancelable(true)
		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "LoginActivity onCreate");
		// Any exception thrown while configuring the action bar is discarded, and onCreate goes on
		// to choose which screen to show.
		try{
			setupActionBar();
		}catch(Exception e){}
		
		if(checkIfHasData()){
			setContentView(R.layout.activity_login);
			initWidgets();
		}else if(checkIfConnected()){
			if(checkIfNeedToLogin()){
				setContentView(R.layout.activity_login);
				initWidgets();
			}else{
				// This auto-login start passes no username, password or url extras, unlike the
				// intent built in runContentActivity.
				startActivity(new Intent(this, ContentActivity.class));
				finish();
			}
		}else{
			// Without a network the form is still built so the user can retry later, and the
			// dialog's Cancel button closes the activity.
			setContentView(R.layout.activity_login);
			initWidgets();
			showErrorDialog(R.string.internet_conn_error);
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.activity_login_login_btn:
			// Checks run in order: empty fields, then URL format, then connectivity. An address
			// that fails the URL check reports the server error message.
			if (validateIfNotEmptyFields()) {
				if (validateUrlAddress()) {
					if(checkIfConnected())
						runContentActivity();
					else
						showErrorDialog(R.string.internet_conn_error);
				} else
					showErrorDialog(R.string.server_error);
			} else
				showErrorDialog(R.string.fields_empty);
			
			break;
		case R.id.activity_login_help_btn:
			Intent intent = new Intent(LoginActivity.this, HelpActivity.class);
			// Marks HelpActivity as opened from the login screen; this activity is not finished,
			// so returning from help comes back here.
			intent.putExtra("login", true);
			startActivity(intent);
			break;
		case R.id.activity_login_server_addr_help_btn:
			showHint(0);
			break;
		case R.id.activity_login_username_help_btn:
			showHint(1);
			break;
		case R.id.activity_login_password_help_btn:
			showHint(2);
			break;
		default:break;
		}
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The Remember state is read from rememberCbx only at login time in runContentActivity, so
		// a change here is not acted on.
		switch(buttonView.getId()){
		case R.id.activity_login_remember_cbx:
			break;
		default:break;
		}
	}

}
