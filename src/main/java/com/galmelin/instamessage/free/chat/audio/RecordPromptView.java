/*
 * Panel built from the recording prompt layout that shows an icon, the elapsed-time text and a
 * cancel hint, each set by a caller. The three views are looked up in onCreate, so the setters
 * work only after onCreate has run.
 */
package com.galmelin.instamessage.free.chat.audio;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;

public class RecordPromptView extends Panel {

    private TextView timeText, cancelTips; // 录音时间，按下 滑动距离
    private ImageView promptIcon;

    public RecordPromptView(Context c) {
        super(c, R.layout.chat_audio_record_prompt);
    }
    public void setPromptIcon(int resId) {
        promptIcon.setImageResource(resId);
    }

    public void setTimeText(String text) {
        timeText.setText(text);
    }
    public void showCancelTips(){
        cancelTips.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the cancel hint again, undoing showCancelTips.
     */
    public void runPendingActions(){
        cancelTips.setVisibility(View.GONE);
    }
    @Override
    protected void onCreate() {
        super.onCreate();
        timeText = (TextView) getRootView().findViewById(R.id.tv_audio_recording_time);
        promptIcon = (ImageView) getRootView().findViewById(R.id.iv_audio_recoding_prompt);
        cancelTips = (TextView) getRootView().findViewById(R.id.tv_audio_recording_canceltips);
    }

    @Override
    public boolean handleBackPress() {
        return true;
    }
}
