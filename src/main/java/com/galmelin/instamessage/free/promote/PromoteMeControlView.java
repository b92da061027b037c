/*
 * Control strip that shows one of a loading spinner, an error or no-photos prompt, a horizontal
 * photo list or a random-photos layout, chosen by setState. setData must run before list clicks,
 * setState with a group, or stopPhotos, because it supplies the listener and adapter they use. A
 * list click selects a group and asks the PromoteMePage to load more photos for it. A tap on the
 * random background asks the page to refresh its photos. Once the state is ConnectionError or
 * NoPhotos, it is locked and later state changes are ignored.
 */
package com.galmelin.instamessage.free.promote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.photoview.MediaList;
import com.galmelin.instamessage.free.view.HorizontalListView;
import com.eltevia.util.RepeatTimer;
import com.eltevia.view.listview.GroupedAdapter;
import com.eltevia.view.listview.PanelAdapter;

public class PromoteMeControlView extends RelativeLayout {

    private HorizontalListView listView;
    private RelativeLayout randomLayout;
    private ProgressBar progressBar;
    private TextView promptText;
    private RepeatTimer task;
    PromoteControlViewState state;
    GroupedAdapter adapter;
    PromoteMePage listener;
    /**
     * Starts at 0, so selecting group 0 before any other selection changes nothing.
     */
    int selectedIndex;
    private LinearLayout randomBackground;
    private TextView text;

    /**
     * Updates the list highlight only, without asking the listener to load photos, unlike a click.
     */
    private void selectItem(final int group) {
        if (selectedIndex != group) {
            selectedIndex = group;
            listView.setSelection(group, true);
            adapter.notifyChanged();
        }
    }

    /**
     * Stops the timer and drops it; a second call does nothing.
     */
    public void cancelTask() {
        if (task != null) {
            task.stop();
            task = null;
        }
    }

	public PromoteMeControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.promote_control_view, this);

        // findViews must run before bindListeners, which attaches listeners to the views it finds.
        findViews();
        bindListeners();
    }

    private void findViews() {
        listView = (HorizontalListView) findViewById(R.id.listview_promote_control);
        randomLayout = (RelativeLayout) findViewById(R.id.layout_promote_control_random);
        progressBar = (ProgressBar) findViewById(R.id.progress_promote_control);
        promptText = (TextView) findViewById(R.id.tv_promote_control_prompt);
        randomBackground = (LinearLayout) findViewById(R.id.tv_promote_control_random_bg);
        text = (TextView) findViewById(R.id.tv_promote_control_text);

    }

    private void bindListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // Tapping the item that is already selected does nothing.
                if (selectedIndex != i) {
                    selectedIndex = i;
                    adapter.notifyChanged();
                    listener.loadMorePhotos(i);
                }
            }
        });


        randomBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                listener.refreshPhotos();
                FlurryReporter.endEvent("PromoteMe_changePhotosButton_Clicked");
            }
        });

    }

    public void setState(final PromoteControlViewState state, final int group) {

        // A negative group skips selection. Selection still applies when the state is unchanged or
        // locked.
        if (group >= 0) {
            selectItem(group);
        }

        if (this.state == state) {
            return;
        }
        // For example, after ConnectionError, setState(Loading, -1) returns without touching any
        // view.
        if
                (
                this.state == PromoteControlViewState.PromoteMeControlViewState_ConnectionError
                        ||
                        this.state == PromoteControlViewState.PromoteMeControlViewState_NoPhotos) {
            return;
        }

        this.state = state;

        // Every state view is hidden first, so exactly one of them is shown by the switch below;
        // randomBackground and text are not changed here.
        listView.setVisibility(View.GONE);

        randomLayout.setVisibility(View.GONE);
        promptText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        switch (this.state) {


            case PromoteMeControlViewState_Loading:
                progressBar.setVisibility(View.VISIBLE);
                break;

            case PromoteMeControlViewState_ConnectionError:
                promptText.setText(R.string.promote_prompt_error);
                promptText.setVisibility(View.VISIBLE);
                break;
            case PromoteMeControlViewState_NoPhotos:
                promptText.setText(R.string.promote_prompt_no_photos);
                promptText.setVisibility(View.VISIBLE);
                break;
            case PromoteMeControlViewState_Single:
                listView.setVisibility(View.VISIBLE);
                break;
            case PromoteMeControlViewState_Multi:
                randomLayout.setVisibility(View.VISIBLE);

                break;
        }

    }

    public void setData(final PromoteMePage listener, final MediaList media) {
        this.listener = listener;
        // Every panel, whatever its group, is a PromoteControlPhotoView.
        this.adapter = new GroupedAdapter(listener) {

            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            protected Class getPanelClass(final int group, final int subIndex) {
                return PromoteControlPhotoView.class;
            }
        };

        this.listView.setAdapter(new PanelAdapter(this.adapter));
        this.adapter.addItems(0, media);

    }

    /**
     * Releases the adapter's panels and throws if setData has not run.
     */
    public void stopPhotos() {
        this.adapter.recycle();
    }

}
