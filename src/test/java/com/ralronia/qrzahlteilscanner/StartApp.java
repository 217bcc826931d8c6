/*
 * Runs as a JUnit test only to launch MainActivity with one back camera and the camera permission
 * granted. It waits for the camera to open, then prints the preview view's size, the camera state
 * and the current result text. It calls addBackCamera itself because it has no setup of its own.
 */
package com.ralronia.qrzahlteilscanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, the Android host here, with one back camera and the camera permission
 * granted, and prints what it shows: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivityTest.addBackCamera();
        MainActivity activity = MainActivityTest.startWithCameraOpen();

        System.out.printf("MainActivity shows the back camera's preview (%dx%d px, camera %s) under the result \"%s\"%n",
                activity.detector.getView().getWidth(),
                activity.detector.getView().getHeight(), MainActivityTest.cameraState(), activity.result.getText());
    }
}
