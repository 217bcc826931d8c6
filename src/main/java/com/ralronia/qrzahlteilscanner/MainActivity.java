/*
 * Shows the camera preview with a text overlay and prints each detection into that overlay as
 * "source: data". onCreate builds a DetectorPreviewView and a TextView in code and stacks them in
 * a FrameLayout. It starts the preview at once when camera permission is already held; otherwise
 * it asks for the permission, and the launcher callback starts the preview once permission is
 * granted. The launcher has to be registered as a field, because AndroidX requires registration
 * before the activity is started. onDestroy stops the preview only while it is running.
 */
package com.ralronia.qrzahlteilscanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.ralronia.firebasemlscanner.camera.DetectorPreviewView;

/**
 * Shows the back camera's preview with the latest result that the detector reports over it.
 */
public class MainActivity extends ComponentActivity {
    /**
     * Package-private so that tests in this package can reach the view and the result text
     * directly.
     */
    DetectorPreviewView detector;
    TextView result;
    private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    detector.startPreview();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        detector = new DetectorPreviewView(this, this);
        result = new TextView(this);
        result.setTextColor(Color.WHITE);
        // A black background with alpha 0x99 is translucent, so the white text stays readable over
        // the preview behind it.
        result.setBackgroundColor(0x99000000);
        detector.setDetectedEventListener((source, data) -> result.setText(source + ": " + data));

        FrameLayout content = new FrameLayout(this);
        // The preview is added first, so the result text added after it is drawn above the
        // preview.
        content.addView(detector.getView());
        content.addView(result, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(content);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            detector.startPreview();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onDestroy() {
        if (detector.isRunning()) {
            detector.stopPreview();
        }
        super.onDestroy();
    }
}
