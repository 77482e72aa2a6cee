/*
 * A single test that only prints: it starts GameServer, launches AppActivity, opens the login, and
 * runs the main looper for 3 s of wall-clock time. It then prints the view tree of each visible
 * dialog and the calls the Lua bridge recorded, and asserts nothing.
 */
package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dh.stub.GameServer;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README "## Start"): launches the game against the stand-in server, opens the login
 * as the game's Lua does first, and prints what the screen shows and what Lua received.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GameServer.start();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        SDKHelper.getInstance().openLogin();
        long end = System.currentTimeMillis() + 3000;
        // Each turn moves the looper clock 100 ms ahead and sleeps 20 ms of real time so that
        // background answers can arrive. That is at most about 150 turns, so the looper clock can
        // run well past the 1 s delay.
        while (System.currentTimeMillis() < end) {   // the login is posted after 1 s
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("==== screen");
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            // Only dialogs that are visible are printed.
            if (f instanceof DialogFragment && f.isVisible()) {
                System.out.println("dialog " + f.getClass().getSimpleName());
                print(((DialogFragment) f).getDialog().getWindow().getDecorView());
            }
        }
        System.out.println("==== Lua bridge received " + Cocos2dxLuaJavaBridge.calls);
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with its
     * children. A TextView prints its text, or its hint when the text is empty, or nothing when
     * both are missing. An ImageView prints only its kind. Other groups recurse, and any other
     * view prints nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String kind = v.getClass().getSimpleName();
        // CompoundButton is a TextView, so the check mark is added to the kind before its text is
        // printed.
        if (v instanceof CompoundButton) {
            kind += ((CompoundButton) v).isChecked() ? " [x]" : " [ ]";
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                System.out.println("    " + kind + " \"" + t.getText() + "\"");
            } else if (t.getHint() != null) {
                System.out.println("    " + kind + " hint \"" + t.getHint() + "\"");
            }
        } else if (v instanceof ImageView) {
            System.out.println("    " + kind);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
