/*
 * Shared base for the add and edit event screens. onCreate sets the layout, and loadSet binds the
 * views and then calls the setEventStrings hook so a subclass can fill the event fields before
 * they are copied into the views. Saving reads the views back through getEventStrings, which turns
 * a localized type label into its API code, and then calls the overridable save. The base save
 * only returns RESULT_OK and finishes, so subclasses call it after their server request succeeds.
 */
package scl.android.app.ttg.acty;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import scl.android.app.ttg.tool.Tool;

public abstract class EventInfoAct extends RootAct {
	
	protected TextView tvTitle = null;
	protected Button bCancel = null;
	protected Button bSave = null;
	protected Button bEventType = null;
	protected Button bEventDate = null;
	protected EditText etEventDate = null;
	protected EditText etEventPlace = null;
	protected EditText etEventDescription = null;
	
	protected LayoutInflater lif = null;
	
	/**
	 * Filled by setEventStrings before display and refilled from the views by getEventStrings
	 * before save.
	 */
	protected String treeID = "";
	protected String personID = "";
	protected String personName = "";
	protected String eventID = "";
	protected String eventType = "";
	protected String eventDate = "";
	protected String eventPlace = "";
	protected String eventDescription = "";
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventinfo); 
		
		loadSet();
	}
	
	protected void loadSet() {
		tvTitle = (TextView) findViewById(R.id.TextViewEventInfoTitle);
		bCancel = (Button) findViewById(R.id.ButtonEventInfoTitleCancel);
		bSave = (Button) findViewById(R.id.ButtonEventInfoTitleSave);
		bEventType = (Button) findViewById(R.id.ButtonEventInfoType);
		bEventDate = (Button) findViewById(R.id.ButtonEventInfoDate);
		etEventDate = (EditText) findViewById(R.id.EditTextEventInfoDate);
		etEventPlace = (EditText) findViewById(R.id.EditTextEventInfoPlace);
		etEventDescription = (EditText) findViewById(R.id.EditTextEventInfoDescription);
		
		lif = LayoutInflater.from(this);
		
		// Must run after the views are bound, since subclasses may touch views such as tvTitle,
		// and before the views are filled from these fields.
		setEventStrings();
		
		// The two leading spaces only pad the label; getEventStrings and openEventTypeDlg trim
		// them off before comparing.
		bEventType.setText("  " + eventType);
		etEventDate.setText(eventDate);
		etEventPlace.setText(eventPlace);
		etEventDescription.setText(eventDescription);
		
		setButtonClickBackground(bCancel, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bSave, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bEventType, R.drawable.z_button_1, R.drawable.z_button_1_b);
		setButtonClickBackground(bEventDate, R.drawable.date_select, R.drawable.date_select_b);
		
		bEventDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etEventDate.requestFocus();
				String sd = etEventDate.getText().toString().trim();
				// Text that is empty or does not split into exactly three dash-separated parts is
				// replaced by today's date formatted as year-month-day.
				if (sd.equals("") || sd.split("-").length != 3) {
					Calendar calendar = Calendar.getInstance();	//获取日历对象，并初始化为当前系统时间		
					Date date = calendar.getTime();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					sd = simpleDateFormat.format(date);
				}
				// The parts go to Tool.stringToInteger with 2010, 2 and 1 as second arguments. The
				// month is lowered by one because DatePicker counts months from 0, and onDateSet
				// adds one back without zero padding; picking the fifth month passes 4 and writes
				// 5.
				String[] sds = sd.split("-");
				DatePickerDialog dateDlg = new DatePickerDialog(EventInfoAct.this
						, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								etEventDate.setText(year + "-" + (monthOfYear+1) + "-" + dayOfMonth);
							}
						}
						, Tool.stringToInteger(sds[0], 2010)
						, Tool.stringToInteger(sds[1], 2) - 1
						, Tool.stringToInteger(sds[2], 1)
				);
				dateDlg.show();
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				exit();
			}
		});
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the views into the fields first, so save works on the current text.
				EventInfoAct.this.getEventStrings();
				EventInfoAct.this.save();
			}
		});
	}

	protected void setEventStrings() {}
	
	/**
	 * A label that matches none of the localized types is kept as the trimmed button text.
	 */
	protected void getEventStrings() {
		eventType = bEventType.getText().toString().trim();
		if (eventType.equals(getString(R.string.eventtype_text_birth))) {
			eventType = "Birth";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_death))) {
			eventType = "Death";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_marriage))) {
			eventType = "Marriage";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_relocate))) {
			eventType = "Relocate";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_buyhouse))) {
			eventType = "BuyHouse";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_travel))) {
			eventType = "Travel";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_graduation))) {
			eventType = "Graduation";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_divorce))) {
			eventType = "Divorce";
		}
		else if (eventType.equals(getString(R.string.eventtype_text_joinarmy))) {
			eventType = "JoinArmy";
		}
		eventDate = etEventDate.getText().toString();
		eventPlace = etEventPlace.getText().toString();
		eventDescription = etEventDescription.getText().toString();
	}
	
	/**
	 * Subclasses reach this only after their server call succeeds, so the caller sees RESULT_OK
	 * only for a stored change.
	 */
	protected void save() {
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Offers seven types; Birth and Death are not in the list, so they cannot be chosen from this
	 * dialog.
	 */
	protected void openEventTypeDlg() {
		// 初始化：
		final String[] item_texts = new String[] {
				getString(R.string.eventtype_text_marriage),
				getString(R.string.eventtype_text_relocate),
				getString(R.string.eventtype_text_buyhouse),
				getString(R.string.eventtype_text_travel),
				getString(R.string.eventtype_text_graduation),
				getString(R.string.eventtype_text_divorce),
				getString(R.string.eventtype_text_joinarmy)
		};
		
		// 查找当前值对应的选项
		int checkedID = -1;
		// checkedID stays -1 when the current type matches no item, which leaves the list with
		// nothing pre-selected.
		for (int i=0; i<item_texts.length; i++) {
			if (eventType.trim().equals(item_texts[i])) {
				checkedID = i;
				break;
			}
		}
		
		// 显示对话框：
		AlertDialog dlg = new AlertDialog.Builder(EventInfoAct.this).setTitle(R.string.eventtype_text_title)
				.setSingleChoiceItems(
						item_texts,
						checkedID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Stores the localized label, not the API code; getEventStrings
								// converts it when saving.
								eventType = item_texts[which];
								bEventType.setText("  " + eventType);
								dialog.dismiss();
							}
						}
				)
	    		.create();
		dlg.show();
	}
}
