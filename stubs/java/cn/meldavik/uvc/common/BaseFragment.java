/*
 * Stand-in for the maker's UVC camera library (cn.meldavik.uvc), which no registry serves:
 * the fragment base class, with a UI-thread and a worker-thread queue.
 */
package cn.meldavik.uvc.common;

import android.app.Fragment;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BaseFragment extends Fragment {

    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService mWorker = Executors.newSingleThreadScheduledExecutor();

    /**
     * Runs the task on the main looper after delayMillis.
     */
    public final void runOnUiThread(Runnable task, long delayMillis) {
        mUIHandler.postDelayed(task, delayMillis);
    }

    /**
     * Runs the task on this fragment's worker thread after delayMillis.
     */
    public final void queueEvent(Runnable task, long delayMillis) {
        mWorker.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onDestroy() {
        mWorker.shutdown();
        super.onDestroy();
    }
}
