/*
 * A DialogFragment that lists login types from its arguments and an optional guest button. Each
 * login button maps its type through ChannelTypes.LoginType to a channel, loads the union with
 * PlatformLoader and starts its login, while the guest button goes through
 * DHSigninHelper.quickSignin. Both answer through a Result, which dismisses or re-shows this
 * dialog and then forwards the answer to the callback given in setDHSDKCallback. Because the
 * dialog only hides during a login, the same fragment stays added and can be shown again.
 */
package com.dh.platform.channel.dh.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.framework.utils.DHTextUtils;
import com.dh.framework.utils.DHUIHelper;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.channel.dh.DHSigninCfg;
import com.dh.platform.channel.esoul.DHSigninHelper;
import com.dh.platform.types.ChannelTypes;
import com.dh.platform.utils.PlatformLoader;

/**
 * Offers one button a login type and, with hasGuest, a guest button. The chosen way's results are
 * all passed on; the dialog hides while the way's own dialog is up, closes once it succeeds (saving
 * a login type as the last one) and comes back after a failure, telling a refused guest why.
 */
public class DHSigninCrossDialog extends DialogFragment {
    private String[] logintype;
    private boolean hasGuest;
    private int mRequestCode;
    private IDHSDKCallback mCallback;

    public static DHSigninCrossDialog newInstance(String[] logintype, boolean hasGuest) {
        DHSigninCrossDialog dialog = new DHSigninCrossDialog();
        Bundle args = new Bundle();
        args.putStringArray("logintype", logintype);
        args.putBoolean("hasGuest", hasGuest);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Call this before any button is pressed; mRequestCode is used only when a union fails to
     * load, since Result forwards the request code of the way's own answer.
     */
    public void setDHSDKCallback(int requestCode, IDHSDKCallback callback) {
        mRequestCode = requestCode;
        mCallback = callback;
    }

    public void showDialog(Activity activity, String tag) {
        // An added fragment may be hidden rather than gone, so its dialog is shown again instead
        // of being added a second time under the same tag.
        if (isAdded()) {
            if (null != getDialog()) {
                getDialog().show();
            }
        } else {
            show(activity.getFragmentManager(), tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate so that onCreateView, which loops over logintype, already has it; a
        // missing array would throw in that loop.
        logintype = getArguments().getStringArray("logintype");
        hasGuest = getArguments().getBoolean("hasGuest");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        View view = inflater.inflate(DHResourceUtils.getLayout("dh_signin_cross_dialog", activity),
                container, false);
        LinearLayout types = (LinearLayout) DHUIHelper.findViewById(view, "dh_cross_types", activity);
        for (final String type : logintype) {
            // The type text is parsed as an integer, so each entry must be numeric; the channel
            // name also picks the label resource dh_cross_<channel>.
            final String channel = new ChannelTypes.LoginType(Integer.valueOf(type)).getChannel();
            String label = DHResourceUtils.getString("dh_cross_" + channel, activity);
            Button button = new Button(activity);
            button.setTag(type);
            // Without a label resource, the raw channel name is shown.
            button.setText(DHTextUtils.isEmpty(label) ? channel : label);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IDHPlatformUnion union = PlatformLoader.getUnion(channel);
                    if (null == union) {
                        passOn(mRequestCode, 1, "fail to init platform");
                        return;
                    }
                    // Hidden rather than dismissed, so the fragment survives and can be shown
                    // again if the login fails.
                    getDialog().hide();
                    union.login(activity, new Result(activity, Integer.valueOf(type)));
                }
            });
            types.addView(button);
        }
        Button guest = (Button) DHUIHelper.findViewById(view, "dh_cross_guest", activity);
        guest.setVisibility(hasGuest ? View.VISIBLE : View.GONE);
        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().hide();
                // Guest uses type -2, so Result skips saving a last login type for it.
                DHSigninHelper.getInstance().quickSignin(activity, new Result(activity, -2));
            }
        });
        return view;
    }

    private void passOn(int requestCode, int resultCode, String data) {
        if (null != mCallback) {
            mCallback.onDHSDKResult(requestCode, resultCode, data);
        }
    }

    /**
     * The answer of one way; type -2 (guest) is not saved as a login type, and its failure shows
     * its message.
     */
    private class Result implements IDHSDKCallback {
        private final Activity activity;
        private final int type;

        Result(Activity activity, int type) {
            this.activity = activity;
            this.type = type;
        }

        @Override
        public void onDHSDKResult(int requestCode, int resultCode, String data) {
            // Only request 1 with result 0 counts as a login success; anything else, including
            // other request codes, re-shows the dialog.
            if (1 == requestCode && 0 == resultCode) {
                if (-2 != type) {
                    PlatformLoader.saveLastLoginType(activity, type);
                }
                // dismissAllowingStateLoss lets the answer close the dialog even when it arrives
                // after the activity has saved its state.
                dismissAllowingStateLoss();
            } else {
                if (-2 == type) {
                    DHSigninCfg.showQuickFail(activity, data);
                }
                // getDialog can be null once the fragment is gone, so the re-show is guarded.
                if (null != getDialog()) {
                    getDialog().show();
                }
            }
            passOn(requestCode, resultCode, data);
        }
    }
}
