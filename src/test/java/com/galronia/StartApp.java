/*
 * Signs in on the launcher and saves it as a PNG, then opens the dashboard, waits until each of
 * its five grids has an adapter, and saves that too. The screens are rendered with Robolectric's
 * native graphics mode, so they draw real pixels.
 */
package com.galronia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galronia.Dashboard.DashboardActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The README's start command (mvn test -Dtest=StartApp): signs in and draws the two screens into target/. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws IOException {
        draw(launcher(PASSWORD), "target/signin.png");
        DashboardActivity dash = dashboard();
        for (int grid : new int[] {R.id.onlinefriendsGridView, R.id.postsGridView, R.id.videosGridView, R.id.newsGridView, R.id.trophiesGridView}) {
            // Grids that are drawn before an adapter has been set would show up empty in the
            // picture, so the loop waits on each grid in turn.
            waitFor(() -> ((RecyclerView) dash.findViewById(grid)).getAdapter() != null);
        }
        draw(dash, "target/dashboard.png");
    }

    static void draw(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; if either side were zero,
        // Bitmap.createBitmap would throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + new File(path).getAbsolutePath());
    }
}
