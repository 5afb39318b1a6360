/*
 * Drives MainActivity under Robolectric through the Screen helper and RearCamera: open registers a
 * back camera and launches the activity, show hands the camera one picture of QR codes built by
 * Packets, and the assertions read the screen's texts and buttons. The tests follow a scan from
 * the first frame to a verified file, restore the session kept in session.djak after a restart,
 * reset it through a confirmation dialog, save through the document picker, react to a denied
 * camera permission, and drive torch, pause, zoom and focus. PACKETS are M and three blocks of a
 * 1000-byte file in 352-byte chunks.
 */
package ru.torveza.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final byte[] FILE = Packets.file(1000);
    private static final List<byte[]> PACKETS = Packets.of(FILE, "report.bin", 352);

    /**
     * Set by each test that launches the activity, so that close can tear it down afterwards.
     */
    private ActivityController<MainActivity> controller;
    private Screen screen;

    private void open() throws InterruptedException {
        RearCamera.install();
        reopen();
    }

    /**
     * Launches again without calling RearCamera.install; restoresTheSessionAndCutsADamagedTail
     * uses it to restart after destroy.
     */
    private void reopen() throws InterruptedException {
        controller = Screen.launch();
        screen = new Screen(controller.get());
    }

    private void show(byte[]... codes) throws InterruptedException {
        // The camera delivers one frame per picture, and RearCamera.show returns only after the
        // analyzer has closed it.
        RearCamera.show(Packets.picture(codes));
        Screen.await(() -> true);
    }

    private void scanAll() throws InterruptedException {
        // M with block 0, then blocks 1 and 2: two frames bring in the whole file.
        show(PACKETS.get(0), PACKETS.get(1));
        show(PACKETS.get(2), PACKETS.get(3));
    }

    private File session() {
        // The activity's session log, whose length the tests read to see it cut back or cleared.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "session.djak");
    }

    @After
    public void close() {
        // The controller is null in a test that failed before launching anything.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void startsWithTheSavedSession() throws Exception {
        open();
        // Even with nothing stored, the restore message appears and the status asks for M.
        assertEquals("Сессия восстановлена. Наведите камеру на QR", screen.event());
        assertEquals("Блоков: 0 · нужен M", screen.status());
    }

    @Test
    public void explainsARefusedCamera() throws Exception {
        // Built without RearCamera.install, so this test checks only the permission request and
        // the answer to it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        screen = new Screen(activity);
        Screen.await(() -> screen.event().startsWith("Сессия восстановлена"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is fed straight to the activity's callback rather than through a system
        // dialog.
        activity.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Разрешите камеру в настройках приложения и откройте его снова.", screen.event());
    }

    @Test
    public void scansVerifiesAndCountsEachPacket() throws Exception {
        open();
        // One frame holding two codes: both packets are accepted and listed on the overlay.
        show(PACKETS.get(0), PACKETS.get(1));
        assertEquals("Принят проверенный пакет", screen.event());
        assertTrue(screen.drawn().contains("Принят: M, D00001"));
        assertEquals("report.bin · 1/3", screen.status());
        // With M and D00001 held, D00002 is the lowest missing block.
        assertTrue(screen.details().contains("Не хватает 2: D00002, D00003"));
        assertEquals("Ищите фрагмент D00002", screen.target());
        assertEquals("1/3", screen.progress());

        // Repeating the frame gives two duplicates, one for each code in it.
        show(PACKETS.get(0), PACKETS.get(1));
        assertEquals("Дубль — уже прочитан", screen.event());
        // A readable QR code that is not a packet counts as refused.
        show("https://example.org/".getBytes());
        assertEquals("Неверная длина пакета", screen.event());
        // Three frames so far: two duplicates from the repeat and one refusal from the link.
        assertTrue(screen.details().endsWith("Кадров: 3 · дублей: 2 · отклонено: 1"));
        // Saving stays disabled until the whole file is verified.
        assertFalse(screen.saveEnabled());

        show(PACKETS.get(2), PACKETS.get(3));
        assertEquals("Файл проверен · SHA-256 совпадает", screen.status());
        assertEquals("Файл собран · можно сохранить", screen.target());
        assertEquals("3/3", screen.progress());
        assertTrue(screen.saveEnabled());
        // Once the file is verified, another frame with M still counts as a frame but not as a
        // duplicate.
        show(PACKETS.get(0));
        assertTrue(screen.details().contains("Кадров: 4 · дублей: 2 · отклонено: 1"));
    }

    @Test
    public void restoresTheSessionAndCutsADamagedTail() throws Exception {
        open();
        scanAll();
        // Tears the activity down so that reopen starts a new one over the same session file.
        controller.pause().stop().destroy();
        long whole = session().length();
        try (FileOutputStream out = new FileOutputStream(session(), true)) {
            // Three bytes appended after the last whole record form a broken tail.
            out.write(new byte[]{1, 0, 7});
        }
        reopen();
        // The restored session is still verified, and the file is cut back to its length before
        // the tail.
        assertEquals("Файл проверен · SHA-256 совпадает", screen.status());
        assertTrue(screen.saveEnabled());
        assertEquals(whole, session().length());
    }

    @Test
    public void startsANewSessionOnlyWhenConfirmed() throws Exception {
        open();
        show(PACKETS.get(0), PACKETS.get(1));
        show(PACKETS.get(0), PACKETS.get(1));
        String details = screen.details();
        screen.button("Новый").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.await(() -> true);
        assertEquals("report.bin · 1/3", screen.status());
        assertEquals(details, screen.details());

        screen.button("Новый").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.await(() -> screen.event().equals("Новый сеанс"));
        assertEquals("Блоков: 0 · нужен M", screen.status());
        assertTrue(screen.details().endsWith("дублей: 0 · отклонено: 0"));
        assertEquals(0, session().length());
    }

    @Test
    public void savesTheVerifiedFileWhereThePickerSays() throws Exception {
        open();
        scanAll();
        // Saving opens the system document picker and proposes the manifest's file name.
        screen.button("Сохранить проверенный файл").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("report.bin", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");

        // A cancelled picker creates no file.
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        Screen.await(() -> true);
        assertFalse(target.exists());

        // The target already holds 4000 bytes, more than the 1000-byte file, so the later equality
        // shows that the old content is replaced entirely rather than overwritten only at the
        // start.
        Files.write(target.toPath(), new byte[4000]);
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // Waits until the event line moves on from the last scan message.
        Screen.await(() -> !screen.event().equals("Принят проверенный пакет"));
        assertEquals("Файл сохранён и повторно проверен", screen.event());
        assertArrayEquals(FILE, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void drivesTorchPauseZoomAndFocus() throws Exception {
        open();
        CameraInfo camera = ProcessCameraProvider.getInstance(controller.get()).get().getAvailableCameraInfos().get(0);
        // While the torch is on its button reads «Свет: вкл», and turning it off brings back
        // «Фонарик», which the button lookup below finds again.
        screen.button("Фонарик").performClick();
        Screen.await(() -> camera.getTorchState().getValue() == TorchState.ON);
        screen.button("Свет: вкл").performClick();
        Screen.await(() -> camera.getTorchState().getValue() == TorchState.OFF);
        screen.button("Фонарик");

        // While paused, a frame with M is ignored and the status still asks for M.
        screen.button("Пауза").performClick();
        show(PACKETS.get(0));
        assertEquals("Блоков: 0 · нужен M", screen.status());
        screen.button("Продолжить").performClick();
        show(PACKETS.get(0));
        assertEquals("report.bin · 0/3", screen.status());

        SeekBar zoom = screen.zoom();
        // Tapping the middle of the track, inside the seek bar's padding, gives progress 50, which
        // the camera receives as linear zoom 0.5.
        float middle = zoom.getPaddingLeft() + (zoom.getWidth() - zoom.getPaddingLeft() - zoom.getPaddingRight()) / 2f;
        long now = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, middle, zoom.getHeight() / 2f, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, middle, zoom.getHeight() / 2f, 0));
        assertEquals(50, zoom.getProgress());
        Screen.await(() -> camera.getZoomState().getValue().getLinearZoom() == 0.5f);

        float x = screen.preview().getWidth() / 2f, y = screen.preview().getHeight() / 2f;
        // A tap on the preview is consumed, since both events return true, and it leaves the scan
        // state unchanged.
        assertTrue(screen.preview().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertTrue(screen.preview().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0)));
        Screen.await(() -> true);
        assertEquals("report.bin · 0/3", screen.status());
    }
}
