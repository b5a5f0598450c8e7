/*
 * Shows one person from a family tree and the screens reached from that person. At start the tree
 * and person ids come from the launching intent, the person's cached XML is parsed with
 * android.sax into me and into two "relation_id" lists, and the name, birth line, portrait and
 * relationship list are filled from them. The buttons open other activities. Their results reach
 * onActivityResult, which sets the stored needs-update flags and calls update(). update()
 * refetches the person on a worker thread, caches the text, then reparses and redraws it through
 * the handler. Parsing a person ends by rebuilding the relationship rows, which runs a second
 * parser over each relative's cached XML, and that parser writes the shared tmp fields. Leaving
 * through exit(String) hands a person id, or the literal PERSONS, back to the caller.
 */
package scl.android.app.ttg.acty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.adap.RelationshipAdapter;
import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.objs.Person;
import scl.android.app.ttg.objs.Relationship;
import scl.android.app.ttg.tool.Tool;

public class PersonAct extends RootAct {

	
	/** need updated persons data id */
	public static ArrayList<String> anotherNeedUpdateIDs = new ArrayList<String>();
	
	
	/**
	 * Bound in loadSet(), which must run after setContentView() because findViewById searches the
	 * inflated layout.
	 */
	private Button bBack = null;
	private Button bEdit = null;
	private Button bPhoto = null;
	private Button bEvent = null;
	private Button bTake = null;									//拍照
	private Button bAddPerson = null;								//弹出新增界面
	private Button bPersons = null;									//家族树
	private Button bUpdate = null;
	private ImageView ivIcon = null;
	private ImageView ivBirthIcon = null;
	private TextView tvPersonName = null;
	private TextView tvPersonInfo = null;
	private ListView lvRelationship = null;
	
	
	/**
	 * Created in loadLocalPerson() with only its id set; parsePersonXML() fills the rest. The
	 * click listeners dereference it, so they assume onCreate() has finished.
	 */
	private Person me = null;
	/**
	 * First underscore-separated part of the intent extra; it is used for every store lookup and
	 * server call.
	 */
	private String treeID = "";
	/**
	 * Entries of the form "relation_personId", added when a Father or Mother element ends, cleared
	 * when each Person element starts, and read by updateRelationship().
	 */
	private ArrayList<String> parentsInfos = null;
	/**
	 * Same "relation_personId" form. It is filled from the Spouse element and from each
	 * Relationship inside Spouses or Children.
	 */
	private ArrayList<String> spouseInfos = null;
	private RelationshipAdapter relationshipAdapter = null;
	
	
	/**
	 * Passed to loadAllPersonData() by the update button. Only onUpdateOK does anything.
	 */
	private OnUpdateListener updateListener =new OnUpdateListener() {

		@Override
		public void onUpdateStart(String info) {
			
		}

		@Override
		public void onUpdateRunning(int progress, int max) {
			
		}

		@Override
		public void onUpdateOK(String info) {
			// info is read as an integer with -1 as the fallback passed in. -1 returns with no
			// message, 0 shows the network alarm, and any other value reloads from the store.
			if(Tool.stringToInteger(info, -1) == -1) {
				return;
			}
			if(Tool.stringToInteger(info, -1)==0)  showToastDlg(getString(R.string.toast_dlg_alarm_title),
											    				getString(R.string.toast_dlg_alarm_net_msg));
			else {
				// The person is reread from the local store, not from info, which here carries
				// only a number.
				String person = Tool.loadPersonXMLStores(PersonAct.this, treeID, me.id);

				// A null result means the SAX parse failed, so the same text is parsed as an error
				// document to get the dialog title and message.
				String res = parsePersonXML(person, me);
				if(res==null) {
					String[] msg = parseErrorXml(person);
					showToastDlg(msg[0], msg[1]);
				} else {
					// Only the view refresh is posted through the handler; the parse has already
					// run on the calling thread.
					handler.post(new Runnable() {

						@Override
						public void run() {
							updateViews();
						}
					});
				}
			}
		}

		@Override
		public void onUpdateNO(String info) {
			
		}
		
	};
	
