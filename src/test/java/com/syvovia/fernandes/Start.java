/*
 * Builds the activity class named by the screen property with all lifecycle steps up to visible,
 * waits on Device.settle, then reads views by id and walks each attached recycler row for its
 * texts. Last, it draws the whole decor view into an ARGB_8888 bitmap and writes that bitmap out
 * as a PNG.
 */
package com.syvovia.fernandes;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts one screen as Android would and shows what it displays: the toolbar title, the status
 * line, the visible rows, and a PNG of the window under target/. Not part of the test run:
 * mvn -q test -Dtest=Start -Dscreen=Audio552788
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio552786");
        // An unknown screen name fails here with ClassNotFoundException, and a class that is not
        // an Activity fails with ClassCastException.
        Class<? extends Activity> type =
                Class.forName("com.syvovia.fernandes." + screen).asSubclass(Activity.class);
        Device device = new Device();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        device.settle();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title:  " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        TextView status = activity.findViewById(R.id.track_title);
        System.out.println("Status: " + (status != null ? status.getText() : ""));
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows currently attached to the RecyclerView are printed, not every adapter
        // item. A screen without R.id.recycler stops here with a NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + String.join(" | ", texts(list.getChildAt(i), new ArrayList<String>())));
        }

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException when the width or height is zero, so
        // the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File png = new File("target/" + screen + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that appends each non-empty TextView text in child order. For example, a
     * row with the title "Tone" and an empty description gives ["Tone"].
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
