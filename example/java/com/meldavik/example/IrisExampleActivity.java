/*
 * Hosts an IrisFragment that is created with the activity and registers a camera callback on it in
 * onCreate before adding it. A volatile flag tracks whether the camera is previewing: onPreview
 * sets it and onClose clears it, so a test thread can poll it.
 */
package com.meldavik.example;

import android.app.Activity;
import android.os.Bundle;

import com.meldavik.fragment.IrisFragment;

/**
 * An app's screen that hosts the iris camera fragment and prints what it reports.
 */
public class IrisExampleActivity extends Activity {

    private final IrisFragment mIrisFragment = new IrisFragment();
    private volatile boolean isPreviewing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the fragment is added, so the callback is in place when the fragment
        // starts its camera.
        mIrisFragment.addCallback(new IrisFragment.CameraCallbackX() {
            @Override
            public void onOpen() {
                // The model and preview size are read only once the camera reports open.
                System.out.println("Camera open: model " + mIrisFragment.getDeviceModel() + ", preview "
                        + mIrisFragment.getPreviewWidth() + "x" + mIrisFragment.getPreviewHeight());
            }

            @Override
            public void onPreview() {
                isPreviewing = true;
            }

            @Override
            public void onPreviewFailed() {
            }

            @Override
            public void onOpenError(int code) {
                System.out.println("Camera open error: " + code);
            }

            @Override
            public void onClose() {
                isPreviewing = false;
            }
        });
        // commitNow attaches the fragment synchronously, so getIrisFragment returns an attached
        // fragment once onCreate ends.
        getFragmentManager().beginTransaction().add(android.R.id.content, mIrisFragment).commitNow();
    }

    public IrisFragment getIrisFragment() {
        return mIrisFragment;
    }

    public boolean isPreviewing() {
        return isPreviewing;
    }
}
