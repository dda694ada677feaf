/*
 * One recorder serves as every callback of both fragments. Each callback appends a string to list;
 * the enroll success also keeps the template and the acquire success keeps the IrisResult. await
 * polls the list while the main looper runs. Tests clear list between steps so an older event
 * can't satisfy the next await.
 */
package com.meldavik.fragment;

import com.meldavik.TestDevices;
import com.meldavik.iris.api.IrisResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records what the fragments report to their callbacks, as "name" or "name:value".
 */
class Events extends IrisFragment.CameraCallbackX implements IrisFragment.EnrollCallback,
        IrisFragment.AcquireImageCallback, IrisFragment.VerifyCallbackX, IrisBinocularFragment.CameraCallback,
        IrisBinocularFragment.EnrollCallback, IrisBinocularFragment.AcquireImageCallback,
        IrisBinocularFragment.VerifyCallback {

    /**
     * Copy-on-write, so callbacks can append from other threads while await iterates, without a
     * ConcurrentModificationException.
     */
    final List<String> list = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the test thread sees values set on a callback thread.
     */
    volatile byte[] template;
    volatile IrisResult result;

    /**
     * Waits until an event named name, or name with its value, arrives, and returns it.
     */
    String await(String name) throws InterruptedException {
        String[] found = {null};
        TestDevices.await(() -> {
            // The whole list is scanned each time and the last match wins; "error" matches
            // "error:-4" but not "errors".
            for (String event : list) {
                if (event.equals(name) || event.startsWith(name + ":")) found[0] = event;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    @Override
    public void onOpen() {
        list.add("open");
    }

    @Override
    public void onOpenError(int code) {
        list.add("openError:" + code);
    }

    @Override
    public void onClose() {
        list.add("close");
    }

    @Override
    public void onPreview() {
        list.add("preview");
    }

    @Override
    public void onPreviewFailed() {
        list.add("previewFailed");
    }

    @Override
    public void onPreviewError() {
        list.add("previewError");
    }

    @Override
    public void onProcess(int current, int total) {
        // The two onProcess forms record under different names, process and state, so tests can
        // tell progress counts apart from states.
        list.add("process:" + current);
    }

    @Override
    public void onSuccess(byte[] template) {
        this.template = template;
        list.add("enrolled");
    }

    @Override
    public void onError(int code, String msg) {
        list.add("error:" + code);
    }

    @Override
    public void onSuccess(IrisResult irisResult) {
        result = irisResult;
        list.add("acquired");
    }

    @Override
    public void onProcess(int state) {
        list.add("state:" + state);
    }

    @Override
    public void onSuccess(int index) {
        list.add("verified:" + index);
    }
}
