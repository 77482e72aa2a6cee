/*
 * Adapts the generic share plugin calls to the Facebook channel. Each share, like and invite
 * method logs its input, unpacks the keyed map into typed arguments where needed, and forwards the
 * call to the single DHShare2facebook instance. init must run first, because it hands the activity
 * and callback to that instance. onActivityResult must also be forwarded, so the Facebook dialogs
 * can report back.
 */
package com.dh.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.logsdk.log.Log;
import com.dh.plugin.base.share.DHBaseShare;
import com.dh.share.channel.facebook.DHShare2facebook;

import java.util.HashMap;
import java.util.IdentityHashMap;

public class DHShare extends DHBaseShare {

    /**
     * Created eagerly and returned by getInstance; it is public and non-final, so any caller can
     * read or reassign it.
     */
    public static DHShare mDHShare = new DHShare();
    private Activity mActivity;
    DHShare2facebook facebookShare = DHShare2facebook.getInstance();

    public static DHShare getInstance() {
        return mDHShare;
    }

    @Override
    public String sdkVersion() {
        // Reports the Facebook SDK version rather than this plugin's version, which pluginVersion
        // returns.
        return facebookShare.sdkVersion();
    }

    @Override
    public float pluginVersion() {
        return 0.6f;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        facebookShare.init(activity, dhsdkCallback);
    }


    @Override
    public void exit(Activity activity, IDHSDKCallback dhsdkCallback) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        facebookShare.onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void shareLinks(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
        // data.toString() throws NullPointerException on a null map, so callers must always pass a
        // map, even an empty one.
        Log.d(data.toString());
        // Missing keys come back as null and are passed on unchanged, so the channel receives
        // exactly what the map held.
        String contentURL = data.get("contentURL");
        String contentTitle = data.get("contentTitle");
        String imageURL = data.get("imageURL");
        String contentDescription = data.get("contentDescription");
        facebookShare.shareLinks(activity, contentURL, contentTitle, imageURL, contentDescription, callback);

    }

    @Override
    public void sharePhoto(Activity activity, HashMap<String, Object> data, IDHSDKCallback callback) {
        Log.d(data.toString());
        String imageURI = (String) data.get("imageURI");
        Bitmap bitmap = (Bitmap) data.get("bitmap");

        // A non-empty imageURI takes priority over a bitmap. With neither, the method returns
        // without calling the callback.
        if (!TextUtils.isEmpty(imageURI)) {
            Uri uri = Uri.parse(imageURI);
            facebookShare.sharePhoto(activity, uri, callback);
        } else if (bitmap != null) {
            facebookShare.sharePhoto(activity, bitmap, callback);
        }

    }

    @Override
    public void shareVideo(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
        Log.d(data.toString());
        String videoURI = data.get("videoURI");
        if (TextUtils.isEmpty(videoURI)) {
            // Uses the same result type 6 and failure status 1 that the channel's share dialog
            // callbacks use, so callers handle both failures alike.
            callback.onDHSDKResult(6, 1, "no videoURI");
            return;
        }
        Uri videoUri = Uri.parse(videoURI);
        facebookShare.shareVideo(activity, videoUri, callback);
    }

    @Override
    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> data, IDHSDKCallback callback) {
        Log.d(data.toString());
        // The IdentityHashMap is passed through unchanged so that repeated videoURI or imageURI
        // keys, held as distinct String objects, can each add one medium.
        facebookShare.shareMultiMedia(activity, data, callback);
    }

    @Override
    public void like(Object view, String objectId, int objectType, IDHSDKCallback callback) {
        Log.d("objectId:" + objectId + ", objectType:" + objectType);
        facebookShare.like(view, objectId, objectType, callback);
    }

    @Override
    public void gameInvite(Activity activity, HashMap<String, String> data, IDHSDKCallback callback) {
        Log.d(data.toString());
        facebookShare.gameInvite(activity, data, callback);
    }

}
