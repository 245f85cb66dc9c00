package com.vellatro.soundrecorder;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test suite):
 * mvn -q test -Dtest=StartApp [-Daudio=/abs/a.aac,/abs/b.3gp] [-Dpng=/abs/screen.png]; cat target/main-screen.txt
 * Places the given files in MediaStore (Music/SoundRecorder/), starts the app from its launcher
 * intent, prints the main screen (also to the .txt beside the PNG, as surefire keeps test output in
 * target/surefire-reports) and saves it as a PNG (default target/main-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaStoreHost.install();
        String audio = System.getProperty("audio", "");
        // Each placed file is dated one second before the one listed ahead of it, so the first
        // path is the newest; e.g. three paths at 1000 get 1000, 999 and 998.
        long date = System.currentTimeMillis() / 1000;
        // An empty property splits into a single empty string, which the blank check skips, so
        // nothing is placed.
        for (String path : audio.split(",")) {
            if (!path.trim().isEmpty()) {
                MediaStoreHost.place(app, new File(path.trim()), "Music/SoundRecorder/", date--);
            }
        }
        MainScreen.grantAll(app);
        RecorderActivity activity = (RecorderActivity) MainScreen.launch(app).get();
        String shown = MainScreen.describe(activity);
        System.out.print(shown);
        // The text file sits beside the PNG with a trailing ".png" swapped for ".txt"; e.g.
        // /abs/screen.png gives /abs/screen.txt.
        java.nio.file.Files.writeString(new File(System.getProperty("png", "target/main-screen.png").replaceAll("\\.png$", "") + ".txt").toPath(), shown);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The native graphics mode set on the class is what makes this draw real pixels into the
        // bitmap.
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/main-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }
}
