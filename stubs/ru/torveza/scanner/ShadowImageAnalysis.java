/*
 * Part of the rear camera stand-in (see RearCamera): a Robolectric shadow of CameraX's
 * ImageAnalysis. setAnalyzer records the analyzer and executor that the app gives and calls through,
 * so that RearCamera can hand frames to them as CameraX would.
 */
package ru.torveza.scanner;

import static org.robolectric.util.reflector.Reflector.reflector;

import androidx.camera.core.ImageAnalysis;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = ImageAnalysis.class, isInAndroidSdk = false)
public class ShadowImageAnalysis {
    static volatile Executor executor;
    static volatile ImageAnalysis.Analyzer analyzer;

    @RealObject
    private ImageAnalysis realObject;

    @Implementation
    protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        ShadowImageAnalysis.executor = executor;
        ShadowImageAnalysis.analyzer = analyzer;
        reflector(ImageAnalysisReflector.class, realObject).setAnalyzer(executor, analyzer);
    }

    static void reset() {
        executor = null;
        analyzer = null;
    }

    @ForType(ImageAnalysis.class)
    interface ImageAnalysisReflector {
        @Direct
        void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer);
    }
}
