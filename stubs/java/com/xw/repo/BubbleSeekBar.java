// Stand-in for com.xw.repo.BubbleSeekBar (the bubble-drawing seek bar library, which no registry
// here serves): a plain android.widget.SeekBar whose range comes from the layout (android:min,
// android:max), with the library's old listener (no BubbleSeekBar parameter). getMin, getMax,
// getProgress and setProgress are SeekBar's own (int). The listener is fed from SeekBar's
// OnSeekBarChangeListener: onProgressChanged on every change, by touch or by setProgress;
// getProgressOnActionUp and then getProgressOnFinally when a touch ends; getProgressOnFinally also
// right after a change made from code (there is no touch to end).
package com.xw.repo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    private OnProgressChangedListener progressListener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progressListener == null) {
                    return;
                }
                progressListener.onProgressChanged(progress, progress);
                if (!fromUser) {
                    progressListener.getProgressOnFinally(progress, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (progressListener == null) {
                    return;
                }
                int progress = seekBar.getProgress();
                progressListener.getProgressOnActionUp(progress, progress);
                progressListener.getProgressOnFinally(progress, progress);
            }
        });
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.progressListener = listener;
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        void getProgressOnActionUp(int progress, float progressFloat);

        void getProgressOnFinally(int progress, float progressFloat);
    }
}
