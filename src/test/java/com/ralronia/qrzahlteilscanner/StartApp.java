package com.ralronia.qrzahlteilscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.camera.core.CameraState;

import com.ralronia.firebasemlscanner.processing.CombinedImageAnalyzerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app on Robolectric, the Android host here, with one back camera and the camera permission
 * granted, and prints what it shows: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivityTest.addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CombinedImageAnalyzerTest.idleUntil(() -> MainActivityTest.cameraState() == CameraState.Type.OPEN);

        System.out.printf("MainActivity shows the back camera's preview (%dx%d px, camera %s) under the result \"%s\"%n",
                activity.detector.getView().getWidth(),
                activity.detector.getView().getHeight(), MainActivityTest.cameraState(), activity.result.getText());
    }
}
