/*
 * Edits an existing person: onCreate unpacks ten strings from the intent, fills the inherited
 * form, picks a gender placeholder image and, when an icon ID is present, swaps in the loaded
 * photo. On save, the current text of the edit fields is built into Person XML, not the values
 * loaded at start. That XML is sent with client.updatePerson, and super.save closes the screen
 * only on success.
 */
package scl.android.app.ttg.acty;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import scl.android.app.ttg.tool.Tool;

public class EditPersonAct extends PersonInfoAct {
	
	private ArrayList<String> personInfo = null;
	private String personID = "";
	private String surname = "";
	private String givenname = "";
	private String birthDate = "";
	private String birthPlace = "";
	private String deathDate = "";
	private String deathPlace = "";
	private String iconid = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Indices: 0 tree, 1 person, 2 surname, 3 given name, 4 gender, 5 birth date, 6 birth
		// place, 7 death date, 8 death place, 9 icon ID.
		personInfo = getIntent().getStringArrayListExtra(ACTIVITY_GOTO_EDITPERSON_INFO);
		treeID = personInfo.get(0);
		personID = personInfo.get(1);
		surname = personInfo.get(2);
		givenname = personInfo.get(3);
		gender = personInfo.get(4);
		birthDate = personInfo.get(5);
		birthPlace = personInfo.get(6);
		deathDate = personInfo.get(7);
		deathPlace = personInfo.get(8);
		iconid = personInfo.get(9);
		
		// A non-blank death date decides the initial state of the death radio button, and
		// showViewsByIsDeath is called after it so the views follow that state.
		if (deathDate.trim().equals("")) {
			rbDeath.setChecked(false);
		}
		else {
			rbDeath.setChecked(true);
		}
		showViewsByIsDeath();
		etSurname.setText(surname);
		etGivenName.setText(givenname);
		etDateBirth.setText(birthDate);
		etPlaceBirth.setText(birthPlace);
		etDateDeath.setText(deathDate);
		etPlaceDeath.setText(deathPlace);
		
		setGenderButton(gender);
		// Empty or Unknown gives the unknown placeholder; a value other than these, Male or Female
		// leaves the image view as the layout set it.
		if (gender.equals("") || gender.equals("Unknown")) {
			ivIcon.setImageResource(R.drawable.mugunknown);
		}
		else {
			if (gender.equals("Male")) {
				ivIcon.setImageResource(R.drawable.mugmaledetail);
			}
			else if (gender.equals("Female")) {
				ivIcon.setImageResource(R.drawable.mugfemaledetail);
			}
		}
		
		if (!iconid.trim().equals("")) {
			// The new thread only posts the load to handler, so getBitmap and setImageBitmap run
			// on the thread handler delivers to; a null bitmap keeps the placeholder.
			new Thread(new Runnable() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							Bitmap bitmap = getBitmap(iconid + ".jpg", personID);
							if (bitmap != null) {
								ivIcon.setImageBitmap(bitmap);
							}
						}
					});
				}
			}).start();
		}
		
		MobclickAgent.onEvent(this, "Event_PersonInfo");	// 统计关键事件
	}

	
	/**
	 * Birth and Death elements are written only when their date is non-blank, so a place entered
	 * without a date is dropped, while a date with no place gets an empty Name. Names, dates and
	 * places are HTML-encoded; gender is written as is.
	 */
	private String makeUpdatePersonXml(String surname, String givenname, String gender, String birthDate, String birthPlace
			, String deathDate, String deathPlace) {
		StringBuffer sb = new StringBuffer();

		sb.append("<Person xmlns=\"http://api.ancestry.com/\">");
		sb.append("<Surname>").append(TextUtils.htmlEncode(surname)).append("</Surname>");
		sb.append("<GivenName>").append(TextUtils.htmlEncode(givenname)).append("</GivenName>");
		sb.append("<Gender>").append(gender).append("</Gender>");
		if (!birthDate.trim().equals("")) {
			sb.append("<Birth>");
			sb.append("<Date>").append(TextUtils.htmlEncode(birthDate)).append("</Date>");
			sb.append("<Place>").append("<Name>").append(TextUtils.htmlEncode(birthPlace)).append("</Name>").append("</Place>");
			sb.append("<Type>Birth</Type>");
			sb.append("</Birth>");
		}
		if (!deathDate.trim().equals("")) {
			sb.append("<Death>");
			sb.append("<Date>").append(TextUtils.htmlEncode(deathDate)).append("</Date>");
			sb.append("<Place>").append("<Name>").append(TextUtils.htmlEncode(deathPlace)).append("</Name>").append("</Place>");
			sb.append("<Type>Death</Type>");
			sb.append("</Death>");
		}
		sb.append("</Person>");
		
		return sb.toString();
	}

	@Override
	protected void setIcon(String gender) {
		if (iconid.trim().equals("")) {	// iconid为空，在已有基础上修改了性别，需要修改默认图片，否则不需要修改
			super.setIcon(gender);
		}
	}
	
	@Override
	protected void save() {
		String xml = makeUpdatePersonXml(etSurname.getText().toString(), etGivenName.getText().toString(), gender
				, etDateBirth.getText().toString(), etPlaceBirth.getText().toString()
				, etDateDeath.getText().toString(), etPlaceDeath.getText().toString());
		if (client.updatePerson(xml, treeID, personID, Tool.loadUserTokenStores(this))) {
			super.save();
		}
		else {
			showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_update_no));
		}
	}
}
