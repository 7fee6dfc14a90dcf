// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Base screen: a container as content view, filled by initView, then initListeners and initValues
 * run in that order. Keeps the activity in ActivityUtils' alive list from create to destroy.
 */
public abstract class MyBaseActivity extends FragmentActivity {
    /**
     * The progress bar closes itself after this many ms and onProgressTimeoutFired is called.
     */
    public static final long PROGRESS_TIMEOUT = 30000;

    protected Context context;
    private FrameLayout mContainer;
    private ProgressDialog mProgressDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            dismissProgress();
            onProgressTimeoutFired();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        ActivityUtils.getInstance().addActivity(this);
        mContainer = new FrameLayout(this);
        setContentView(mContainer);
        initView();
        initListeners();
        initValues();
    }

    @Override
    protected void onDestroy() {
        cancelProgressBar();
        ActivityUtils.getInstance().removeActivity(this);
        super.onDestroy();
    }

    protected abstract void initView();

    protected abstract void initListeners();

    public abstract void initValues();

    protected void addViewToContainer(View view) {
        mContainer.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected View getView(int id) {
        return findViewById(id);
    }

    /**
     * Shows the message until cancelProgressBar or PROGRESS_TIMEOUT. A second call replaces the
     * message and restarts the time limit.
     */
    public void showProgressBar(String message) {
        mHandler.removeCallbacks(mProgressTimeout);
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        mHandler.postDelayed(mProgressTimeout, PROGRESS_TIMEOUT);
    }

    public void cancelProgressBar() {
        mHandler.removeCallbacks(mProgressTimeout);
        dismissProgress();
    }

    /**
     * Called on the main thread when the progress bar ran out of time. Empty here.
     */
    public void onProgressTimeoutFired() {
    }

    private void dismissProgress() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }
}
