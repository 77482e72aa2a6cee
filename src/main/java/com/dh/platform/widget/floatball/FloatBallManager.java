/*
 * Keeps one ImageView ball across activities in a lazily created singleton. setClickListener
 * records an activity and a listener, and show attaches the listener only to a ball built for that
 * same activity. show builds a new ball after hide removes any old one, and hide always drops the
 * reference.
 */
package com.dh.platform.widget.floatball;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dh.framework.utils.DHResourceUtils;

/**
 * A small ball over the activity's content, at its top left; a click runs the listener set for
 * that activity.
 */
public class FloatBallManager {
    private static FloatBallManager instance;
    private Activity mActivity;
    private View.OnClickListener mListener;
    private ImageView mBall;

    private FloatBallManager() {
    }

    /**
     * The context argument is not used.
     */
    public static synchronized FloatBallManager getInstance(Context context) {
        if (null == instance) {
            instance = new FloatBallManager();
        }
        return instance;
    }

    public void setClickListener(Activity activity, View.OnClickListener listener) {
        mActivity = activity;
        mListener = listener;
        if (null != mBall) {
            mBall.setOnClickListener(listener);
        }
    }

    /** Adds the ball to activity's content view, or keeps it there when it is already shown. */
    public void show(Activity activity) {
        if (null == activity) {
            return;
        }
        // Returns early only when the ball was built for this activity and is still in a view
        // tree.
        if (null != mBall && mBall.getContext() == activity && null != mBall.getParent()) {
            return;
        }
        hide();
        mBall = new ImageView(activity);
        mBall.setTag("dh_float_ball");
        mBall.setImageResource(DHResourceUtils.getDrawable("dh_float_ball", activity));
        // A ball shown on another activity gets no click listener.
        if (activity == mActivity) {
            mBall.setOnClickListener(mListener);
        }
        // Example: 48 dp at density 2.0 is 96 pixels.
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view is a FrameLayout, which is why FrameLayout parameters with gravity
        // place the ball at the top left.
        content.addView(mBall, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.START));
    }

    public void hide() {
        if (null != mBall && null != mBall.getParent()) {
            ((ViewGroup) mBall.getParent()).removeView(mBall);
        }
        // Is cleared even when the ball had no parent, so the next show always builds a new one.
        mBall = null;
    }
}
