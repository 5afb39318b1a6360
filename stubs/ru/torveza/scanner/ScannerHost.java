/*
 * The start command's host, standing in for the phone (see README): it starts MainActivity under
 * Robolectric with the rear camera stand-in, shows the camera each PNG picture of the folder that
 * -Dframes names, one frame each in name order, and prints what the screen shows after each. When
 * -Dout names a file and the file got verified, it presses «Сохранить проверенный файл», answers
 * the system's document picker with that file and prints the event line. Its name keeps it out of
 * the test run; mvn -Dtest=ScannerHost starts it.
 */
package ru.torveza.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScannerHost {
    @Test
    public void run() throws Exception {
        File[] pictures = new File(System.getProperty("frames", ".")).listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".png"));
        if (pictures == null) throw new IllegalArgumentException("No folder " + System.getProperty("frames"));
        Arrays.sort(pictures);
        RearCamera.install();
        ActivityController<MainActivity> controller = Screen.launch();
        Activity activity = controller.get();
        Screen screen = new Screen(activity);
        System.out.println(screen);
        for (File picture : pictures) {
            RearCamera.show(ImageIO.read(picture));
            Screen.await(() -> true);
            System.out.println("\n== " + picture.getName() + "\n" + screen);
        }
        String out = System.getProperty("out");
        if (out != null && screen.saveEnabled()) {
            screen.button("Сохранить проверенный файл").performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            String before = screen.event();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(out).getAbsoluteFile())));
            Screen.await(() -> !screen.event().equals(before));
            System.out.println("\n== " + out + "\nСобытие: " + screen.event());
        }
        controller.pause().stop().destroy();
    }
}
