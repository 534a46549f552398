/*
 * Builds its whole row in code: a play button, a title and subtitle column, a seek bar from 0 to
 * 100, a time label and a next button. Taps become calls on a single listener. State comes back
 * only through the setters: setPlaying swaps the icon, and setPlayProgress and setTotalTime redraw
 * the "current/total" label. The tracking flag keeps progress updates from moving the thumb while
 * the user drags it.
 */
package com.zalvafen.ahgbjyv2.fragment.listen;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 页面底部的音频播放条：播放/暂停、课程名、进度条、时间、下一个。
 * 按钮只通知 OutPlayerControllerListener，由页面去操作 PlayService，再用 setPlaying 等回写状态。
 */
public class OutPlayerController extends LinearLayout {
    /**
     * Scale of the seek bar. Callers convert a position into it; for example, 30 s played of 120 s
     * is progress 25.
     */
    private static final int PROGRESS_MAX = 100;

    private ImageView playBtn;
    private TextView songName;
    private TextView singer;
    private SeekBar seekBar;
    private TextView timeText;
    private String currentTime = "00:00";
    private String totalTime = "00:00";
    private boolean playing;
    /**
     * True from the start of a touch drag until its release.
     */
    private boolean tracking;
    private OutPlayerControllerListener listener;

    public OutPlayerController(Context context) {
        this(context, null);
    }

    public OutPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Padding example: at density 2, dp(8) is 16 px on the sides and 8 px at top and bottom.
        int pad = dp(8);
        setPadding(pad, pad / 2, pad, pad / 2);

        playBtn = new ImageView(context);
        playBtn.setImageResource(android.R.drawable.ic_media_play);
        playBtn.setColorFilter(Color.DKGRAY);
        addView(playBtn, new LayoutParams(dp(36), dp(36)));
        // Every tap handler checks the listener first, so taps before setPlayerListener do
        // nothing.
        playBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.play();
            }
        });

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(VERTICAL);
        info.setPadding(pad, 0, pad, 0);
        songName = new TextView(context);
        songName.setTextColor(Color.BLACK);
        songName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        songName.setSingleLine();
        songName.setEllipsize(TextUtils.TruncateAt.END);
        singer = new TextView(context);
        singer.setTextColor(Color.GRAY);
        singer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        singer.setSingleLine();
        info.addView(songName);
        info.addView(singer);
        // The title column has a fixed width of 100dp; the title is cut with an ellipsis at its
        // end.
        addView(info, new LayoutParams(dp(100), LayoutParams.WRAP_CONTENT));
        info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.controller();
            }
        });

        seekBar = new SeekBar(context);
        seekBar.setMax(PROGRESS_MAX);
        // Width 0 with weight 1 gives the seek bar all the width the fixed-size views leave over.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // onProgressChanged is empty, so dragging sends nothing until the thumb is released.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                // The value sent is on the 0 to PROGRESS_MAX scale, not a time; the page converts
                // it.
                if (listener != null) listener.gotoseek(seekBar.getProgress());
            }
        });

        timeText = new TextView(context);
        timeText.setTextColor(Color.GRAY);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        addView(timeText);
        // Draws "00:00/00:00" before any time is set.
        updateTime();

        ImageView nextBtn = new ImageView(context);
        nextBtn.setImageResource(android.R.drawable.ic_media_next);
        nextBtn.setColorFilter(Color.DKGRAY);
        addView(nextBtn, new LayoutParams(dp(36), dp(36)));
        nextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.next();
            }
        });
    }

    public void setPlayerListener(OutPlayerControllerListener listener) {
        this.listener = listener;
    }

    /**
     * Changes only the icon and the flag and does not call the listener; the page calls it after
     * it has changed the player.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        playBtn.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getProgressMax() {
        return PROGRESS_MAX;
    }

    //进度(0 - getProgressMax())与已播放时间
    public void setPlayProgress(int progress, String time) {
        // During a drag the thumb stays where the finger put it, but the time label below is still
        // updated.
        if (!tracking) {
            seekBar.setProgress(progress);
        }
        currentTime = time;
        updateTime();
    }

    public void setTotalTime(String time) {
        totalTime = time;
        updateTime();
    }

    public void setSongName(String name) {
        songName.setText(name);
    }

    public void setSinger(String name) {
        singer.setText(name);
    }

    private void updateTime() {
        timeText.setText(currentTime + "/" + totalTime);
    }

    /**
     * Rounds to the nearest pixel. Example: 36dp at density 2.625 gives 94.5 + 0.5 = 95 px.
     */
    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    public interface OutPlayerControllerListener {
        //播放/暂停
        void play();

        void next();

        void playList();

        //点击课程信息
        void controller();

        //拖动进度条，progress 为 0 - getProgressMax()
        void gotoseek(int progress);
    }
}
