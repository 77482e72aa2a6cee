/*
 * A Dialog whose only content is one pay button; clicking it closes the dialog and hands the
 * stored pay info and callback to the union loaded for pay type 1's channel.
 */
package com.dh.platform.channel.dh.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHResourceUtils;
import com.dh.platform.IDHPlatformUnion;
import com.dh.platform.entities.DHPlatformPayInfo;
import com.dh.platform.types.ChannelTypes;
import com.dh.platform.utils.PlatformLoader;

/**
 * The all-in-one pay dialog: its button pays through pay type 1's channel. openLevelReached (the
 * role reached the manifest's Mol_Open_Level) changes nothing, as no channel here is kept back by
 * level.
 */
public class DHOverseaPayDialog extends Dialog {
    private final Activity mActivity;
    private IDHSDKCallback mCallback;
    private DHPlatformPayInfo mPayInfo;

    public DHOverseaPayDialog(Activity activity, boolean openLevelReached) {
        super(activity);
        mActivity = activity;
    }

    /**
     * Both setters must run before the button is clicked, because the click reads these fields at
     * that moment.
     */
    public void setIDHSDKCallback(IDHSDKCallback callback) {
        mCallback = callback;
    }

    public void setPayInfo(DHPlatformPayInfo payInfo) {
        mPayInfo = payInfo;
    }

    @Override
    public void show() {
        // The button is rebuilt on every show, so setContentView replaces the previous one.
        Button pay = new Button(mActivity);
        pay.setText(DHResourceUtils.getString("dh_pay", mActivity));
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                IDHPlatformUnion union = PlatformLoader.getUnion(new ChannelTypes.PayType(1).getChannel());
                // With no union for that channel the click only closes the dialog, and the
                // callback is not called.
                if (null != union) {
                    union.pay(mActivity, mPayInfo, mCallback);
                }
            }
        });
        setContentView(pay);
        super.show();
    }
}
