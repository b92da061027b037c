/*
 * Turns a push payload bundle into an alert dialog. It reads the title, the body and a
 * comma-separated list of action codes. Each code is mapped to a PushAction, and that button's
 * label is read from the bundle under the constant's own name. A PushAlertDialog is built and
 * shown only if at least one label was collected.
 */
package com.tormerio.push2;

import android.content.Context;
import android.os.Bundle;

import com.tormerio.util.Logger;

import java.util.ArrayList;

public class PushAlertHandler {
	
	private PushAlertDialog alertDialog;
	
	/*
	 * Shows an alert built from the push payload, with at most three action buttons.
	 */
	public void showAlert(Context context, Bundle bundle, AlertCallback callback){
		Logger.debug("ihssession","hspushalert showalert function entranced");
		String sourceTitle = bundle.getString("Title");
		String sourceText  = bundle.getString("Body");
		String sourceActions = bundle.getString("Actions");
		// The alert is skipped only when both title and body are missing. Either one alone is
		// enough.
		if(sourceTitle==null && sourceText==null){
			return;
		}
		ArrayList<String> buttonLabels = new ArrayList<String>(); 
		ArrayList<Integer> buttonActions = new ArrayList<Integer>();
		// Any failure ends the loop through the catch, and the labels added so far are kept. A
		// missing Actions entry, a non-numeric code or an out-of-range code all count. For
		// example, "0,x" keeps one button. An out-of-range code is added to buttonActions before
		// the lookup throws, so the two lists can then differ in length.
		try{
			String[] actions = sourceActions.split(",");
			int actionsCount = 0;
			for(String action: actions){
				// Caps the buttons at three, matching the three slots in PushAlertDialog.
				if (actionsCount >= 3){
					break;
				}
				actionsCount ++;
				int actionInt = Integer.valueOf(action);
				buttonActions.add(actionInt);
				Logger.debug("ihssession","action type is "+action);
				// The action code is the enum ordinal, so code 0 selects the first declared
				// PushAction constant.
				PushAction actionEnum = PushAction.values()[actionInt];
				Logger.debug("ihssession","action type is(enum) "+actionEnum);
				String label;
				switch(actionEnum){
				case ActionOK:
					label = bundle.getString("ActionOK");
					// The label can be null when the bundle has no entry under that name.
					buttonLabels.add(label);
					break;
				case ActionCancel:
					label = bundle.getString("ActionCancel");
					buttonLabels.add(label);
					break;
				case ActionURL:
					label = bundle.getString("ActionURL");
					buttonLabels.add(label);
					break;
				case ActionRate:
					label = bundle.getString("ActionRate");
					buttonLabels.add(label);
					break;
				case ActionNotRate:
					label = bundle.getString("ActionNotRate");
					buttonLabels.add(label);
					break;
				case ActionDownload:
					label = bundle.getString("ActionDownload");
					buttonLabels.add(label);
					break;
				case ActionMailTo:
					label = bundle.getString("ActionMailTo");
					buttonLabels.add(label);
					break;
				case ActionOpen:
					label = bundle.getString("ActionOpen");
					buttonLabels.add(label);
					break;
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		if (buttonLabels.size() >= 1){
			// Bundle.getInt returns 0 when there is no Icon entry.
			int icon = bundle.getInt("Icon");
			Logger.debug("ihssession","show the hspushalertview now");
			alertDialog = new PushAlertDialog(context, sourceTitle, sourceText, icon, buttonLabels, buttonActions, callback);
			alertDialog.show();
		}

	}

}
