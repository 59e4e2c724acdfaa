/*
 * Helpers used by ScreenTest, plus a runnable test that prints the listed titles and saves a
 * screenshot. launch builds the activity, lets Host deliver, and lays out the window at display
 * size. rows then walks the list's laid-out children depth first and collects the non-empty texts
 * of each one. start uses both helpers and draws the laid-out window to a PNG file.
 */
package com.garvevik.carcrash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app's screen in Robolectric, prints the titles it lists and writes target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Measures and lays out the whole window exactly at the display size, so the list creates its
     * rows and the window has a size to draw at.
     */
    static Audio80537 launch() {
        Host.install();
        Audio80537 activity = Robolectric.buildActivity(Audio80537.class).setup().get();
        // Runs after setup so the started activity is in place for what Host delivers.
        Host.deliver();
        View root = activity.getWindow().getDecorView();
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        return activity;
    }

    /** The texts of each row the list shows, row by row. */
    static List<List<String>> rows(Audio80537 activity) {
        // getChildCount counts only the rows the list has laid out, so rows past the screen's
        // height are not included.
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            rows.add(texts);
        }
        return rows;
    }

    /**
     * Depth first and in child order, so each row's texts keep their on-screen nesting order.
     * TextViews with empty text are skipped.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }

    @Test
    public void start() throws Exception {
        Audio80537 activity = launch();
        System.out.println("Listed sounds:");
        for (List<String> row : rows(activity))
            System.out.println("  " + String.join(" - ", row));
        View root = activity.getWindow().getDecorView();
        // Needs the size launch gave the window. A zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory. PNG is lossless, so the
        // quality of 100 does not change the output.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }
}
