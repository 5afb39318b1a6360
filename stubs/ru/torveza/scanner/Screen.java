/*
 * Part of the host (see ScannerHost): reads what MainActivity's screen shows through its own views,
 * in the order that the activity lays them out, and waits for the app's worker by running the main
 * looper until a condition holds.
 */
package ru.torveza.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.view.PreviewView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

public final class Screen {
    private final Activity activity;

    public Screen(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts MainActivity with the camera permission granted, as its launcher icon does, and waits
     * until the saved session is loaded and the camera is bound.
     */
    public static ActivityController<MainActivity> launch() throws InterruptedException {
        RearCamera.detach();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Screen screen = new Screen(controller.get());
        await(() -> !screen.status().equals("Подготовка…"));
        await(RearCamera::bound);
        return controller;
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(60).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new IllegalStateException("Timed out waiting for the app");
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> List<T> all(Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> queue = new ArrayList<>();
        queue.add(activity.findViewById(android.R.id.content));
        for (int i = 0; i < queue.size(); i++) {
            View view = queue.get(i);
            if (type.isInstance(view)) found.add(type.cast(view));
            if (view instanceof ViewGroup && !(view instanceof PreviewView)) {
                for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++) queue.add(((ViewGroup) view).getChildAt(k));
            }
        }
        return found;
    }

    /** The n-th label: title, status, hint, details, event. */
    private String label(int n) {
        List<TextView> labels = new ArrayList<>();
        for (TextView view : all(TextView.class)) if (!(view instanceof Button)) labels.add(view);
        return labels.get(n).getText().toString();
    }

    public String status() { return label(1); }
    public String details() { return label(3); }
    public String event() { return label(4); }
    public ScanOverlay overlay() { return all(ScanOverlay.class).get(0); }
    public PreviewView preview() { return all(PreviewView.class).get(0); }
    public SeekBar zoom() { return all(SeekBar.class).get(0); }

    /** The banner over the preview. */
    public String target() { return String.valueOf(overlay().getContentDescription()); }

    /** The texts that the overlay draws now: its banner, labels and receipt. */
    public List<String> drawn() {
        ScanOverlay overlay = overlay();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()), Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowCanvas shadow = Shadow.extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) texts.add(shadow.getDrawnTextEvent(i).text);
        return texts;
    }

    public String progress() {
        for (ProgressBar bar : all(ProgressBar.class)) if (!(bar instanceof SeekBar)) return bar.getProgress() + "/" + bar.getMax();
        throw new IllegalStateException("No progress bar");
    }

    public Button button(String text) {
        for (Button button : all(Button.class)) if (button.getText().toString().equals(text)) return button;
        throw new IllegalStateException("No button " + text);
    }

    public boolean saveEnabled() { return button("Сохранить проверенный файл").isEnabled(); }

    @Override public String toString() {
        return "Статус: " + status() + "\n" + details() + "\nСобытие: " + event() + "\nЦель: " + target()
                + "\nПрогресс: " + progress() + " · сохранение " + (saveEnabled() ? "доступно" : "недоступно");
    }
}
