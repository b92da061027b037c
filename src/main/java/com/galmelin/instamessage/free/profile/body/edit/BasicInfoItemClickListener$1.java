package com.galmelin.instamessage.free.profile.body.edit;

import android.content.DialogInterface;

class BasicInfoItemClickListener$1 implements DialogInterface.OnClickListener {
	final BasicInfoItemClickListener listener;

	BasicInfoItemClickListener$1(
			BasicInfoItemClickListener itemClickListener) {
		listener = itemClickListener;
	}

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Index 0 sets "" rather than null, so an emptied gender is still sent on save.
        if (i == 0) {
            listener.activity.gender = "";
        } else
        if (i == 1) {
        	listener.activity.gender = "m";
        } else {
        	listener.activity.gender = "f";
        }
        // Redraws the rows so the gender row shows the new choice.
        listener.activity.adapter.notifyDataSetChanged();
    }
}
