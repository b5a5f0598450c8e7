/*
 * Adds a new event to a person: the tree and person IDs come from the launching intent and the
 * type comes from the shared type dialog. On save the event is sent as Event XML through
 * client.addPersonEvent, and the screen closes only if that call returns true.
 */
package scl.android.app.ttg.acty;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import scl.android.app.ttg.tool.Tool;

public class AddEventAct extends EventInfoAct {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bEventType.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openEventTypeDlg();
			}
		});
	}
	
	@Override
	protected void setEventStrings() {
		super.setEventStrings();
		
		// The list carries the tree ID at index 0 and the person ID at index 1; nothing else is
		// read from it.
		ArrayList<String> infos = getIntent().getStringArrayListExtra(ACTIVITY_GOTO_ADDEVENT_INFO);
		treeID = infos.get(0);
		personID = infos.get(1);
	}

	@Override
	protected void save() {
		// eventType has already been trimmed and mapped by getEventStrings. It stays empty until a
		// type is picked, because the button starts as two spaces before an empty type, so saving
		// without a type only shakes the button.
		if (eventType.trim().equals("")) {
			viewShake(bEventType);
		}
		else {
			StringBuffer xml = new StringBuffer();
			xml.append("<Event xmlns=\"http://api.ancestry.com/\">");
			xml.append("<Type>").append(eventType).append("</Type>");
			xml.append("<Date>").append(TextUtils.htmlEncode(eventDate)).append("</Date>");
			xml.append("<Place>").append("<Name>").append(TextUtils.htmlEncode(eventPlace)).append("</Name>").append("</Place>");
			xml.append("<Description>").append(TextUtils.htmlEncode(eventDescription)).append("</Description>");
			xml.append("</Event>");
			
			MobclickAgent.onEvent(this, "Event_AddEvent");	// 统计关键事件
			
			if (client.addPersonEvent(xml.toString(), treeID, personID, Tool.loadUserTokenStores(this))) {
				super.save();
			}
			else {
				showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_add_no));
			}
		}
	}
}
