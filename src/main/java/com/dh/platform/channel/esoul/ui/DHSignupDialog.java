/*
 * Shows the account creation form. Sign-up runs only when the terms box is checked, and then only
 * after the name and password pass the DHSigninCfg checks. The fields are reset and the terms box
 * is checked each time the view state is restored. A helper result with page type 1 and code 0 is
 * reported through callbackOk and closes the dialog; other codes show a failure message. Closing
 * the dialog by cancel or dismiss wipes the fields.
 */
package com.dh.platform.channel.esoul.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.dh.DHSigninCfg;
import com.dh.platform.channel.dh.widget.WebViewActivity;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.widget.DHPlatformBaseDialog;
import com.dh.server.DHUrl;

public class DHSignupDialog extends DHPlatformBaseDialog {

	public static DHSignupDialog newInstance() {
		return new DHSignupDialog();
	}
	
	private EditText name = null;
	private EditText pwd = null;
	private CheckedTextView termsCheck = null;
	private boolean showTerms = false;
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, "dh_signup_dialog");
		
		// Focus is requested as soon as the view is found, and again on each restore through
		// resetEditText.
		name = (EditText) DHUIHelper.findViewById(view, "dh_signup_name", mCtx);
		name.requestFocus();

		pwd = (EditText) DHUIHelper.findViewById(view, "dh_signup_pwd", mCtx);
		Button signup = (Button) DHUIHelper.findViewById(view, "dh_signup", mCtx);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without agreement, no checks run; only a toast is shown.
				if (termsCheck.isChecked()) {
					signup(name, pwd);
				} else {
					DHUIHelper.ShowToast(mCtx, DHResourceUtils.getString("dh_err_terms_agree", mCtx));
				}
			}
		});
		
		termsCheck = (CheckedTextView) DHUIHelper.findViewById(view, "dh_signup_terms", mCtx);
		termsCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping toggles the box. onViewStateRestored sets it to checked by default.
				termsCheck.setChecked(!termsCheck.isChecked());
			}
		});
		
		TextView link = (TextView) DHUIHelper.findViewById(view, "dh_terms_link", mCtx);
		String terms = DHResourceUtils.getString("dh_signup_terms", mCtx);
		// The terms string is rendered as HTML, so markup in the resource shows as formatting.
		link.setText(Html.fromHtml(terms));
		link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity host = getShowActivity();
				if (host != null) {
					Intent intent = new Intent(host, WebViewActivity.class);
					// FLAG_ACTIVITY_NEW_TASK makes the terms page start as a new task from the
					// host activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("dh_web_url", DHUrl.termsUrl(mCtx));
					host.startActivity(intent);
					showTerms = true;
				}
			}
		});

		return view;
	}
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Starts from empty fields with focus on the name.
		resetEditText();
		termsCheck.setChecked(true);

		name.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d("afterTextChanged");
				// Each edit removes an error left by an earlier name check.
				name.setError(null);
			}
		});

		pwd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Fires on IME Done or on a key-down event. Returning false leaves the event
				// unconsumed.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						(event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (!DHSigninCfg.checkPwd(mCtx, name, pwd)) {
						pwd.requestFocus();
					}
				}
				return false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The name check is attached only while the dialog is resumed and removed in onPause.
		name.setOnFocusChangeListener(new NameFocusChangeListener());
	}

	@Override
	public void onPause() {
		super.onPause();
		name.setOnFocusChangeListener(null);
	}

	@Override
	public void cancelDialog() {
		clearEditText();
		super.cancelDialog();
	}

	@Override
	public void dismissDialog() {
		clearEditText();
		super.dismissDialog();
	}

	private class NameFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Log.d("hasFocus: " + hasFocus);
			if (!hasFocus) {
				// Unlike the sign-in form, there is no placeholder case, so every focus loss runs
				// the check. It is posted so it runs after the focus change completes.
				name.post(new Runnable() {
					@Override
					public void run() {
						if (!DHSigninCfg.checkName(mCtx, name)) {
							name.requestFocus();
						}
					}
				});
			}
		}
	}

	private void signup(EditText name, EditText pwd) {
		// The name is validated before the password. Focus goes to the first field that fails.
		if (!DHSigninCfg.checkName(mCtx, name)) {
			name.requestFocus();
		} else if (!DHSigninCfg.checkPwd(mCtx, name, pwd)) {
			pwd.requestFocus();
		} else {
			String accountStr = name.getText().toString().trim();
			String passwordStr = pwd.getText().toString().trim();
			Activity host = getShowActivity();
			if (host != null) {
				// Sends the trimmed name and password. The success and failure handling matches
				// the sign-in flow.
				DHSigninHelper.getInstance().signup(getShowActivity(), accountStr, passwordStr, new IDHSDKCallback() {
					@Override
					public void onDHSDKResult(int pageType, int result, String msg) {
						if (pageType == 1) {
							if (result == 0) {
								callbackOk(pageType, msg);
								dismissDialog();
							} else {
								DHSigninCfg.showSignupFail(mCtx, msg);
							}
						}
					}
				});
			}
		}
	}

	private void resetEditText() {
		clearEditText();
		focusOnName();
	}

	private void clearEditText() {
		name.setText(null);
		pwd.setText(null);
		name.setError(null);
		pwd.setError(null);
	}

	private void focusOnName() {
		pwd.clearFocus();
		name.requestFocus();
	}
}
