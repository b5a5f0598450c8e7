/*
 * Base screen for editing a person: it binds the name, date, place, gender and death widgets from
 * the personinfo layout, then wires the date pickers, gender buttons and death toggle. The title
 * starts empty and the portrait starts as unknown. Gender clicks update the gender field and then
 * redraw both buttons and the portrait through setGenderButton and setIcon. Save only sets
 * RESULT_OK and finishes, and cancel calls the inherited exit. Both loadSet and save are
 * protected, so subclasses can override them. treeID and personID are declared here but not read
 * in this class.
 */
package scl.android.app.ttg.acty;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import scl.android.app.ttg.tool.Tool;

public abstract class PersonInfoAct extends RootAct {
	// View
	protected TextView tvTitle = null;
	protected Button bCancel = null;
	protected Button bSave = null;
	protected Button bGenderMale = null;
	protected Button bGenderFemale = null;
	protected Button bBirthDate = null;
	protected Button bDeathDate = null;
	protected RadioButton rbDeath = null;
	protected RelativeLayout rlBirth = null;
	protected RelativeLayout rlDeath = null;
	protected RelativeLayout rlDeathInfoTip = null;
	protected RelativeLayout rlDeathInfo = null;	
	protected EditText etSurname = null;
	protected EditText etGivenName = null;
	protected EditText etDateBirth = null;
	protected EditText etPlaceBirth = null;
	protected EditText etDateDeath = null;
	protected EditText etPlaceDeath = null;
	protected ImageView ivIcon = null;
	
