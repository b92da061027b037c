/*
 * Shows the tip panel, whose OK button switches the owner to the edit panel.
 */
package com.galmelin.instamessage.free.photoview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galmelin.instafriends.R;
import com.eltevia.navigation.Panel;

class PrivateNoteTipView extends Panel {
    final ChatOverPhotoController owner;
    public PrivateNoteTipView(ChatOverPhotoController owner, Context context) {
        super(context, R.layout.cop_tip);
        this.owner = owner;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        View button = getRootView().findViewById(R.id.ok_button);
        TextView tipView = (TextView) getRootView().findViewById(R.id.cop_tip_title);
        // Text size shrinks as the tip string grows: over 25 characters 18 dip, 19 to 25
        // characters 22 dip, otherwise 24; a 20-character string gets 22.
        String s = getContext().getString(R.string.cop_tip_text_private_note);
        if(s.length() > 25)
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        else if (s.length() > 18)
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        else
            tipView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.showEditView();
            }
        });
    }
}