	/**
	 * Shared by the birthday icon, the name and the birth line. A tap opens the SMS dialog only
	 * when Tool reports the birth date as today or tomorrow; otherwise the tap does nothing.
	 */
	private View.OnClickListener ivOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if(Tool.isTomorrowBirth(me.birth.date)
			 ||Tool.isTodayBirth(me.birth.date)) openBirthSmsDlg();
		}
	};

	
	/**
	 * Scratch values written by the text listeners in getNameGenderIconnameIconurlFromXML(). They
	 * are reset when each Person element starts.
	 */
	private String tmpPersonSurname = "";
	private String tmpPersonName = "";
	private String tmpPersonGender = "";
	private String tmpPersonIconname = "";
	private String tmpPersonIconurl = "";
	private String tmpPersonSmallurl = "";
	private String tmpPersonLargeurl = "";
	/**
	 * Holds six values in a fixed order: surname plus given name, gender, attachment id, icon url,
	 * small url, large url. updateRelationship() reads indexes 0 to 3 straight after each parse,
	 * so changing the order here changes which value lands in which adapter column.
	 */
	private ArrayList<String> tmpNameGenderIconnameIconurl = new ArrayList<String>();
	/**
	 * Built when a Relationship element inside Spouses or Children starts, filled by that
	 * element's text listeners, appended when it ends, then set back to null.
	 */
	private Relationship tmpRelationship = null;
	
	
	/**
	 * The order matters: the layout must be set before loadSet() finds views, and loadSet() must
	 * create the relation lists and the adapter before loadLocalPerson() parses into them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person);
		loadSet();
		loadLocalPerson(getIntent());
	}

	
	
	
	/**
	 * Binds the views, creates the relation lists and the adapter, and wires every click listener.
	 * Nothing here reads me until a click happens.
	 */
	private void loadSet() {
		rlStatus = (RelativeLayout)findViewById(R.id.RelativeLayoutPersonStatus);
		rlProgress = (RelativeLayout)findViewById(R.id.RelativeLayoutProgress);
		bBack = (Button)findViewById(R.id.ButtonPersonTitleBack);
		bEdit = (Button)findViewById(R.id.ButtonPersonTitleEdit);
		bPhoto = (Button)findViewById(R.id.ButtonPersonButtonsPhoto);
		bEvent = (Button)findViewById(R.id.ButtonPersonButtonsEvent);
		bTake = (Button)findViewById(R.id.ButtonPersonStatusTake);				//拍照
		bAddPerson = (Button)findViewById(R.id.ButtonPersonStatusAddPerson);
		bPersons = (Button)findViewById(R.id.ButtonPersonStatusPersons);
		bUpdate = (Button)findViewById(R.id.ButtonPersonStatusUpdate);
		ivIcon = (ImageView)findViewById(R.id.ImageViewPersonInfoIcon);
		ivBirthIcon = (ImageView)findViewById(R.id.ImageViewPersonInfoBirthIcon);
		tvPersonName = (TextView)findViewById(R.id.TextViewPersonInfoName);
		tvPersonInfo = (TextView)findViewById(R.id.TextViewPersonInfoInfo);
		lvRelationship = (ListView)findViewById(R.id.ListViewPersonInfoRelationship);
		// The status bar starts visible and the progress overlay hidden; the load and update paths
		// toggle the overlay.
		rlStatus.setVisibility(View.VISIBLE);
		rlProgress.setVisibility(View.INVISIBLE);
		// These lists must exist before any parse, because the Father, Mother, Spouse and
		// Relationship end listeners add to them during the parse.
		parentsInfos = new ArrayList<String>();
		spouseInfos = new ArrayList<String>();
		relationshipAdapter = new RelationshipAdapter(this);
		
		
		// Each button gets a normal and a pressed background through the RootAct helper.
		setButtonClickBackground(bBack, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bEdit, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bPhoto, R.drawable.photosbuttonbackground, R.drawable.photosbuttonbackground_b);
		setButtonClickBackground(bEvent, R.drawable.eventsbuttonbackground, R.drawable.eventsbuttonbackground_b);
		setButtonClickBackground(bTake, R.drawable.zxj, R.drawable.zxj_b);//拍照
		setButtonClickBackground(bAddPerson, R.drawable.iconaddrelation, R.drawable.iconaddrelation_b);//加号
		setButtonClickBackground(bPersons, R.drawable.list_icon, R.drawable.list_icon_b);//图标
		setButtonClickBackground(bUpdate, R.drawable.zupdate, R.drawable.zupdate_b);
		lvRelationship.setAdapter(relationshipAdapter);
		
		// Three views share one listener, so a tap on any of them follows the same birthday check.
		ivBirthIcon.setOnClickListener(this.ivOnClickListener);
		tvPersonName.setOnClickListener(this.ivOnClickListener);
		tvPersonInfo.setOnClickListener(this.ivOnClickListener);//出生日期
		
		// The portrait opens the same photos screen as bPhoto, with the array {treeID, personId,
		// surname+given name}. An OK result there triggers a refresh.
		ivIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] title = {treeID, me.id, me.surname+me.name};
				gotoActivity(PhotosAct.class, ACTIVITY_GOTO_PHOTOS_INFO, title, REQUEST_ACT_PHOTOS);	
			}
		});
		
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();			
			}
		});
		
		bEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ten values go in a fixed positional order: tree id, person id, surname, given
				// name, gender, birth date, birth place, death date, death place, default photo
				// id. Reordering them changes what each position means to the screen that receives
				// them.
				ArrayList<String> personInfo = new ArrayList<String>();
				personInfo.add(treeID);
				personInfo.add(me.id);
				personInfo.add(me.surname);
				personInfo.add(me.name);
				personInfo.add(me.gender);
				personInfo.add(me.birth.date);
				personInfo.add(me.birth.place.name);
				personInfo.add(me.death.date);
				personInfo.add(me.death.place.name);
				personInfo.add(me.defaultPhoto.id);
				gotoActivity(EditPersonAct.class, ACTIVITY_GOTO_EDITPERSON_INFO, personInfo, REQUEST_ACT_EDITPERSON);
			}
		});

		//拍照
		bTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chooser screen answers with TAKE or CHOOSE, which onActivityResult turns
				// into a camera or gallery request.
				gotoActivity(TakePhotoButtonsAct.class, REQUEST_ACT_TAKEPHOTOBUTTONS);
			}
		});
		
		bPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] title = {treeID, me.id, me.surname+me.name};
				gotoActivity(PhotosAct.class, ACTIVITY_GOTO_PHOTOS_INFO, title, REQUEST_ACT_PHOTOS);
			}
		});
		
		bEvent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Events get one underscore-joined string. For example, tree t1 and person p2 give
				// "t1_p2_" followed by surname and given name.
				String info = treeID+"_"+me.id+"_"+me.surname+me.name;
				gotoActivity(EventsAct.class, ACTIVITY_GOTO_EVENTS_INFO, info, REQUEST_ACT_EVENTS);
			}
		});
		
		bAddPerson.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chosen relation type comes back in REQUEST_ACT_ADDPERSONBUTTONS and is
				// checked against existing parents before the add screen opens.
				gotoActivity(AddPersonButtonsAct.class, REQUEST_ACT_ADDPERSONBUTTONS);
			}
		});
		
		
		bPersons.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The caller receives the literal PERSONS in place of a person id.
				exit("PERSONS");
			}
		});
		
		bUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// loadAllPersonData() reports through updateListener, whose onUpdateOK reloads
				// from the store.
				loadAllPersonData(updateListener);
			}
		});
		
		lvRelationship.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Title rows were added with an empty person id, so tapping one is ignored.
				// Tapping a relative returns that relative's id to the caller through exit().
				RelationshipAdapter.Item item = relationshipAdapter.getItem(position);
				//title rows carry no person id
				if(!item.personID.equals("")) exit(item.personID);
			}
		});
		
	}
	
	
	/**
	 * The tomorrow check runs before the today check, so tomorrow's text wins if both were true.
	 * If neither holds, the dialog has no message. Its one button leads to the send dialog.
	 */
	private void openBirthSmsDlg() {
		
		AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(R.string.birthsmsdlg_title);
		
		if(Tool.isTomorrowBirth(me.birth.date)) 
			dlg.setMessage(me.surname+me.name+"  "	+ getString(R.string.birthsmsdlg_msg1));
		else if(Tool.isTodayBirth(me.birth.date))  
			dlg.setMessage(me.surname+me.name+"  "	+ getString(R.string.birthsmsdlg_msg));
		
		dlg.setButton(getString(R.string.birthsmsdlg_button_send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openBirthSmsSendDlg();
			}
		});

		dlg.show();
		
	}
	
	
	/**
	 * The number field is prefilled by looking up contacts with the full name, and the text field
	 * with the default greeting resource.
	 */
	private void openBirthSmsSendDlg() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.setTitle(R.string.birthsmsdlg_title);
		View view = lif.inflate(R.layout.birthsmsdlg, null);
		final EditText etNum = (EditText)view.findViewById(R.id.EditTextBirthSmsNum);
		final EditText etText = (EditText)view.findViewById(R.id.EditTextBirthSmsText);
		etNum.setText(Tool.getContactsNumber(this, me.surname+me.name));
		etText.setText(R.string.birthsmsdlg_context);
		dlg.setView(view);
		// Both buttons start without listeners. A null listener on a dialog button just dismisses
		// the dialog, which is what Cancel keeps.
		dlg.setButton(getString(R.string.birthsmsdlg_button_send), (DialogInterface.OnClickListener)null);
		dlg.setButton2(getString(R.string.birthsmsdlg_button_cancel), (DialogInterface.OnClickListener)null);
		dlg.show();
		
		// Set after show so that an empty number keeps the dialog open.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String num = etNum.getText().toString().trim();
				if(num.equals("")) {
					etNum.requestFocus();
					viewShake(etNum);
				} else {
					// The text goes as one message with no sent or delivery intents. The dialog
					// closes only after the send call returns.
					SmsManager.getDefault().sendTextMessage(num, null, etText.getText().toString(), null, null);
					dlg.dismiss();
				}
			}
		});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		// This check runs for every returning request, before the switch. A request case below
		// that also calls update() can therefore start a second refresh.
		if(Tool.loadNeedUpdatePersonStores(PersonAct.this)) {
			Tool.saveNeedUpdatePersonStores(PersonAct.this, false);
			update();
		}
		
		switch(requestCode) {
			case REQUEST_ACT_ADDPERSONBUTTONS:
				switch(resultCode) {
					case RESULT_OK:
						if(data!=null) {
							
							// The extra is a relation type. For example, Father with tree t1 and
							// person p2 becomes "Father_t1_p2". A father or mother can be added
							// only while the matching related id is still empty.
							String addType = data.getStringExtra(ACTIVITY_RESULT);
							
							if(addType.equals("Father")) {
								if(me.father.relatedPersonId.equals("")) {
									gotoActivity(AddPersonAct.class, ACTIVITY_GOTO_ADDPERSON_ADDINFO, 
											addType + "_" + treeID +"_" + me.id, REQUEST_ACT_ADDPERSON);	
								} else {
									showToastDlg(getString(R.string.toast_dlg_alarm_title),
												 getString(R.string.toast_dlg_alarm_has_father_msg));
								}
							} else if(addType.equals("Mother")) {
								if(me.mother.relatedPersonId.equals("")) {
									gotoActivity(AddPersonAct.class, ACTIVITY_GOTO_ADDPERSON_ADDINFO, 
												 addType + "_" + treeID +"_" + me.id, REQUEST_ACT_ADDPERSON);			 
								} else {
									showToastDlg(getString(R.string.toast_dlg_alarm_title),
								    		 	 getString(R.string.toast_dlg_alarm_has_mother_msg));
								}
							} else gotoActivity(AddPersonAct.class, ACTIVITY_GOTO_ADDPERSON_ADDINFO, 
												addType + "_" + treeID +"_" + me.id, REQUEST_ACT_ADDPERSON);
							
		
						}
					break;
				}
				break;
			case REQUEST_ACT_ADDPERSON:
				switch(resultCode) {
					case RESULT_OK:
						// Adding a person marks both the trees store and the persons store for
						// refresh; edits and photos mark only the persons store.
						Tool.saveNeedUpdateTreesStores(PersonAct.this, true);
						Tool.saveNeedUpdatePersonsStores(PersonAct.this, true);
						update();
					break;
				}
				break;
			case REQUEST_ACT_EDITPERSON:
				switch(resultCode) {
					case RESULT_OK:
						Tool.saveNeedUpdatePersonsStores(PersonAct.this, true);
						update();
					break;
				}
				break;
			case REQUEST_ACT_PHOTOS:
				switch(resultCode) {
					case RESULT_OK:
						// PhotosAct returns OK after uploading a photo.
						Tool.saveNeedUpdatePersonsStores(PersonAct.this, true);
						update();
					break;
				}
				break;	
				
				
			case REQUEST_ACT_EXISTPHOTOS:
				switch(resultCode) {
					case RESULT_OK:
						// The chosen image URI is resolved to a file path through the MediaStore
						// DATA column, and that path is uploaded. A source without that column
						// gives no path, and the upload reports its failure.
						Uri uri = data.getData();
						// managedQuery ties the cursor's life to this activity, so it is not
						// closed here.
						Cursor cur = managedQuery(uri, null, null, null, null);
					    if (cur != null) {
					        cur.moveToFirst();
					        int column = cur.getColumnIndex(MediaStore.Images.Media.DATA);
					        String path = column < 0 ? "" : cur.getString(column);
					        // On success the persons store is marked and the person is refetched,
					        // so the new default photo can appear. On failure only a toast is
					        // shown.
					        uploadBitmap(path, treeID, me.id, new OnUpdateListener() {
								@Override
								public void onUpdateStart(String info) {}
								@Override
								public void onUpdateRunning(int progress, int max) {}
								@Override
								public void onUpdateOK(String info) {
									Tool.saveNeedUpdatePersonsStores(PersonAct.this, true);
									showToast(getString(R.string.upload_bitmap_ok));
									update();
								}
								@Override
								public void onUpdateNO(String info) {
									showToast(getString(R.string.upload_bitmap_no));
								}	
					        });
					    }
		
					break;
				}
				break;
			case REQUEST_ACT_IMAGECAPTURE:
				switch(resultCode) {
					case RESULT_OK:
						if (data != null) {
							
							// The captured image is read from the intent's data extra. A null
							// bitmap skips the save and the upload.
							Bitmap b = (Bitmap) data.getExtras().get("data");
							if(b!=null) {		
								// The bitmap is saved under IMAGES_PATH, in a folder named by the
								// person id, and that same path is what gets uploaded.
								String newfilename = getNewFileName();
								saveBitmap(b, newfilename, me.id);
								uploadBitmap(IMAGES_PATH+me.id+"/"+newfilename, treeID, me.id, new OnUpdateListener() {
									@Override
									public void onUpdateStart(String info) {}
									@Override
									public void onUpdateRunning(int progress, int max) {}
									@Override
									public void onUpdateOK(String info) {
										// info is taken as the local file path, and the file is
										// deleted whether the upload succeeded or failed. Delete
										// errors are swallowed so the toast still shows.
										try {
											File file = new File(info);
											if(file.exists()) file.delete();
										} catch(Exception e) {}
										showToast(getString(R.string.upload_bitmap_ok));
										update();
									}
									@Override
									public void onUpdateNO(String info) {
										try {
											File file = new File(info);
											if(file.exists()) file.delete();
										} catch(Exception e) {}
										showToast(getString(R.string.upload_bitmap_no));
									}	
								});
							}
						}	
					break;
				}
				break;		
				
			case REQUEST_ACT_TAKEPHOTOBUTTONS:
				switch(resultCode) {
					case RESULT_OK:
						if(data!=null) {	
							String info = data.getStringExtra(ACTIVITY_RESULT);
							// TAKE starts the camera, and CHOOSE opens a picker whose result comes
							// back as request REQUEST_ACT_EXISTPHOTOS. Any other value does nothing.
							if(info.equals("TAKE")) gotoImageCapture();
							else if(info.equals("CHOOSE")) {								
							    Intent intent = new Intent();
							    intent.setType("image/*");
							    intent.setAction(Intent.ACTION_GET_CONTENT);
							    startActivityForResult(Intent.createChooser(intent, null), REQUEST_ACT_EXISTPHOTOS);
							}
						}
					break;
				}
				break;	
				
		}
	}
	
	
	/**
	 * Returns the id as RESULT_OK and closes this screen. Both PERSONS and relative ids travel
	 * this way.
	 */
	protected void exit(String personID) {
		Intent intent = new Intent();
		intent.putExtra(ACTIVITY_RESULT, personID);
		setResult(RESULT_OK, intent);
		finish();
	}

	
	/**
	 * The progress overlay shown here is hidden only inside the posted runnable, which runs for
	 * blank, failed and good fetches alike.
	 */
	public void update() {
		showHideUpdateProgress(rlProgress, true);
		updatePersonFromServer(treeID, me.id, new OnUpdateListener() {
			@Override
			public void onUpdateStart(String info) {}
			@Override
			public void onUpdateRunning(int progress, int max) {}
			@Override
			public void onUpdateOK(final String info) {
				// The callback arrives on the worker thread. The extra getPerson calls below run
				// here; all further work is posted to the handler.
				// Other code queues ids in this static list. Each one is refetched and cached, and
				// the list is cleared even for ids whose fetch came back blank.
				for(String id:anotherNeedUpdateIDs) {
					String person = client.getPerson(treeID, id, Tool.loadUserTokenStores(PersonAct.this));
					if(!person.trim().equals("")) Tool.savePersonXMLStores(PersonAct.this, treeID, id, person);
				}
				anotherNeedUpdateIDs.clear();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A blank reply from the fetch is treated as a network failure.
						if(info.trim().equals("")) showToastDlg(PersonAct.this.getString(R.string.toast_dlg_alarm_title),
											PersonAct.this.getString(R.string.toast_dlg_alarm_net_msg));
						else {
							// Reparsing into the same me assigns only the fields whose elements
							// appear; any other field keeps its earlier value. The relation lists,
							// children and spouses are rebuilt.
							String res = parsePersonXML(info, me);
							if(res==null) {
								final String[] msg = parseErrorXml(info);	
						    	showToastDlg(msg[0], msg[1]);
							} else {
								updateViews();
							}
						}
						showHideUpdateProgress(rlProgress, false);
					}
				});
			}
			@Override
			public void onUpdateNO(String info) {}	
        });
	}
	
	
	/**
	 * The extra must be "treeId_personId". Neither id may contain an underscore, or the split
	 * gives the wrong parts.
	 */
	private void loadLocalPerson(Intent intent) {
		showHideUpdateProgress(rlProgress, true);
		me = new Person();
		String[] treeInfo = intent.getStringExtra(ACTIVITY_GOTO_PERSON_PERSONINFO).split("_");
		treeID = treeInfo[0];
		me.id = treeInfo[1];
		
		// Only the local store is read here; no network call happens at start.
		String person = Tool.loadPersonXMLStores(this, treeID, me.id);
		
		String res = parsePersonXML(person, me);
		if(res==null) {
			String[] msg = parseErrorXml(person);	
	    	showToastDlg(msg[0], msg[1]);
		} else {
		     updateViews();
		}
		// The load is synchronous, so the overlay is hidden straight away.
		showHideUpdateProgress(rlProgress, false);
		
	}
	
	
	
	/**
	 * Starts a new thread on every call. The raw reply goes to the listener even when it is blank,
	 * and only non-blank replies are cached. Only onUpdateOK is ever called.
	 */
	private void updatePersonFromServer(final String treeID, final String personID, final OnUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {				
	            
				String person = client.getPerson(treeID, personID, Tool.loadUserTokenStores(PersonAct.this));

				if(!person.trim().equals("")) {
					Tool.savePersonXMLStores(PersonAct.this, treeID, personID, person);
				}

				if(listener!=null) {
					listener.onUpdateOK(person);
				}
				
			}
        }).start();

	}
	
	
	
	/**
	 * Any exception is swallowed, so a failure partway leaves the later views unchanged.
	 */
	private void updateViews() {
		try{		
			tvPersonName.setText(me.surname+me.name);
			if(me.birth.date.trim().equals("")) tvPersonInfo.setText("");
			else tvPersonInfo.setText(getString(R.string.person_infos_birth)+me.birth.date);
			// The adapter rows were already rebuilt by updateRelationship() during the parse; this
			// only redraws the visible rows.
			lvRelationship.invalidateViews();
			
			
			// Both branches set the gender placeholder first. With a photo id, the placeholder
			// stays until the thread posts the bitmap. A gender other than "", Unknown, Male or
			// Female leaves the previous image.
			if(me.defaultPhoto.id.equals("")) {
				if(me.gender.equals("")||me.gender.equals("Unknown")) ivIcon.setImageResource(R.drawable.mugunknown);
				else if(me.gender.equals("Male")) ivIcon.setImageResource(R.drawable.mugmaledetail);
				else if(me.gender.equals("Female")) ivIcon.setImageResource(R.drawable.mugfemaledetail);
			} else { 			
				if(me.gender.equals("")||me.gender.equals("Unknown")) ivIcon.setImageResource(R.drawable.mugunknown);
				else if(me.gender.equals("Male")) ivIcon.setImageResource(R.drawable.mugmaledetail);
				else if(me.gender.equals("Female")) ivIcon.setImageResource(R.drawable.mugfemaledetail);
		
				// The cache lookup, the download and the save run on the thread; only showing the
				// photo is posted to the handler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The cache key is the attachment id plus ".jpg", kept in the person's
						// folder. The preview URL is fetched only when no cached copy loads.
						Bitmap bitmap = getBitmap(me.defaultPhoto.id+".jpg", me.id);	
						if(bitmap==null) {
							bitmap = client.downloadBitmapFromURL(me.defaultPhoto.previewLargeUrl);
							// A fresh download marks the persons store for refresh.
							if(bitmap!=null) Tool.saveNeedUpdatePersonsStores(PersonAct.this, true);
						}
						if(bitmap!=null) {
							final Bitmap photo = bitmap;
							handler.post(new Runnable() {
								@Override
								public void run() {
									ivIcon.setImageBitmap(photo);
								}
							});
							// Runs after the post, for cached and downloaded bitmaps alike.
							saveBitmap(bitmap, me.defaultPhoto.id+".jpg", me.id);
						}						
					}
				}).start();
			}
			
			
			//出生日圖標
			if(Tool.isTomorrowBirth(me.birth.date)) ivBirthIcon.setImageResource(R.drawable.birth_icon_ming);
			else if(Tool.isTodayBirth(me.birth.date)) ivBirthIcon.setImageResource(R.drawable.birth_icon);
			else ivBirthIcon.setImageResource(R.drawable.icon_kong);
			
		}catch(Exception e){}
	}
	
	
	
	/**
	 * Called from the Person end listener, so it runs inside parsePersonXML() on whichever thread
	 * parses. Each entry is split on "_" and must give exactly two parts. For example, "Father_p7"
	 * gives relation Father and id p7, while "Father_" splits to one part because the trailing
	 * empty string is dropped, so it is skipped.
	 */
	private void updateRelationship() {
		this.relationshipAdapter.clear();
		
		//parents
		relationshipAdapter.add("", "", "TITLE", getString(R.string.person_info_list_title_parent), "-", "");
		for(String s:parentsInfos) {
			String[] infos = s.split("_");
			if(infos.length==2) {
				// Only relatives whose XML is already cached get a row; the others are skipped
				// with no message.
				String xml = Tool.loadPersonXMLStores(this, treeID, infos[1]);
				if(!xml.equals("")) {
					// The nested parse overwrites the shared tmp fields and list. Their values are
					// read at once below, before the next iteration parses again.
					String res = getNameGenderIconnameIconurlFromXML(xml);	
					if(res==null) {
						String[] msg = parseErrorXml(xml);	
				    	showToastDlg(msg[0], msg[1]);
				    	continue;
					} else {
						relationshipAdapter.add(tmpNameGenderIconnameIconurl.get(2), 
												tmpNameGenderIconnameIconurl.get(3), 
												infos[0],
												tmpNameGenderIconnameIconurl.get(0), 
												tmpNameGenderIconnameIconurl.get(1),
												infos[1]);
					}	
				}
			}
		}
		
		//spouses
		relationshipAdapter.add("", "", "TITLE", getString(R.string.person_info_list_title_spouse), "-", "");
		// Spouse entries come from spouseInfos under their own title row, with the same two-part
		// rule and the same cached-only lookup.
		for(String s:spouseInfos) {
			String[] infos = s.split("_");
			if(infos.length==2) {
				String xml = Tool.loadPersonXMLStores(this, treeID, infos[1]);
				if(!xml.equals("")) {
					String res =getNameGenderIconnameIconurlFromXML(xml);	
					if(res==null) {
						String[] msg = parseErrorXml(xml);	
				    	showToastDlg(msg[0], msg[1]);
				    	continue;
					} else {
						relationshipAdapter.add(tmpNameGenderIconnameIconurl.get(2), 
												tmpNameGenderIconnameIconurl.get(3), 
												infos[0],
												tmpNameGenderIconnameIconurl.get(0), 
												tmpNameGenderIconnameIconurl.get(1),
												infos[1]);
					}
				}
			}
		}
		
	}

	
	/**
	 * Builds an android.sax tree for a Person document. Its text listeners copy the name, gender
	 * and default-photo fields into the tmp fields, and the root end listener packs them into
	 * tmpNameGenderIconnameIconurl. Returns "OK", or null when the parser throws a SAXException.
	 */
	private String getNameGenderIconnameIconurlFromXML(String xml) {
		String res = "OK";
		RootElement root = new RootElement(XML_NAMESPACE, "Person");	
		if(root!=null) {
	        
			
			Element name = root.getChild(XML_NAMESPACE, "GivenName");
			if(name!=null) {
				name.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpPersonName = body;
					}
				});
			}	
			Element surname = root.getChild(XML_NAMESPACE, "Surname");
			if(surname!=null) {
				surname.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpPersonSurname = body;
					}
				});
			}
			
			
			
			Element gender = root.getChild(XML_NAMESPACE, "Gender");
			if(gender!=null) {
				gender.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						tmpPersonGender = body;
					}
				});
			}
			
			
			
			Element personDefaultPhoto = root.getChild(XML_NAMESPACE, "DefaultPhoto");
			if(personDefaultPhoto!=null) {
				Element dpID = personDefaultPhoto.getChild(XML_NAMESPACE, "AttachmentId");
				if(dpID!=null) {
					dpID.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpPersonIconname = body;
						}
					});
				}	
				Element previewIconUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "PreviewIconUrl");
				if(previewIconUrl!=null) {		
					previewIconUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpPersonIconurl = body;
						}
					});	
				}
				Element previewSmallUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "PreviewSmallUrl");
				if(previewSmallUrl!=null) {
					previewSmallUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpPersonSmallurl = body;
						}
					});
				}
				Element previewLargeUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "Url");
				if(previewLargeUrl!=null) {
					previewLargeUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpPersonLargeurl = body;
						}
					});
				}
			}
			
		
			// The start listener runs before any child text, so the reset happens before values
			// are written.
			root.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					tmpNameGenderIconnameIconurl.clear();
					// A person without one of the elements gets "" there, not the last person's value.
					tmpPersonSurname = tmpPersonName = tmpPersonGender = tmpPersonIconname = "";
					tmpPersonIconurl = tmpPersonSmallurl = tmpPersonLargeurl = "";
				}
				@Override
				public void end() {
					// This order defines the indexes that updateRelationship() reads: 0 name, 1
					// gender, 2 attachment id, 3 icon url.
					tmpNameGenderIconnameIconurl.add(tmpPersonSurname+tmpPersonName);
					tmpNameGenderIconnameIconurl.add(tmpPersonGender);
					tmpNameGenderIconnameIconurl.add(tmpPersonIconname);
					tmpNameGenderIconnameIconurl.add(tmpPersonIconurl);
					tmpNameGenderIconnameIconurl.add(tmpPersonSmallurl);
					tmpNameGenderIconnameIconurl.add(tmpPersonLargeurl);
				}
			});
						
			
			try {
				// A new parser is built on each call, so concurrent calls do not share a reader.
				// They do share the tmp fields.
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				//external entities are not resolved
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {}
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			} catch (SAXException s) {	res = null;         
			} catch (ParserConfigurationException | FactoryConfigurationError | IOException e) {}
		}
		return res;		
	}	

	
	/**
	 * Registers listeners that write straight into p as each element's text ends. The parse is
	 * synchronous, so p, the relation lists and the adapter are all updated before this returns.
	 * Returns "OK", or null on a SAXException.
	 */
	private String parsePersonXML(String xml, final Person p) {
		String res = "OK";
		RootElement root = new RootElement(XML_NAMESPACE, "Person");	
		if(root!=null) {
	        
			// Overwrites the id that loadLocalPerson() took from the intent with the one in the
			// document.
			Element id = root.getChild(XML_NAMESPACE, "PersonId");
			if(id!=null) {
				id.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						p.id = body;
					}
				});
			}
			
			Element name = root.getChild(XML_NAMESPACE, "GivenName");
			if(name!=null) {
				name.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						p.name = body;
					}
				});
			}
	
			Element surname = root.getChild(XML_NAMESPACE, "Surname");
			if(surname!=null) {
				surname.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						p.surname = body;
					}
				});
			}
			
			Element gender = root.getChild(XML_NAMESPACE, "Gender");
			if(gender!=null) {
				gender.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						p.gender = body;
					}
				});
			}
			
			Element birth = root.getChild(XML_NAMESPACE, "Birth");		
			if(birth!=null) {
				Element birthDate = birth.getChild(XML_NAMESPACE, "Date");
				if(birthDate!=null) {
					birthDate.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.birth.date = body;
						}
					}); 
				}
				
				Element birthDateNormalized = birth.getChild(XML_NAMESPACE, "DateNormalized");
				if(birthDateNormalized!=null) {
					birthDateNormalized.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.birth.dateNormalized = body;
						}
					}); 
				}
				
				Element birthPlace = birth.getChild(XML_NAMESPACE, "Place");
				if(birthPlace!=null) {
					Element birthPlaceName = birthPlace.getChild(XML_NAMESPACE, "Name");
					if(birthPlaceName!=null) {
						birthPlaceName.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								p.birth.place.name = body;
							}
						}); 
					}
				}
			}
			
			Element death = root.getChild(XML_NAMESPACE, "Death");
			if(death!=null) {
				Element deathDate = death.getChild(XML_NAMESPACE, "Date");
				if(deathDate!=null) {
					deathDate.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.death.date = body;
						}
					}); 
				}
				
				Element deathDateNormalized = death.getChild(XML_NAMESPACE, "DateNormalized");
				if(deathDateNormalized!=null) {
					deathDateNormalized.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.death.dateNormalized = body;
						}
					}); 
				}
				
				Element deathPlace = death.getChild(XML_NAMESPACE, "Place");
				if(deathPlace!=null) {
					Element deathPlaceName = deathPlace.getChild(XML_NAMESPACE, "Name");
					if(deathPlaceName!=null) {
						deathPlaceName.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								p.death.place.name = body;
							}
						}); 
					}
				}
			}
				
			Element father = root.getChild(XML_NAMESPACE, "Father");
			if(father!=null) {
				Element fatherRelatedPersonId = father.getChild(XML_NAMESPACE, "RelatedPersonId");
				if(fatherRelatedPersonId!=null) {
					fatherRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.father.relatedPersonId = body;
						}
					}); 
				}
							
				Element fatherRelation = father.getChild(XML_NAMESPACE, "Relation");
				if(fatherRelation!=null) {
					fatherRelation.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.father.relation = body;
						}
					}); 
				}
				
				// The end listener fires after the Father element's children, so both the relation
				// and the related id are already set. For example, relation Father with id p7 adds
				// "Father_p7".
				father.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						parentsInfos.add(p.father.relation + "_" + p.father.relatedPersonId);
					}
				});
			}
			
			
			Element mother = root.getChild(XML_NAMESPACE, "Mother");
			if(mother!=null) {
				Element motherRelatedPersonId = mother.getChild(XML_NAMESPACE, "RelatedPersonId");
				if(motherRelatedPersonId!=null) {
					motherRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.mother.relatedPersonId = body;
						}
					}); 
				}
				
				Element motherRelation = mother.getChild(XML_NAMESPACE, "Relation");
				if(motherRelation!=null) {
					motherRelation.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.mother.relation = body;
						}
					}); 
				}
				
				// Same as the father: once Mother ends, its relation and related id are added to
				// parentsInfos.
				mother.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						parentsInfos.add(p.mother.relation + "_" + p.mother.relatedPersonId);
					}
				});
			}
		
			
			
			Element spouse = root.getChild(XML_NAMESPACE, "Spouse");
			if(spouse!=null) {
				Element spouseRelatedPersonId = spouse.getChild(XML_NAMESPACE, "RelatedPersonId");
				if(spouseRelatedPersonId!=null) {
					spouseRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							 p.spouse.relatedPersonId = body;
						}
					}); 
				}
				
				Element spouseRelation = spouse.getChild(XML_NAMESPACE, "Relation");
				if(spouseRelation!=null) {
					spouseRelation.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							 p.spouse.relation = body;
						}
					}); 
				}
				
				// A single Spouse element gives one entry in spouseInfos but is not added to
				// p.spouses.
				spouse.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						spouseInfos.add(p.spouse.relation + "_" + p.spouse.relatedPersonId);
					}
				});
			}
			

			// Spouses may hold repeated Relationship elements. The child text listeners
			// dereference tmpRelationship, so they rely on the start listener below having created
			// it.
			Element spouses = root.getChild(XML_NAMESPACE, "Spouses");
			if(spouses!=null) {
				Element spousesRelationship = spouses.getChild(XML_NAMESPACE, "Relationship");
				if(spousesRelationship!=null) {
					Element spousesRelatedPersonId = spousesRelationship.getChild(XML_NAMESPACE, "RelatedPersonId");
					if(spousesRelatedPersonId!=null) {
						spousesRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								tmpRelationship.relatedPersonId = body;
							}
						}); 
					}
					
					Element spousesRelation = spousesRelationship.getChild(XML_NAMESPACE, "Relation");
					if(spousesRelation!=null) {
						spousesRelation.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								tmpRelationship.relation = body;
							}
						}); 
					}
					spousesRelationship.setElementListener(new ElementListener() {
						@Override
						public void start(Attributes attributes) {
							tmpRelationship = new Relationship();
						}
						@Override
						public void end() {
							p.spouses.add(tmpRelationship);
							spouseInfos.add(tmpRelationship.relation + "_" + tmpRelationship.relatedPersonId);
							tmpRelationship = null;
						}
					});
				}
			}		
			

			// Each Relationship under Children becomes a fresh Relationship object appended to
			// p.children, using the same create, fill and append cycle as Spouses.
			Element children = root.getChild(XML_NAMESPACE, "Children");
			if(children!=null) {
				Element childrenRelationship = children.getChild(XML_NAMESPACE, "Relationship");
				if(childrenRelationship!=null) {
					Element childrenRelatedPersonId = childrenRelationship.getChild(XML_NAMESPACE, "RelatedPersonId");
					if(childrenRelatedPersonId!=null) {
						childrenRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								tmpRelationship.relatedPersonId = body;
							}
						}); 
					}
					
					Element childrenRelation = childrenRelationship.getChild(XML_NAMESPACE, "Relation");
					if(childrenRelation!=null) {
						childrenRelation.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								tmpRelationship.relation = body;
							}
						}); 
					}
					childrenRelationship.setElementListener(new ElementListener() {
						@Override
						public void start(Attributes attributes) {
							tmpRelationship = new Relationship();
						}
						@Override
						public void end() {
							p.children.add(tmpRelationship);
							spouseInfos.add(tmpRelationship.relation + "_" + tmpRelationship.relatedPersonId);
							tmpRelationship = null;
						}
					});
				}
			}
			
			
			// Fills p.defaultPhoto. An empty attachment id leads updateViews() to show only the
			// gender placeholder.
			Element personDefaultPhoto = root.getChild(XML_NAMESPACE, "DefaultPhoto");
			if(personDefaultPhoto!=null) {
				Element dpID = personDefaultPhoto.getChild(XML_NAMESPACE, "AttachmentId");
				if(dpID!=null) {
					dpID.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.defaultPhoto.id = body;
						}
					});
				}	
				Element previewIconUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "PreviewIconUrl");
				if(previewIconUrl!=null) {		
					previewIconUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.defaultPhoto.previewIconUrl = body;
						}
					});	
				}
				Element previewSmallUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "PreviewSmallUrl");
				if(previewSmallUrl!=null) {
					previewSmallUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.defaultPhoto.previewSmallUrl = body;
						}
					});
				}
				Element previewLargeUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "Url");
				if(previewLargeUrl!=null) {
					previewLargeUrl.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							p.defaultPhoto.previewLargeUrl = body;
						}
					});
				}
			}
			
	
			// Each parse first clears the children and spouses lists and both relation lists, so
			// a reparse after update() rebuilds them instead of appending to them. When the Person
			// element ends, updateRelationship() rebuilds the list rows from those lists.
			root.setElementListener(new ElementListener() {
				@Override
				public void start(Attributes attributes) {
					p.children.clear();
					p.spouses.clear();
					parentsInfos.clear();
					spouseInfos.clear();
				}
				@Override
				public void end() {
					updateRelationship();
				}
			});
			
			
			
			// Every listener above fires during this call, including updateRelationship() at the
			// Person end. A parse error partway leaves any fields already written in place.
			try {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				//external entities are not resolved
				try {
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException e) {}
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			} catch (SAXException s) {	res = null;         
			} catch (ParserConfigurationException | FactoryConfigurationError | IOException e) {}
		}
		return res;			           
	}


}
