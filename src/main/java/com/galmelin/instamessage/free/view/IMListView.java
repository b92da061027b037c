package com.galmelin.instamessage.free.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView with a pull-up footer (LoadMoreFooter) that asks its LoadMoreChecker for the next page
 * once the end of the list has been reached.
 */
public class IMListView extends ListView {

    private LoadMoreFooter footer;

    public IMListView(Context context) {
        super(context);
        init();
    }

    public IMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IMListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        footer = new LoadMoreFooter(this);
    }

    public void setPullUpState(LoadMoreState state) {
        footer.setState(state);
    }

    public void setOnPullUpBeginLoadingListener(LoadMoreChecker checker) {
        footer.setLoadCallback(checker);
    }
}
