/*
 * Edits an existing event. The launching intent supplies eight strings in the order noted below,
 * and the API type code is turned into its localized label for display. On save the fields go back
 * as Event XML, together with the event ID, through client.updatePersonEvent. The type cannot be
 * changed here: tapping the type button only shows a tip.
 */
package scl.android.app.ttg.acty;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import scl.android.app.ttg.tool.Tool;

public class EditEventAct extends EventInfoAct {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bEventType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_event_edit_tip));
			}
		});
	}
	
	@Override
	protected void setEventStrings() {
		super.setEventStrings();
		
		ArrayList<String> infos = getIntent().getStringArrayListExtra(ACTIVITY_GOTO_EDITEVENT_INFO);
		
		// treeID, personID, eventID, eventType, eventDate, eventPlace, eventDescription, personName
		treeID = infos.get(0);
		personID = infos.get(1);
		eventID = infos.get(2);
		// Maps the API type code to its display label. A code with no match leaves eventType
		// empty, so the button shows blank and an empty Type is sent on save.
		if (infos.get(3).equals("Birth")) {
			eventType = getString(R.string.eventtype_text_birth);
		}
		else if (infos.get(3).equals("Death")) {
			eventType = getString(R.string.eventtype_text_death);
		}
		else if (infos.get(3).equals("Marriage")) {
			eventType = getString(R.string.eventtype_text_marriage);
		}
		else if (infos.get(3).equals("Relocate")) {
			eventType = getString(R.string.eventtype_text_relocate);
		}
		else if (infos.get(3).equals("BuyHouse")) {
			eventType = getString(R.string.eventtype_text_buyhouse);
		}
		else if (infos.get(3).equals("Travel")) {
			eventType = getString(R.string.eventtype_text_travel);
		}
		else if (infos.get(3).equals("Graduation")) {
			eventType = getString(R.string.eventtype_text_graduation);
		}
		else if (infos.get(3).equals("Divorce")) {
			eventType = getString(R.string.eventtype_text_divorce);
		}
		else if (infos.get(3).equals("JoinArmy")) {
			eventType = getString(R.string.eventtype_text_joinarmy);
		}
		eventDate = infos.get(4);
		eventPlace = infos.get(5);
		eventDescription = infos.get(6);
		
		personName = infos.get(7);
		// tvTitle is already bound at this point, because loadSet finds the views before it calls
		// setEventStrings.
		tvTitle.setText(personName);
	}

	@Override
	protected void save() {
		// Unlike adding, no empty-type check is made; getEventStrings has already turned the label
		// back into its API code.
		StringBuffer xml = new StringBuffer();
		xml.append("<Event xmlns=\"http://api.ancestry.com/\">");
		xml.append("<Type>").append(eventType).append("</Type>");
		xml.append("<Date>").append(TextUtils.htmlEncode(eventDate)).append("</Date>");
		xml.append("<Place>").append("<Name>").append(TextUtils.htmlEncode(eventPlace)).append("</Name>").append("</Place>");
		xml.append("<Description>").append(TextUtils.htmlEncode(eventDescription)).append("</Description>");
		xml.append("</Event>");
		
		if (client.updatePersonEvent(xml.toString(), treeID, personID, eventID, Tool.loadUserTokenStores(this))) {
			super.save();
		}
		else {
			showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_update_no));
		}
	}
}
