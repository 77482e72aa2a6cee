/*
 * Works as a view-less fragment that starts the Facebook login as soon as it is created. It
 * registers a callback on the shared LoginManager, passes the SDK's activity result in through
 * onActivityResult, and reports success, cancel or error to the listener. On every outcome it
 * unregisters the callback and removes itself. The listener must be set before showDialog adds the
 * fragment, since the login starts in onCreate.
 */
package com.dh.share.channel.facebook.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;

import com.dh.logsdk.log.Log;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

/**
 * A fragment without a view that runs the Facebook login from itself (the SDK's login activity
 * answers to this fragment's onActivityResult), reports the outcome and then removes itself.
 */
public class FBLoginFragment extends Fragment {

    private CallbackManager mCallbackManager;
    private FBLoginListener mListener;

    public interface FBLoginListener {
        void onLoginSuccess(LoginResult result);

        void onLoginFail(String desc);
    }

    public static FBLoginFragment newInstance() {
        return new FBLoginFragment();
    }

    public void setFBLoginCallback(FBLoginListener listener) {
        mListener = listener;
    }

    public void showDialog(FragmentManager manager, String tag) {
        // Adding the fragment is what triggers onCreate and so starts the login;
        // commitAllowingStateLoss avoids an exception after the activity has saved its state.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before the login starts, because onActivityResult forwards to it.
        mCallbackManager = CallbackManager.Factory.create();
        // LoginManager is shared, so the callback is removed in close to keep later logins from
        // reaching this fragment.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                Log.d("facebook login success");
                if (mListener != null) {
                    mListener.onLoginSuccess(result);
                }
                close();
            }

            @Override
            public void onCancel() {
                Log.d("facebook login canceled");
                if (mListener != null) {
                    // A cancel also goes to onLoginFail, with a fixed description.
                    mListener.onLoginFail("user canceled");
                }
                close();
            }

            @Override
            public void onError(FacebookException error) {
                Log.d("facebook login error: " + error);
                if (mListener != null) {
                    mListener.onLoginFail(error != null ? error.toString() : "facebook login error");
                }
                close();
            }
        });
        // Passing this fragment makes the login result come back to this fragment's
        // onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The CallbackManager passes the result to the callback registered above, which leads to
        // close.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void close() {
        LoginManager.getInstance().unregisterCallback(mCallbackManager);
        // Is null once the fragment is detached, and then the removal is skipped.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
