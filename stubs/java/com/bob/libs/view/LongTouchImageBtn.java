// Stands in for the com.bob.libs helper library, written from the app's callers.
package com.bob.libs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image button that reports press, hold and release. While held, onLongTouch repeats every
 * REPEAT_INTERVAL ms after LONG_TOUCH_DELAY ms. A disabled button reports no new press.
 */
public class LongTouchImageBtn extends ImageView {
    public static final long LONG_TOUCH_DELAY = 500;
    public static final long REPEAT_INTERVAL = 200;

    public interface LongTouchListener {
        void onTouchDown(LongTouchImageBtn v);

        void onTouchUp(LongTouchImageBtn v);

        void onLongTouch(LongTouchImageBtn v);
    }

    private LongTouchListener mListener;
    private boolean mHeld;

    private final Runnable mRepeat = new Runnable() {
        @Override
        public void run() {
            if (!mHeld) {
                return;
            }
            if (mListener != null && isEnabled()) {
                mListener.onLongTouch(LongTouchImageBtn.this);
            }
            postDelayed(this, REPEAT_INTERVAL);
        }
    };

    public LongTouchImageBtn(Context context) {
        super(context);
    }

    public LongTouchImageBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLongTouchListener(LongTouchListener listener) {
        mListener = listener;
    }

    /**
     * A press begun while enabled still reports its release, even if the button was disabled
     * meanwhile.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isEnabled()) {
                    return true;
                }
                mHeld = true;
                setPressed(true);
                removeCallbacks(mRepeat);
                postDelayed(mRepeat, LONG_TOUCH_DELAY);
                if (mListener != null) {
                    mListener.onTouchDown(this);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                release();
                return true;
            default:
                return true;
        }
    }

    /**
     * Leaving the window stops the repeats without reporting a release.
     */
    @Override
    protected void onDetachedFromWindow() {
        mHeld = false;
        removeCallbacks(mRepeat);
        super.onDetachedFromWindow();
    }

    private void release() {
        if (!mHeld) {
            return;
        }
        mHeld = false;
        setPressed(false);
        removeCallbacks(mRepeat);
        if (mListener != null) {
            mListener.onTouchUp(this);
        }
    }
}
