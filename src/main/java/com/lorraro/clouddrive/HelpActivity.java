/*
 * Shows a static help screen. Its custom action bar has a back button, and both that button and
 * the in-page home button close the activity with finish(), which returns the user to the screen
 * that started it. onCreate sets the content view before looking up widgets. It then builds the
 * action bar and reads the optional "login" extra.
 */
package com.lorraro.clouddrive;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

public class HelpActivity extends SherlockActivity implements View.OnClickListener {
	
	private Button homeBtn;
	/**
	 * True only when the starting intent has a "login" extra set to true, which is what
	 * LoginActivity's help button sends; otherwise it stays false.
	 */
	private boolean goToLogin;
	private ImageButton actionBarButton;
	
	private void initWidgets(){
		homeBtn = (Button) findViewById(R.id.activity_help_home_btn);
		homeBtn.setOnClickListener(this);
	}
	
	private void removeActionBarIcon(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
	}
	
	private void getIntentData(){
		if(getIntent().hasExtra("login")){
			if(getIntent().getExtras().getBoolean("login"))
				goToLogin = true;
		}
	}
	
	/**
	 * Inflates the shared custom action bar layout so it fills the bar. The up button gets the
	 * back drawable and this activity as its click listener, and the check button is hidden.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		 actionBar.setIcon(R.drawable.settings_btn);
		
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		View v = inflator.inflate(R.layout.custom_action_bar, null);
		ImageButton actionBarButton = (ImageButton) v.findViewById(R.id.action_up_btn);
		actionBarButton.setBackgroundResource(R.drawable.back_btn);
		actionBarButton.setOnClickListener(this);
		
		Button checkBtn = (Button) v.findViewById(R.id.action_check_btn);
		checkBtn.setVisibility(View.GONE);
		actionBar.setCustomView(v, params);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		initWidgets();
		setupActionBar();
		removeActionBarIcon();
		getIntentData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Both the home button and the action bar back button end the activity the same way;
		// clicks from any other view are ignored.
		switch(v.getId() ){
		case R.id.activity_help_home_btn:
			finish();
			break;
		case R.id.action_up_btn:
			finish();
			break;
		default:
			break;
		}
	}

}