	// Data
	protected String treeID = "";
	protected String personID = "";
	/**
	 * Holds "Male", "Female" or "Unknown"; setGenderButton and setIcon compare against exactly
	 * these strings.
	 */
	protected String gender = "Unknown";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.personinfo);

	    // 初始化界面及事件
	    loadSet();
	}

	/**
	 * 初始化界面及事件
	 */
	protected void loadSet() {
		tvTitle = (TextView) findViewById(R.id.TextViewPersonInfoTitle);
		bCancel = (Button) findViewById(R.id.ButtonPersonInfoTitleCancel);
		bSave = (Button) findViewById(R.id.ButtonPersonInfoTitleSave);
		bGenderMale = (Button) findViewById(R.id.ButtonPersonInfoInfoGenderMale);
		bGenderFemale = (Button) findViewById(R.id.ButtonPersonInfoInfoGenderFemale);
		bBirthDate = (Button) findViewById(R.id.ButtonPersonInfoInfoBirthDate);
		bDeathDate = (Button) findViewById(R.id.ButtonPersonInfoInfoDeathDate);
		rbDeath = (RadioButton) findViewById(R.id.RadioButtonPersonInfoInfoDeath);
		rlBirth = (RelativeLayout) findViewById(R.id.RelativeLayoutPersonInfoInfoBirth);
		rlDeath = (RelativeLayout) findViewById(R.id.RelativeLayoutPersonInfoInfoDeath);
		rlDeathInfoTip = (RelativeLayout) findViewById(R.id.RelativeLayoutPersonInfoInfoDeathTip);
		rlDeathInfo = (RelativeLayout) findViewById(R.id.RelativeLayoutPersonInfoInfoDeath);
		etSurname = (EditText) findViewById(R.id.EditTextPersonInfoInfoSurName);
		etGivenName = (EditText) findViewById(R.id.EditTextPersonInfoInfoGivenName);
		etDateBirth = (EditText) findViewById(R.id.EditTextPersonInfoInfoBirthDate);
		etPlaceBirth = (EditText) findViewById(R.id.EditTextPersonInfoInfoBirthPlace);
		etDateDeath = (EditText) findViewById(R.id.EditTextPersonInfoInfoDeathDate);
		etPlaceDeath = (EditText) findViewById(R.id.EditTextPersonInfoInfoDeathPlace);
		ivIcon = (ImageView) findViewById(R.id.ImageViewPersonInfoInfoIcon);
				
		// The form starts with a blank title and the unknown portrait until a gender is chosen.
		tvTitle.setText("");
		ivIcon.setImageResource(R.drawable.mugunknown);
		
		setButtonClickBackground(bCancel, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bSave, R.drawable.button, R.drawable.button_b);
		// The date buttons use their own pressed and normal drawables, unlike the title buttons.
		setButtonClickBackground(bBirthDate, R.drawable.date_select, R.drawable.date_select_b);
		setButtonClickBackground(bDeathDate, R.drawable.date_select, R.drawable.date_select_b);
		
		/**
		 * 出生日期选择
		 */
		bBirthDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etDateBirth.requestFocus();
				// 获取显示日期
				String sd = etDateBirth.getText().toString().trim();
				// Text that is empty or does not split into three dash-separated parts is replaced
				// by today's date in yyyy-MM-dd, so sds below has three entries.
				if (sd.equals("") || sd.split("-").length != 3) {
					Calendar calendar = Calendar.getInstance();
					Date date = calendar.getTime();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					sd = simpleDateFormat.format(date);
				}
				// Each part goes to Tool.stringToInteger with 2010, 2 or 1 as the second argument;
				// the month has 1 subtracted because DatePickerDialog months are zero-based.
				String[] sds = sd.split("-");
				// 显示选择DATE
				DatePickerDialog dateDlg = new DatePickerDialog(PersonInfoAct.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Adds the 1 back, so month 3 in the field opens as picker index 2 and is
						// written back as 3; the written parts are not zero-padded.
						etDateBirth.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth));
					}
				}, Tool.stringToInteger(sds[0], 2010), Tool.stringToInteger(sds[1], 2) - 1, Tool.stringToInteger(sds[2], 1));
				dateDlg.show();
			}
		});
		
		/**
		 * 去世日期选择
		 */
		bDeathDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etDateDeath.requestFocus();
				// 获取显示日期
				String sd = etDateDeath.getText().toString().trim();
				// Same flow as the birth picker, reading from and writing to the death-date field.
				if (sd.equals("") || sd.split("-").length != 3) {
					Calendar calendar = Calendar.getInstance();
					Date date = calendar.getTime();
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					sd = simpleDateFormat.format(date);
				}
				String[] sds = sd.split("-");
				// 显示选择DATE
				DatePickerDialog dateDlg = new DatePickerDialog(PersonInfoAct.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						etDateDeath.setText(new StringBuilder().append(year).append("-").append(monthOfYear + 1).append("-").append(dayOfMonth));
					}
				}, Tool.stringToInteger(sds[0], 2010), Tool.stringToInteger(sds[1], 2) - 1, Tool.stringToInteger(sds[2], 1));
				dateDlg.show();	
			}
		});
		
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		bGenderMale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is set before the redraw, so the buttons and the portrait reflect the
				// same value.
				gender = "Male";
				setGenderButton(gender);
			}
		});
		
		bGenderFemale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gender = "Female";
				setGenderButton(gender);
			}
		});
		
		// Any change, checked or unchecked, runs showViewsByIsDeath.
		rbDeath.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				showViewsByIsDeath();
			}
		});	
	}
	
	protected void showViewsByIsDeath() {
		// The death fields are cleared on every toggle, so unchecking and then rechecking drops
		// any typed death data.
		etDateDeath.setText("");
		etPlaceDeath.setText("");
		
		if (rbDeath.isChecked()) {
			rlDeathInfoTip.setVisibility(View.VISIBLE);
			rlDeathInfo.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the rows but keeps their layout space.
			rlDeathInfoTip.setVisibility(View.INVISIBLE);
			rlDeathInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	protected void setGenderButton(String gender) {
		// Both buttons are first reset to their unselected backgrounds so that only the chosen one
		// is highlighted; "Unknown" or any other value leaves both unselected.
		bGenderMale.setBackgroundResource(R.drawable.z_b_1);
		bGenderFemale.setBackgroundResource(R.drawable.z_b_3);
		
		setIcon(gender);
		
		if (gender.equals("Male")) {
			bGenderMale.setBackgroundResource(R.drawable.z_1);
		} else if (gender.equals("Female")) {
			bGenderFemale.setBackgroundResource(R.drawable.z_3);
		} else if (gender.equals("Unknown")) {
		}
	}
	
	protected void setIcon(String gender) {
		// An empty value and "Unknown" both show the unknown portrait; any other unmatched value
		// keeps the current image.
		if (gender.equals("") || gender.equals("Unknown")) {
			ivIcon.setImageResource(R.drawable.mugunknown);
		} else if (gender.equals("Male")) {
			ivIcon.setImageResource(R.drawable.mugmaledetail);
		} else if (gender.equals("Female")) {
			ivIcon.setImageResource(R.drawable.mugfemaledetail);
		}
	}
	
    /**
     * 更新人物信息
     */
	protected void save() {
		// Only reports success and closes the screen; no form data is put into the result here.
		setResult(RESULT_OK);
		finish();
	}
}
