package com.dallalix.kdvrmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

/**
 * Helper activity that shows the system capture-permission dialog and hands the result on.
 * m_shown_approve_diag is static and shared by all instances and set while the dialog is shown.
 * While it is set, new instances create no ScreenCapture and finish at once.
 */
public class ScreenCaptureActivity extends Activity {
    private static final String TAG = "kdvrmc:JSCaptureAct";

    private ScreenCapture m_scap = null;
    private static volatile boolean m_shown_approve_diag = false;

    /**
     * This runs before onCreate. A ScreenCapture built on this activity is inactive, so it only
     * binds and relays.
     */
    public ScreenCaptureActivity() {
        if (!m_shown_approve_diag) {
            m_scap = new ScreenCapture(this);
            m_scap.setOnNeedsApproveListener(() -> {
                needsApprove();
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (!m_shown_approve_diag) {
            m_scap.bindScreenCapture();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean report_result = false;
        do {
            // reset as you like.
            m_shown_approve_diag = false;
            // 100 matches the request code used in needsApprove.
            if (requestCode != 100 || resultCode != Activity.RESULT_OK) {
                Log.w(TAG, String.format("approve screen capture intent failed: requestCode:%d resultCode:%d",
                        requestCode, resultCode));
                break;
            }
            // to approve
            // if m_service == null (connection is not ready), assign the data with the VideoCapturer.
            // if m_service != null (connection is ready), assign the data with the Service.
            m_scap.setIntentResult(data);
            report_result = true;
        } while (false);

        // Native code learns the outcome in both cases, then the connection is released.
        m_scap.reportApproveResult(report_result);
        m_scap.unbindScreenCapture();
        finish();
    }

    public static boolean isShownApproveDialog() {
        return ScreenCaptureActivity.m_shown_approve_diag;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_scap != null) {
            m_scap.unbindScreenCapture();
        }
    }

    private void needsApprove() {
        if (m_shown_approve_diag) {
            return;
        }
        Intent intent = m_scap.getIntent();
        try {
            // If launching fails, the flag is cleared and the activity closes without reporting.
            startActivityForResult(intent, 100);
            m_shown_approve_diag = true;
        } catch (Exception e) {
            m_shown_approve_diag = false;
            Log.w(TAG, "start screen capture permission activity failed.");
            finish();
        }
    }
}
