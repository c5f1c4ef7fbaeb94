package com.evrorex.indiatoday.readersdigest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host here, and prints what the dialog on screen says
 * (mvn -q test -Dtest=Start; left out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // With no answer set, the stub billing client makes this start end in the failure dialog.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        for (Fragment dialog : activity.getSupportFragmentManager().getFragments()) {
            print(dialog.getView());
        }
    }

    private static void print(View view) {
        // A hidden view skips its children too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit boxes are TextViews, so their text is printed as well.
        if (view instanceof TextView) System.out.println("[" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
