/*
 * A DialogFragment listing one button for each pay type string passed in its arguments. A click
 * parses the type as an integer, maps it to a channel with ChannelTypes.PayType, loads that
 * channel's union through PlatformLoader, and pays with the info and callback set beforehand. Pay
 * info and callback live only in fields, so setPayInfo and setCallback must be called before
 * showing.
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
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.types.ChannelTypes;
import com.dh.platform.utils.PlatformLoader;

/**
 * One button a pay type; a pick closes the list and pays through that type's channel, whose
 * result goes to the callback.
 */
public class DHPayListFragment extends DialogFragment {
    private DHPlatformPayInfo mPayInfo;
    private IDHSDKCallback mCallback;

    public static DHPayListFragment newInstance(String[] paytype) {
        DHPayListFragment fragment = new DHPayListFragment();
        Bundle args = new Bundle();
        args.putStringArray("paytype", paytype);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPayInfo(DHPlatformPayInfo payInfo) {
        mPayInfo = payInfo;
    }

    public void setCallback(IDHSDKCallback callback) {
        mCallback = callback;
    }

    public void showDialog(Activity activity) {
        // isAdded stops the same fragment from being added twice when showDialog is called again.
        if (!isAdded()) {
            show(activity.getFragmentManager(), "dh_pay_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        LinearLayout view = (LinearLayout) inflater.inflate(
                DHResourceUtils.getLayout("dh_pay_list_dialog", activity), container, false);
        for (final String type : getArguments().getStringArray("paytype")) {
            Button button = new Button(activity);
            button.setTag(type);
            // dh_pay_with is a format string whose argument is the raw type text, such as "2".
            button.setText(activity.getString(DHResourceUtils.getId("dh_pay_with", "string", activity), type));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed with state loss allowed, so the click still works after the
                    // activity has saved its state.
                    dismissAllowingStateLoss();
                    String channel = new ChannelTypes.PayType(Integer.valueOf(type)).getChannel();
                    IDHPlatformUnion union = PlatformLoader.getUnion(channel);
                    if (null == union) {
                        // Request code 2 with result 1 reports the pay call as failed; mCallback
                        // must be set by this point.
                        mCallback.onDHSDKResult(2, 1, "fail to init platform");
                    } else {
                        union.pay(activity, mPayInfo, mCallback);
                    }
                }
            });
            view.addView(button);
        }
        return view;
    }
}
