/*
 * Shows the sign-in form in one of two modes: when stored accounts exist, the name field becomes a
 * read-only picker over a dropdown spinner, and the password is hidden and set to
 * DHSigninCfg.DEFAULT_PWD; otherwise the user types a name and password. onCreateView binds the
 * views and loads the stored accounts into infos. onViewStateRestored then appends two marker
 * entries with uid "-1", wires the adapter and selects the first account. A sign-in goes either to
 * a history sign-in with the stored uid, name and token, or, after the name and password checks,
 * to a normal sign-in. A result with page type 1 and code 0 is reported through callbackOk and
 * closes the dialog.
 */
package com.dh.platform.channel.esoul.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.logsdk.log.Log;
import com.dh.platform.channel.dh.DHSigninCfg;
import com.dh.platform.channel.dh.widget.WebViewActivity;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.channel.esoul.db.DHSigninDBHelper;
import com.dh.platform.channel.esoul.entities.DHSigninInfo;
import com.dh.platform.widget.DHPlatformBaseDialog;
import com.dh.server.DHUrl;

import java.util.List;

public class DHSigninDialog extends DHPlatformBaseDialog {

	public static DHSigninDialog newInstance() {
		return new DHSigninDialog();
	}

	private EditText name = null;
	private EditText pwd = null;

	private Spinner spinner = null;
	/**
	 * Holds the stored accounts, plus the two marker entries once history is shown. The spinner
	 * adapter wraps this list, so the adapter's remove and clear change it as well.
	 */
	private List<DHSigninInfo> infos = null;

