/*
 * Collects a file from a stream of QR codes seen by the rear camera and lets the user save it once
 * it is complete. Each camera frame reaches analyze on the single worker thread. There its
 * luminance plane is packed, decoded into packets, checked by the Collector and appended to the
 * SessionStore. Once the collector reports complete, verify keeps its assembled bytes in verified.
 * That stops scanning and enables saving. Results reach the views only through show and
 * highlightFrame, which post to the main thread; session loading, reset and the write-and-reread
 * save check run on the same worker.
 */
package ru.torveza.scanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCaseGroup;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.transform.CoordinateTransform;
import androidx.camera.view.transform.ImageProxyTransformFactory;
import androidx.camera.view.transform.OutputTransform;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends ComponentActivity {
    /**
     * Every write to collector, verified and the counters happens in tasks on this one thread, so
     * loading, reset, frame analysis and saving never run at the same time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final QrDecoder decoder = new QrDecoder();
    private SessionStore store;
    private Collector collector;
    /**
     * Stays false until the saved session loads or the session is reset, and analyze drops every
     * frame while it is false; a failed load therefore leaves scanning off until "Новый" is used.
     */
    private volatile boolean ready;
    /**
     * Toggled on the main thread but read by analyze on the worker, hence volatile.
     */
    private volatile boolean paused;
    private boolean light;
    private long frames;
    private long lastBuzz;
    private long lastUi;
    private int duplicates;
    private int rejected;
    /**
     * Null while collecting; once set, analyze ignores frames, show reports completion and the
     * save button is enabled.
     */
    private byte[] verified;
    private TextView status;
    private TextView details;
    private TextView event;
    private ProgressBar progress;
    private Button torch;
    private Button pause;
    private Button save;
    private PreviewView preview;
    private ScanOverlay overlay;
    private Camera camera;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        store = new SessionStore(new File(getFilesDir(), "session.djak")); buildUi();
        // The stored session is read off the main thread; calling verify right after load makes a
        // session that was already complete saveable without scanning anything.
        worker.execute(() -> {
            try { collector = store.load(); verify(); ready = true; show("Сессия восстановлена. Наведите камеру на QR"); }
            catch (Exception error) { show("Не удалось прочитать сессию: " + error.getMessage()); }
        });
        // Request code 10 is the one onRequestPermissionsResult checks before starting the camera.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera();
        else requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
    }

    private TextView text(LinearLayout layout, int size) {
        TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(Color.WHITE); layout.addView(view); return view;
    }
    private Button button(LinearLayout layout, String title, View.OnClickListener action) {
        Button item = new Button(this); item.setText(title); item.setTextSize(12);
        layout.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); item.setOnClickListener(action); return item;
    }

    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF15202B); root.setPadding(16, 12, 16, 8);
        // The fixed padding is re-applied with the system bar insets added, so the title and
        // buttons stay clear of the bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> { view.setPadding(16 + insets.getSystemWindowInsetLeft(), 12 + insets.getSystemWindowInsetTop(), 16 + insets.getSystemWindowInsetRight(), 8 + insets.getSystemWindowInsetBottom()); return insets; });
        text(root, 22).setText("Data Jak · сканер 0.2"); status = text(root, 18); status.setText("Подготовка…");
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); root.addView(progress);
        preview = new PreviewView(this); preview.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE); preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        FrameLayout stage = new FrameLayout(this); stage.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The overlay fills the same FrameLayout as the preview, so points mapped into the
        // preview's coordinates land in the right place on the overlay.
        overlay = new ScanOverlay(this); stage.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Always returns true, so the preview consumes every touch; only the lift of a finger
        // starts focus and metering at the touched point.
        preview.setOnTouchListener((view, motion) -> {
            if (motion.getAction() == MotionEvent.ACTION_UP && camera != null) {
                MeteringPoint point = preview.getMeteringPointFactory().createPoint(motion.getX(), motion.getY());
                camera.getCameraControl().startFocusAndMetering(new FocusMeteringAction.Builder(point).build());
                view.performClick();
            }
            return true;
        });
        text(root, 12).setText("Касание: фокус. QR целиком с белым полем. Порядок любой.");
        SeekBar zoom = new SeekBar(this); zoom.setMax(100); root.addView(zoom);
        zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags change zoom; the 0..100 bar maps linearly to 0..1, e.g. 50 gives
            // 0.5.
            public void onProgressChanged(SeekBar bar, int value, boolean actual) { if (camera != null && actual) camera.getCameraControl().setLinearZoom(value / 100f); }
            public void onStartTrackingTouch(SeekBar bar) {} public void onStopTrackingTouch(SeekBar bar) {}
        });
        ScrollView scroll = new ScrollView(this); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); scroll.addView(box);
        details = text(box, 13); event = text(box, 13);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (125 * getResources().getDisplayMetrics().density)));
        LinearLayout controls = new LinearLayout(this); root.addView(controls);
        torch = button(controls, "Фонарик", v -> {
            // The toggle does nothing before the camera is bound or when there is no flash, so
            // light only tracks a torch that was actually switched.
            if (camera == null || !camera.getCameraInfo().hasFlashUnit()) return;
            light = !light; camera.getCameraControl().enableTorch(light); torch.setText(light ? "Свет: вкл" : "Фонарик");
        });
        pause = button(controls, "Пауза", v -> {
            // Clearing the overlay right away removes stale marks, since paused frames are neither
            // analyzed nor drawn.
            paused = !paused; pause.setText(paused ? "Продолжить" : "Пауза"); overlay.update(java.util.Collections.emptyList(), 0);
        });
        button(controls, "Новый", v -> new AlertDialog.Builder(this).setTitle("Новый файл?").setMessage("Сбросить накопленные пакеты текущего файла?")
            .setNegativeButton("Отмена", null).setPositiveButton("Сбросить", (dialog, which) -> worker.execute(() -> {
                // The reset runs on the worker so it cannot land in the middle of an analyze call;
                // if clearing the store throws, the collector, counters and verified stay as they
                // were.
                try { store.clear(); collector = new Collector(); verified = null; rejected = 0; duplicates = 0; ready = true; runOnUiThread(() -> overlay.update(java.util.Collections.emptyList(), 0)); show("Новый сеанс"); }
                catch (java.io.IOException error) { show("Ошибка сброса: " + error.getMessage()); }
            })).show());
        save = new Button(this); save.setText("Сохранить проверенный файл"); save.setEnabled(false); root.addView(save);
        save.setOnClickListener(v -> {
            if (verified == null) return;
            // Request code 20 is matched in onActivityResult; the manifest name is offered as the
            // default file name.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, collector.manifest.name);
            startActivityForResult(intent, 20);
        });
        setContentView(root);
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // A denied permission, an empty result array or any other request code all leave only the
        // settings hint.
        if (code == 10 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else event.setText("Разрешите камеру в настройках приложения и откройте его снова.");
    }

    private void startCamera() {
        if (isDestroyed()) return;
        // The view port is null until the preview is laid out, so the call retries every 100 ms
        // until it exists; the use case group needs it so analysis and preview share the same
        // crop.
        if (preview.getViewPort() == null) { preview.postDelayed(this::startCamera, 100); return; }
        com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        future.addListener(() -> {
            try {
                ProcessCameraProvider provider = future.get(); Preview view = new Preview.Builder().build(); view.setSurfaceProvider(preview.getSurfaceProvider());
                // With KEEP_ONLY_LATEST, frames arriving while analyze is busy are dropped and
                // only the newest waits, so a slow decode never builds a backlog on the worker.
                ImageAnalysis analysis = new ImageAnalysis.Builder().setTargetResolution(new Size(1920, 1080)).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                analysis.setAnalyzer(worker, MainActivity.this::analyze);
                UseCaseGroup group = new UseCaseGroup.Builder().addUseCase(view).addUseCase(analysis).setViewPort(preview.getViewPort()).build();
                camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, group); torch.setEnabled(camera.getCameraInfo().hasFlashUnit());
            } catch (Exception error) { event.setText("Камера: " + error.getMessage()); }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analyze(ImageProxy image) {
        try {
            // An early return still reaches the finally below, so the frame is always closed and
            // the camera can deliver the next one.
            if (!ready || paused || verified != null) return;
            // The image transform and the capture time are taken before decoding, so the overlay
            // maps this frame's geometry and can tell how old the marks are.
            long capturedAt = SystemClock.elapsedRealtime(); OutputTransform source = new ImageProxyTransformFactory().getOutputTransform(image); frames++;
            ImageProxy.PlaneProxy plane = image.getPlanes()[0]; ByteBuffer buffer = plane.getBuffer(); int width = image.getWidth(), height = image.getHeight(); int base = buffer.position();
            // Copy the Y plane into a tightly packed luminance buffer, honouring row and pixel strides.
            byte[] luma = new byte[width * height];
            // For example, with rowStride 2048 and pixelStride 1, pixel x=3, y=2 is read at base +
            // 4099 and stored at 2 * width + 3.
            for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) luma[y * width + x] = buffer.get(base + y * plane.getRowStride() + x * plane.getPixelStride());
            List<QrDecoder.Detection> detections = decoder.detect(luma, width, height); List<ScanOverlay.Mark> marks = new ArrayList<>(); boolean changed = false; String state = "Поиск QR · " + width + "×" + height;
            for (QrDecoder.Detection detected : detections) {
                byte[] packet = detected.packet;
                try {
                    // add returns false for a packet already held and throws
                    // IllegalArgumentException for one it refuses; that message becomes the status
                    // and counts as rejected.
                    boolean accepted = collector.add(packet);
                    if (!accepted) { duplicates++; state = "Дубль — уже прочитан"; }
                    else {
                        // A packet is persisted only after the collector accepts it; if the append
                        // fails, the collector is reloaded so memory matches disk again. The
                        // IOException is then rethrown, and since it is not an
                        // IllegalArgumentException it ends processing of this frame at the outer
                        // catch.
                        try { store.append(packet); changed = true; state = "Принят проверенный пакет"; }
                        catch (java.io.IOException error) { collector = store.load(); throw error; }
                    }
                    // Byte 5 is the packet type: 0 marks the manifest, otherwise the block index sits at offset 22.
                    String label = packet[5] == 0 ? "M" : String.format(Locale.ROOT, "D%05d", ByteBuffer.wrap(packet, 22, 4).getInt() + 1);
                    // Completion is checked after every packet, and the loop stops once the file
                    // is complete, so later codes in the same frame are skipped.
                    marks.add(new ScanOverlay.Mark(detected.corners, label, accepted)); verify(); if (verified != null) break;
                } catch (IllegalArgumentException error) { rejected++; state = error.getMessage(); }
            }
            highlightFrame(source, marks, changed, capturedAt);
            // When nothing is detected, the status is refreshed at most every 700 ms; any
            // detection updates it at once.
            if (!detections.isEmpty() || SystemClock.elapsedRealtime() - lastUi > 700) { show(state); lastUi = SystemClock.elapsedRealtime(); }
        } catch (Exception error) { show("Ошибка: " + error.getMessage()); } finally { image.close(); }
    }

    private void highlightFrame(OutputTransform source, List<ScanOverlay.Mark> marks, boolean changed, long capturedAt) {
        // Runs on the main thread, mapping each mark's corners from image coordinates into preview
        // coordinates. Marks without exactly eight floats (four x,y pairs) are dropped. If the
        // preview has no transform yet, an empty list clears the overlay.
        runOnUiThread(() -> {
            if (isDestroyed() || paused) return;
            List<ScanOverlay.Mark> shown = new ArrayList<>(); OutputTransform target = preview.getOutputTransform();
            if (target != null) {
                CoordinateTransform transform = new CoordinateTransform(source, target);
                for (ScanOverlay.Mark mark : marks) {
                    if (mark.corners.length != 8) continue;
                    float[] mapped = mark.corners.clone(); transform.mapPoints(mapped);
                    shown.add(new ScanOverlay.Mark(mapped, mark.label, mark.fresh));
                }
            }
            overlay.update(shown, capturedAt);
            // The acceptance banner and vibration appear only when this frame stored a packet, and
            // they list just the freshly accepted labels.
            if (changed) {
                List<String> labels = new ArrayList<>();
                for (ScanOverlay.Mark mark : marks) if (mark.fresh) labels.add(mark.label);
                overlay.accepted("Принят: " + TextUtils.join(", ", labels)); buzz();
            }
        });
    }

    private void verify() {
        // Does nothing until the collector is complete, so verified changes from null only once
        // every packet has been gathered.
        if (!collector.complete()) return; verified = collector.finish();
    }
    private void buzz() {
        // Vibrations closer than 300 ms apart are skipped, so a burst of accepted frames gives one
        // buzz.
        long now = SystemClock.elapsedRealtime(); if (now - lastBuzz < 300) return; lastBuzz = now;
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Devices on API 26 and later use VibrationEffect; older ones use the plain duration call,
        // both lasting 45 ms.
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE));
        else vibrator.vibrate(45);
    }

    private void show(String state) {
        // The collector reference is read once, so all the lines describe the same session even if
        // a reset swaps it; the strings are built on the calling thread and only the view updates
        // are posted.
        Collector snapshot = collector; boolean done = verified != null;
        String first = snapshot == null ? "Сессия недоступна" : done ? "Файл проверен · SHA-256 совпадает" : snapshot.manifest == null ? "Блоков: " + snapshot.blocks.size() + " · нужен M" : snapshot.manifest.name + " · " + snapshot.blocks.size() + "/" + snapshot.manifest.count;
        String info = snapshot == null ? "" : (snapshot.id == null ? "" : "ID: " + Collector.hex(snapshot.id) + "\n") + snapshot.missing() + "\nКадров: " + frames + " · дублей: " + duplicates + " · отклонено: " + rejected + (done ? "\nSHA-256: " + Collector.hex(snapshot.manifest.digest) : "");
        // The bar's maximum is at least 1; once the file is complete it is shown full regardless
        // of the block count.
        int passed = snapshot == null ? 0 : snapshot.blocks.size(); int maximum = snapshot == null || snapshot.manifest == null ? 0 : snapshot.manifest.count;
        String target = snapshot == null ? "Сессия недоступна" : done ? "Файл собран · можно сохранить" : snapshot.nextTarget();
        runOnUiThread(() -> { if (isDestroyed()) return; status.setText(first); details.setText(info); event.setText(state); overlay.target(target); progress.setMax(Math.max(1, maximum)); progress.setProgress(done ? Math.max(1, maximum) : passed); save.setEnabled(done); });
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Nothing happens for other requests or a cancelled picker, nor when a reset has cleared
        // verified in the meantime.
        if (code != 20 || result != RESULT_OK || data == null || verified == null) return;
        // The bytes are cloned on the main thread, so the write uses its own array even if
        // verified is replaced afterwards.
        Uri destination = data.getData(); byte[] finalFile = verified.clone();
        worker.execute(() -> {
            try {
                // Mode "wt" truncates the chosen document, so overwriting a longer file leaves no
                // old bytes at the end.
                try (OutputStream output = getContentResolver().openOutputStream(destination, "wt")) { if (output == null) throw new java.io.IOException("Хранилище недоступно"); output.write(finalFile); }
                MessageDigest digest = MessageDigest.getInstance("SHA-256"); long total = 0; byte[] buffer = new byte[8192];
                // The saved document is read back in 8 KB chunks, counting bytes and hashing them
                // with SHA-256.
                try (InputStream input = getContentResolver().openInputStream(destination)) { if (input == null) throw new java.io.IOException("Не удалось проверить сохранение"); int read; while ((read = input.read(buffer)) != -1) { digest.update(buffer, 0, read); total += read; } }
                // The save counts as good only if the reread length equals the array length and
                // its digest equals Collector.sha of the same bytes; otherwise it is reported as a
                // save error.
                if (total != finalFile.length || !java.util.Arrays.equals(digest.digest(), Collector.sha(finalFile))) throw new java.io.IOException("Проверка записанного файла не пройдена");
                show("Файл сохранён и повторно проверен");
            } catch (Exception error) { show("Ошибка сохранения: " + error.getMessage()); }
        });
    }
    /**
     * shutdown lets already queued tasks finish but accepts no new ones.
     */
    @Override protected void onDestroy() { super.onDestroy(); worker.shutdown(); }
}
