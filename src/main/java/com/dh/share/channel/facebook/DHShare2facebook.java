/*
 * Drives Facebook SDK dialogs for sharing, liking and game invites, and turns their outcomes into
 * IDHSDKCallback results. Shares report result type 6, likes 19 and invites 21, with status 0 for
 * success and 1 for failure. init creates the CallbackManager that every dialog registers with,
 * and onActivityResult feeds results into it. Share methods store the activity and callback in
 * shared fields that the dialog callbacks read later. Like outcomes reach mLikeCallback through
 * parseLikeResult or through callbackLiked and callbackUnliked.
 */
package com.dh.share.channel.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.utils.DHJsonUtils;
import com.dh.logsdk.log.Log;
import com.dh.share.ShareChannelBase;
import com.dh.share.channel.facebook.ui.FBLoginFragment;
import com.dh.share.channel.facebook.ui.WebViewActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.LikeView;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class DHShare2facebook extends ShareChannelBase {

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static DHShare2facebook sInstance = new DHShare2facebook();
    private Activity mActivity;
    /**
     * Set by init and by every share call, and read only when a share dialog reports a result.
     */
    private IDHSDKCallback mCallback;
    /**
     * Created in init and null until then; gameInvite treats null as not initialized.
     * onActivityResult passes results to it, and it routes them to the dialog callbacks registered
     * on it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Set by like and cleared in onDestroy. It is the target of parseLikeResult, callbackLiked and
     * callbackUnliked.
     */
    public IDHSDKCallback mLikeCallback;

    private DHShare2facebook() {
    }

    public static DHShare2facebook getInstance() {
        return sInstance;
    }

    @Override
    public String sdkVersion() {
       return FacebookSdk.getSdkVersion();
    }

    /**
     * Shares a link.
     *
     * @param activity           activity
     * @param contentURL         contentURL
     * @param contentTitle       contentTitle
     * @param imageURL           imageURL
     * @param contentDescription contentDescription
     * @param callback           callback
     */
    public void shareLinks(Activity activity, String contentURL, String contentTitle, String imageURL,  String contentDescription, IDHSDKCallback callback) {
        // The activity is stored because showShareDialog builds its ShareDialog from mActivity.
        // The callback is stored because the dialog callbacks read mCallback after this method has
        // returned.
        mActivity = activity;
        mCallback = callback;

        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(contentURL))
                .setContentTitle(contentTitle)
                .setImageUrl(Uri.parse(imageURL))
                .setContentDescription(contentDescription)
                .build();
        showShareDialog(ShareLinkContent.class, content);
    }

    /**
     * Shares a photo given by its uri.
     *
     * @param activity activity
     * @param imageUri image uri
     * @param callback IDHSDKCallback
     */
    public void sharePhoto(Activity activity, Uri imageUri, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(imageUri).build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        showShareDialog(SharePhotoContent.class, content);
    }

    /**
     * Shares a photo given as a bitmap.
     *
     * @param activity Activity
     * @param image    bitmap
     * @param callback IDHSDKCallback
     */
    public void sharePhoto(Activity activity, Bitmap image, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        showShareDialog(SharePhotoContent.class, content);
    }

    /**
     * Shares a local video given by its uri.
     *
     * @param activity Activity
     * @param videoUri video uri
     * @param callback IDHSDKCallback
     */
    public void shareVideo(Activity activity, Uri videoUri, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        // setLocalUrl marks the video as a file on the device rather than a web address.
        ShareVideo video = new ShareVideo.Builder().setLocalUrl(videoUri).build();
        ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).build();
        showShareDialog(ShareVideoContent.class, content);
    }

    @Override
    public void shareMultiMedia(Activity activity, IdentityHashMap<String, String> map, IDHSDKCallback callback) {
        mActivity = activity;
        mCallback = callback;
        ShareMediaContent.Builder builder = new ShareMediaContent.Builder();
        // Each entry adds one medium, in the map's iteration order, which IdentityHashMap does not
        // fix. Keys are matched with equals, so two imageURI keys and one videoURI key held as
        // separate objects give a three-item media share.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d(key);
            // The value is parsed before the key is checked, so entries with unknown keys are
            // parsed too and then only logged.
            Uri uri = Uri.parse(value);
            if (key.equals("videoURI")) {
                ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(uri).build();
                builder.addMedium(shareVideo);
            } else if (key.equals("imageURI")) {
                SharePhoto sharePhoto = new SharePhoto.Builder().setImageUrl(uri).build();
                builder.addMedium(sharePhoto);
            } else {
                Log.d(key + " is undefined ");
            }
        }
        ShareMediaContent content = builder.build();
        showShareDialog(ShareMediaContent.class, content);
    }

    /**
     * Shows the Facebook share dialog if it can handle the content type.
     *
     * @param contentType contentType
     * @param content     content
     */
    private void showShareDialog(Class<? extends ShareContent> contentType, ShareContent content) {
        // canShow checks whether the dialog supports this content class. If it does not, the
        // failure is reported at once through mCallback and no dialog is created.
        if (ShareDialog.canShow(contentType)) {
            ShareDialog shareDialog = new ShareDialog(mActivity);
            // A new callback is registered for each dialog. It reads the mCallback field when the
            // result arrives, not when it was registered, so the callback of the most recent share
            // or init call is the one notified.
            shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d("onSuccess, postId:" + result.getPostId());
                    // Status 0 marks success, and the message carries the post id.
                    mCallback.onDHSDKResult(6, 0, "share success, postId:" + result.getPostId());
                }

                @Override
                public void onCancel() {
                    Log.d("onCancel");
                    mCallback.onDHSDKResult(6, 1, "user canceled");
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("onError:" + error);
                    // Cancel and error both report status 1, so callers can only tell them apart
                    // by the message text.
                    mCallback.onDHSDKResult(6, 1, error != null ? error.toString() : "facebook share error");
                }
            });
            shareDialog.show(content);
        } else {
            mCallback.onDHSDKResult(6, 1, "Facebook app not install or not open");
            Log.d(contentType.getName() + ": Facebook app not install or not open");
        }
    }


    /**
     * Binds a LikeView to the object, or opens the object's url in a web view when given an Activity.
     *
     * @param view       a LikeView or an Activity
     * @param objectId   the object id, or the url to open
     * @param objectType object type, see LikeView.ObjectType
     * @param callback   like callback
     */
    @Override
    public void like(Object view, String objectId, int objectType, IDHSDKCallback callback) {
        // A LikeView gets the object bound to it and reports its errors directly. Like results
        // later read by parseLikeResult go to the mLikeCallback set here.
        if (view instanceof LikeView) {
            mLikeCallback = callback;
            LikeView likeView = (LikeView) view;
            likeView.setObjectIdAndType(objectId, LikeView.ObjectType.fromInt(objectType));
            likeView.setOnErrorListener(new LikeView.OnErrorListener() {

                @Override
                public void onError(FacebookException error) {
                    Log.d("like error: " + error);
                    if (callback != null) {
                        // The error listener uses the callback captured in this call, not
                        // mLikeCallback, so a later like call does not redirect this view's
                        // errors.
                        callback.onDHSDKResult(19, 1, error != null ? error.toString() : "facebook like error");
                    }
                }
            });
        } else if (view instanceof Activity) {
            // Given an Activity, objectId is used as the url opened in WebViewActivity. The
            // callback is kept so that callbackLiked or callbackUnliked can report to it.
            mLikeCallback = callback;
            Activity activity = (Activity) view;
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("dh_web_url", objectId);
            activity.startActivity(intent);
        } else {
            // Any other argument, including null, fails immediately because instanceof is false
            // for null.
            throw new IllegalArgumentException("view type is missing");
        }

    }

    @Override
    public void gameInvite(final Activity activity, final HashMap<String, String> data, final IDHSDKCallback callback) {
        // Only init sets mCallbackManager, so null means init has not run; the method reports a
        // type 21 failure and stops.
        if (mCallbackManager == null) {
            if (callback != null) {
                callback.onDHSDKResult(21, 1, "facebook not init");
            }
            return;
        }
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Without a valid token, the user first logs in through FBLoginFragment. The invite
        // request runs only after login succeeds, and a failed login reports type 21 with status
        // 1.
        if (accessToken == null || accessToken.isExpired()) {
            FBLoginFragment inviteFrag = FBLoginFragment.newInstance();
            inviteFrag.setFBLoginCallback(new FBLoginFragment.FBLoginListener() {
                @Override
                public void onLoginSuccess(LoginResult result) {
                    requestGameInvite(activity, data, callback);
                }

                @Override
                public void onLoginFail(String desc) {
                    if (callback != null) {
                        callback.onDHSDKResult(21, 1, "facebook not login");
                    }
                }
            });
            // Shown through the activity's platform fragment manager under a fixed tag.
            inviteFrag.showDialog(activity.getFragmentManager(), "FacebookInviteFragment");
        } else {
            requestGameInvite(activity, data, callback);
        }

    }

    public void requestGameInvite(Activity activity, HashMap<String, String> data, final IDHSDKCallback callback) {
        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);
        // Registered on mCallbackManager, so results reach it only when onActivityResult is
        // forwarded to this channel.
        gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onCancel() {
                Log.d("Canceled");
                if (callback != null) {
                    callback.onDHSDKResult(21, 1, "Canceled");
                }
            }

            @Override
            public void onError(FacebookException facebookException) {
                Log.d(facebookException != null ? String.format("Error: %s", facebookException.toString()) : "facebook invite error");
                if (callback != null) {
                    callback.onDHSDKResult(21, 1, facebookException.toString());
                }
            }

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Log.d("Success");
                Log.d("Request id: " + result.getRequestId());
                Log.d("Recipients:");

                // Recipient ids are copied into a list and sent with status 0 as a JSON array
                // string; for example, two recipients give a two-element array.
                ArrayList<String> list = new ArrayList<String>(result.getRequestRecipients().size());
                for (String requestRecipient : result.getRequestRecipients()) {
                    list.add(requestRecipient);
                }
                String json = DHJsonUtils.toJson(list);
                Log.d(json);
                if (callback != null) {
                    callback.onDHSDKResult(21, 0, json);
                }
            }
        });

        // The title and msg keys supply the request text; a missing key leaves that field null.
        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle(data.get("title"))
                .setMessage(data.get("msg"))
                .build();

        GameRequestDialog.show(activity, content);
    }

    /**
     * Lets other code report a like outcome to the callback stored by like, with status 0 here and
     * 1 in callbackUnliked. Both do nothing before like has been called and after onDestroy.
     */
    public void callbackLiked() {
        if (mLikeCallback != null) {
            mLikeCallback.onDHSDKResult(19, 0, "open liked page");
        }
    }

    public void callbackUnliked() {
        if (mLikeCallback != null) {
            mLikeCallback.onDHSDKResult(19, 1, "not liked");
        }
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Each activity result is first checked for a like result and then handed to the
        // CallbackManager for the registered dialog callbacks. Before init, only the like check
        // runs.
        parseLikeResult(data);
        if (mCallbackManager != null) {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Reads the like dialog result from the Facebook platform result and reports it to the like callback.
    private boolean parseLikeResult(Intent viewLikeResult) {
        boolean parsed = false;
        if (viewLikeResult == null) {
            return parsed;
        }
        Bundle viewLikeResultBundle = viewLikeResult.getExtras();
        if (viewLikeResultBundle == null) {
            return parsed;
        }
        // Like data sits in the platform protocol's result-args bundle. Without that bundle, or
        // when didComplete is not 1, nothing is reported and false is returned.
        Bundle resultArgs = viewLikeResultBundle.getBundle("com.facebook.platform.protocol.RESULT_ARGS");
        if (resultArgs != null) {
            int complete = resultArgs.getInt("didComplete");
            if (complete == 1) {
                boolean isLike = resultArgs.getBoolean("object_is_liked");
                int likeCount = resultArgs.getInt("like_count");
                String likeCountString = resultArgs.getString("like_count_string");
                String socialSentence = resultArgs.getString("social_sentence");
                String completionGesture = resultArgs.getString("completionGesture");
                // All fields from the result args are copied into one JSON object, and that whole
                // object becomes the message sent to the like callback.
                JsonObject json = new JsonObject();
                json.addProperty("isLike", isLike);
                json.addProperty("complete", complete);
                json.addProperty("likeCountString", likeCountString);
                json.addProperty("likeCount", likeCount);
                json.addProperty("socialSentence", socialSentence);
                json.addProperty("completionGesture", completionGesture);
                Log.d(json.toString());

                if (mLikeCallback != null) {
                    // Status follows object_is_liked rather than completion. For example,
                    // didComplete 1 with object_is_liked false reports status 1 together with the
                    // JSON.
                    mLikeCallback.onDHSDKResult(19, isLike ? 0 : 1, json.toString());
                }
                parsed = true;
            }
        }
        return parsed;
    }

    @Override
    public void init(Activity activity, IDHSDKCallback dhsdkCallback) {
        mActivity = activity;
        mCallback = dhsdkCallback;
        // sdkInitialize is given the application context. The CallbackManager is created after it,
        // and success is then reported at once with result type 0.
        FacebookSdk.sdkInitialize(mActivity.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();
        dhsdkCallback.onDHSDKResult(0, 0, "operation ok");
    }

    @Override
    public void onDestroy(Activity activity) {
        // mCallbackManager is not cleared, so gameInvite still passes its init check after
        // onDestroy.
        mActivity = null;
        mCallback = null;
        mLikeCallback = null;
    }
}