	/**
	 * Passed to a normal sign-in as the remember flag. It is set to checked each time the view
	 * state is restored.
	 */
	private CheckedTextView rememberMe = null;
	/**
	 * Created on the first sign-up tap and reused after that.
	 */
	private DHSignupDialog mSignupDialog = null;
	private boolean showForgotPwd = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container,
				"dh_signin_dialog");
		name = (EditText) DHUIHelper.findViewById(view, "dh_signin_name", mCtx);
		pwd = (EditText) DHUIHelper.findViewById(view, "dh_signin_pwd", mCtx);
		spinner = (Spinner) DHUIHelper.findViewById(view, "dh_signin_history", mCtx);

		// Loaded here so that onViewStateRestored, which runs later, can decide whether to show
		// history.
		infos = DHSigninDBHelper.getInstance(mCtx).find(mCtx);

		rememberMe = (CheckedTextView) DHUIHelper.findViewById(view, "dh_remember_me", mCtx);
		rememberMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rememberMe.setChecked(!rememberMe.isChecked());
			}
		});

		Button signup = (Button) DHUIHelper.findViewById(view, "dh_signup", mCtx);
		signup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSignupDialog == null) {
					mSignupDialog = DHSignupDialog.newInstance();
				}
				// Relays the sign-up result. A success is reported from this dialog, which then
				// dismisses. Any other code passes the message to isForceClose.
				mSignupDialog.setDHSDKCallback(
						1, new IDHSDKCallback() {

					@Override
					public void onDHSDKResult(int pageType, int result, String msg) {
						if (1 == pageType) {
							if (result == 0) {
								callbackOk(pageType, msg);
								dismissDialog();
							} else {
								isForceClose(msg);
							}
						}
					}
				});
				mSignupDialog.showDialog(getShowActivity(), DHSigninCfg.TAG_SIGNUP_DIALOG);
				// This dialog is hidden rather than dismissed, so reShowDialog can bring it back
				// with its mode re-applied.
				hideDialog();
			}
		});

		Button signin = (Button) DHUIHelper.findViewById(view, "dh_signin", mCtx);
		signin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signin(name, pwd);
			}
		});

		Button forgotPwd = (Button) DHUIHelper.findViewById(view, "dh_forgot_pwd", mCtx);
		forgotPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity host = DHSigninDialog.this.getShowActivity();
				if (host != null) {
					Intent intent = new Intent(host, WebViewActivity.class);
					// The forgot-password page opens in WebViewActivity, started from the host
					// activity.
					intent.putExtra("dh_web_url", DHUrl.forgotPwdUrl(host));
					host.startActivity(intent);
					showForgotPwd = true;
				}
			}
		});

		return view;
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		boolean hasHistory = false;

		if (infos != null && infos.size() > 0) {
			hasHistory = true;
		}

		shouldShowHistory(hasHistory);

		// The markers go after the accounts. For example, stored accounts a and b give the list a,
		// b, other, clear. getDropDownView renders the last two as the other and clear buttons
		// instead of account rows.
		if (hasHistory) {
			DHSigninInfo clear = new DHSigninInfo();
			clear.setUid("-1");
			clear.setAccountview("clear");

			DHSigninInfo other = new DHSigninInfo();
			other.setUid("-1");
			other.setAccountview("other");

			infos.add(other);
			infos.add(clear);

			SigninHistoryAdapter historyAdapter = new SigninHistoryAdapter(mCtx,
					DHResourceUtils.getLayout("dh_signin_history_item", mCtx), infos);
			historyAdapter.setDropDownViewResource(
					DHResourceUtils.getLayout("dh_signin_history_item", mCtx));
			historyAdapter.setNotifyOnChange(true);

			spinner.setAdapter(historyAdapter);
			// Position 0 is the first stored account. Its name is shown with the placeholder
			// password, so signin matches it against history.
			spinner.setSelection(0, true);

			name.setText(infos.get(0).getAccountview());
			pwd.setText(DHSigninCfg.DEFAULT_PWD);
		}
		// Checked on every restore, whichever mode is shown.
		rememberMe.setChecked(true);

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
				// Runs on the IME Done action or on a key-down event. Returning false leaves the
				// event unconsumed, so default handling still runs.
				if ((actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN))) {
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
		// The name check is active only while the dialog is resumed. onPause and hideDialog remove
		// it.
		name.setOnFocusChangeListener(new NameFocusChangeListener());
	}

	@Override
	public void onPause() {
		super.onPause();
		name.setOnFocusChangeListener(null);
	}

	@Override
	public void cancelDialog() {
		// Fields and errors are wiped before the dialog closes, so the next show starts empty.
		clearEditText();
		super.cancelDialog();
	}

	@Override
	public void dismissDialog() {
		clearEditText();
		super.dismissDialog();
	}

	@Override
	public void reShowDialog() {

		// Undoes the visibility set in hideDialog, then re-applies the mode. After the clear
		// button has emptied infos, the typed mode is chosen and the fields are reset.
		name.setVisibility(View.VISIBLE);
		pwd.setVisibility(View.VISIBLE);

		if (infos != null && infos.size() > 0) {
			shouldShowHistory(true);
			name.setText(infos.get(0).getAccountview());
			pwd.setText(DHSigninCfg.DEFAULT_PWD);
		} else {
			shouldShowHistory(false);
			resetEditText();
		}

		name.setOnFocusChangeListener(new NameFocusChangeListener());

		super.reShowDialog();
	}

	@Override
	public void hideDialog() {
		// The listener is removed first, so hiding the fields cannot trigger a name check.
		name.setOnFocusChangeListener(null);
		name.setVisibility(View.GONE);
		pwd.setVisibility(View.GONE);
		super.hideDialog();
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

	private void shouldShowHistory(boolean shouldShowHistory) {
		int drawableLeft = DHResourceUtils.getDrawable("dh_head", mCtx);
		// Zero means no right drawable, which is the case in the typed mode.
		int drawableRight = 0;
		if (shouldShowHistory) {
			drawableRight = DHResourceUtils.getDrawable("dh_downarrow", mCtx);
			// A listener is installed only for history mode. In the typed mode no arrow is set, so
			// any listener installed earlier finds dRight null and passes the touch on.
			name.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Drawable dRight = name.getCompoundDrawables()[2];

					// A tap near the right-hand arrow opens the history dropdown
					if (dRight != null && event.getAction() == MotionEvent.ACTION_UP) {
						boolean canOpen = (name.isEnabled() && name.getError() == null);
						// The hit zone is three arrow widths from the right edge. For example,
						// with getWidth() 600 and an arrow 40 wide, a tap with x above 480 opens
						// the dropdown.
						if (canOpen && ((int) event.getX() > (name.getWidth() - dRight.getBounds()
								.width() * 3))) {
							// Cancelling the event makes the EditText see an aborted gesture
							// instead of a tap before the spinner opens.
							event.setAction(MotionEvent.ACTION_CANCEL);
							spinner.performClick();
							return true;
						}
					}
					return false;
				}
			});
		}
		name.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, 0, drawableRight, 0);
		switchHistory(shouldShowHistory);
	}

	/**
	 * In history mode the name can only be changed through the dropdown, and the password stays
	 * hidden with the placeholder in it.
	 */
	private void switchHistory(boolean showHistory) {
		if (showHistory) {
			pwd.setVisibility(View.GONE);
			name.setFocusable(false);
			name.setFocusableInTouchMode(false);
			name.setCursorVisible(false);
		} else {
			pwd.setVisibility(View.VISIBLE);
			name.setFocusable(true);
			name.setFocusableInTouchMode(true);
			name.setCursorVisible(true);
		}
	}

	private void focusOnName() {
		pwd.clearFocus();
		name.requestFocus();
	}

	private void signin(EditText name, EditText pwd) {

		// Both values are trimmed, so the comparisons below ignore surrounding spaces.
		String accountStr = name.getText().toString().trim();
		String passwordStr = pwd.getText().toString().trim();

		// Example: with stored account "alice", a name of "alice" plus the placeholder password
		// signs in from history, while "alice" with a typed password takes the normal path.
		if (infos != null && infos.size() > 0) {
			for (DHSigninInfo info : infos) {
				if (info == null) {
					continue;
				}
				if (accountStr.equals(info.getAccountview()) &&
						DHSigninCfg.DEFAULT_PWD.equals(passwordStr)) {
					historySignin(getShowActivity(), info);
					return;
				}
			}
			// No stored entry matched, so the input is validated and sent as a normal sign-in.
			normalSignin(name, pwd, accountStr, passwordStr);
		} else {
			normalSignin(name, pwd, accountStr, passwordStr);
		}
	}

	private class NameFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			Log.d("hasFocus: " + hasFocus);
			// The name is checked only on focus loss. The check is skipped while the password
			// holds the placeholder, which means a stored account is shown.
			if (!hasFocus) {
				if (v instanceof EditText && !DHSigninCfg.DEFAULT_PWD.equals(
						pwd.getText().toString().trim())) {
					// Posted so the check runs after the focus change finishes. A failing name
					// then takes focus back.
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
	}

	/**
	 * The name is checked before the password. Focus goes to the first field that fails, and
	 * nothing is sent until both pass.
	 */
	private void normalSignin(EditText name, EditText pwd, String accountStr, String passwordStr) {
		if (!DHSigninCfg.checkName(mCtx, name)) {
			name.requestFocus();
		} else if (!DHSigninCfg.checkPwd(mCtx, name, pwd)) {
			pwd.requestFocus();
		} else {
			signin(accountStr, passwordStr);
		}
	}

	private void signin(String accountStr, String passwordStr) {
		Activity host = getShowActivity();
		if (host != null) {
			// The remember flag is read at send time, not when the dialog opened.
			DHSigninHelper.getInstance().signin(getShowActivity(), accountStr, passwordStr, rememberMe.isChecked(), new IDHSDKCallback() {
				@Override
				public void onDHSDKResult(int pageType, int result, String msg) {
					if (pageType == 1) {
						if (result == 0) {
							callbackOk(pageType, msg);
							dismissDialog();
						} else {
							DHSigninCfg.showSigninFail(mCtx, msg);
						}
					}
				}
			});
		}
	}

	/**
	 * Signs in with the stored uid, name and token only. No password is sent.
	 */
	private void historySignin(Activity host, DHSigninInfo info) {
		if (host != null) {
			DHSigninHelper.getInstance().historySignin(host,
					info.getUid(),
					info.getUname(),
					info.getToken(),
					new IDHSDKCallback() {
						@Override
						public void onDHSDKResult(int pageType, int result, String msg) {
							if (1 == pageType) {
								if (result == 0) {
									callbackOk(pageType, msg);
									dismissDialog();
								} else {
									DHSigninCfg.showSigninFail(mCtx, msg);
								}
							}
						}
					});
		}
	}

	/**
	 * Its getView inflates the row layout and binds no data to it, so the closed spinner never
	 * shows an account name.
	 */
	private class SigninHistoryAdapter extends ArrayAdapter<DHSigninInfo> {

		private int layoutRes;
		private int dropDownRes;
		private LayoutInflater inflater;

		public SigninHistoryAdapter(Context context, int layoutRes, List<DHSigninInfo> objects) {
			super(context, layoutRes, objects);
			this.layoutRes = layoutRes;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void setDropDownViewResource(int layoutRes) {
			super.setDropDownViewResource(layoutRes);
			this.dropDownRes = layoutRes;
		}

		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			return convertView == null ? inflater.inflate(layoutRes, parent, false) : convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(dropDownRes, parent, false);
			}

			TextView historyName = (TextView) DHUIHelper.findViewById(convertView, "dh_signin_history_name", getContext());
			ImageButton selector = (ImageButton) DHUIHelper.findViewById(convertView, "dh_signin_history_selector", getContext());

			View history = DHUIHelper.findViewById(convertView, "dh_signin_history_layer", getContext());
			Button clear = (Button) DHUIHelper.findViewById(convertView, "dh_signin_history_clear", getContext());
			Button other = (Button) DHUIHelper.findViewById(convertView, "dh_signin_other", getContext());

			// The listeners are set again on every bind because convertView can be a reused row.
			clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Memory and fields change only when deleteAll reports success.
					if (DHSigninDBHelper.getInstance(getContext())
							.deleteAll(getContext())) {
						// Marker entries are skipped. If the shown name is one of the stored
						// accounts, the name and password fields are blanked.
						for (DHSigninInfo info : infos) {
							if (info == null) continue;
							if ("-1".equals(info.getUid())) {
								continue;
							}

							if (info.getAccountview().equals(
									name.getText().toString().trim())) {
								// 清空输入的账号密码
								name.setText(null);
								pwd.setText(null);
								break;
							}
						}
						// Empties the adapter and therefore infos, so a later reShowDialog also
						// chooses the typed mode.
						clear();
						hideHistory();
					}
				}
			});

			other.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shouldShowHistory(false);
					resetEditText();
				}
			});

			final DHSigninInfo info = getItem(position);

			if (info != null) {
				// Each row shows one of three layers, chosen by the marker uid "-1" and its
				// accountview text.
				if ("-1".equals(info.getUid()) && "other".equals(info.getAccountview())) {
					history.setVisibility(View.GONE);
					other.setVisibility(View.VISIBLE);
					clear.setVisibility(View.GONE);
				} else if ("-1".equals(info.getUid()) && "clear".equals(info.getAccountview())) {
					history.setVisibility(View.GONE);
					other.setVisibility(View.GONE);
					clear.setVisibility(View.VISIBLE);
				} else {
					history.setVisibility(View.VISIBLE);
					other.setVisibility(View.GONE);
					clear.setVisibility(View.GONE);
					historyName.setText(info.getAccountview());

					historyName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("selected: " + info.toString());
							name.setText(info.getAccountview());
							pwd.setText(DHSigninCfg.DEFAULT_PWD);
							// A tap on an account name fills the fields and signs in at once.
							historySignin(getShowActivity(), info);
						}
					});

					selector.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.d("del user:" + info.toString());
							// The row is removed only after the database delete succeeds.
							if (DHSigninDBHelper.getInstance(getContext())
									.delete(getContext(), info.getUid())) {
								// Captured before removal so the selection can be restored
								// afterwards.
								DHSigninInfo kept = (DHSigninInfo) spinner.getSelectedItem();
								SigninHistoryAdapter.this.remove(info);
								// The selection stays on its account, or moves to the first one.
								spinner.setSelection(Math.max(0, getPosition(kept)));
								// The count includes both markers. For example, one account plus
								// the markers is 3 before a deletion and 2 after it.
								int count = getCount();
								Log.d("left count:" + count);
								if (count > 1 && spinner.getSelectedItem() instanceof DHSigninInfo) {
									DHSigninInfo selected = (DHSigninInfo) spinner.getSelectedItem();
									name.setText(selected.getAccountview());
									pwd.setText(DHSigninCfg.DEFAULT_PWD);
								}

								// 如果只剩下一个history记录，则删除后默认为输入密码登录方式
								if (count == 2) {
									name.setText(null);
									// Only the markers are left: empty infos as clear does.
									clear();
									hideHistory();
								}
							}
						}
					});
				}
			}
			return convertView;
		}

		private void hideHistory() {
			shouldShowHistory(false);
			// The placeholder is removed only if it is still there, so a password the user typed
			// is kept.
			if (DHSigninCfg.DEFAULT_PWD.equals(pwd.getText().toString().trim())) {
				pwd.setText(null);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the view references when the view is destroyed. Any use of them after this
		// point would fail.
		name = null;
		pwd = null;
		spinner = null;
		rememberMe = null;
	}
}
