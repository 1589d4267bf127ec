package com.mivorio.dev230101.app279704;

import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would, prints the titles its list shows and saves a picture of
 * the screen as target/screen.png. The README's start command runs it; as a test, the list must
 * show the titles of the track arrays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(host.app, Audio30770.class.getName());
        Audio30770 screen = Robolectric.buildActivity(Audio30770.class, launch).setup().get();
        host.run();

        RecyclerView list = screen.findViewById(R.id.recycler);
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        System.out.println(screen.getTitle());
        String[] shown = new String[list.getChildCount()];
        for (int index = 0; index < shown.length; index++) {
            shown[index] = ((TextView) list.getChildAt(index)).getText().toString();
            System.out.println("  " + shown[index]);
        }
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertArrayEquals(screen.getResources().getStringArray(R.array.Audio30770_track_titles), shown);
    }
}
