/*
 * Shows the people of one family tree in a list and lets the user open a person, take or pick a
 * photo, or refresh the list. The tree id and name arrive in the starting intent, and persons XML
 * stored for that tree is parsed into personArrayList, which the adapter shares. updateViews then
 * redraws the list from it. Refreshing fetches XML on a worker thread, stores it when it is not
 * blank, and reparses it in a runnable posted to handler. showedPersonsID keeps a stack of opened
 * person ids so that cancelling a person screen can step back to the one before.
 */
package scl.android.app.ttg.acty;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.adap.PersonsItemAdapter;
import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.objs.Person;
import scl.android.app.ttg.tool.Tool;

public class PersonsAct extends RootAct {

	private TextView tvOwnerTreeName = null;
	private ListView lvPersons = null;
	private Button bBack = null;
	private Button bPhoto = null;
	private Button bMyInfo = null;
	private Button bUpdate = null;
	
	private String treeID = "";
	private String treeName = "";
		
	/**
	 * Holds the parsed persons. parsePersonsXML clears and refills this same instance, which the
	 * adapter was built with, so list view positions index straight into it.
	 */
	private ArrayList<Person> personArrayList = null;
	private PersonsItemAdapter personsItemAdapter = null;
	/**
	 * Stack of person ids opened from this screen, newest last. gotoActById and gotoActByPersonId
	 * push onto it and onActivityResult pops.
	 */
	private ArrayList<String> showedPersonsID = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.persons);
				
		loadSet();
		
		// Must follow loadSet, which creates the views, the list and the adapter that
		// loadLocalPersons fills.
		loadLocalPersons(getIntent());
	}
	
	private void loadSet() {
		rlStatus = (RelativeLayout)findViewById(R.id.RelativeLayoutPersonsStatus);				
		rlProgress = (RelativeLayout)findViewById(R.id.RelativeLayoutProgress);		
		
		tvOwnerTreeName = (TextView)findViewById(R.id.TextViewPersonsOwnerTreeName);
		lvPersons = (ListView)findViewById(R.id.ListViewPersons);		
		bBack = (Button)findViewById(R.id.ButtonPersonsBack);
		bPhoto = (Button)findViewById(R.id.ButtonPersonsPhoto);
		bMyInfo = (Button)findViewById(R.id.ButtonPersonsMyInfo);
		bUpdate = (Button)findViewById(R.id.ButtonPersonsUpdate);
						
		// The status bar starts visible and the progress overlay hidden; showHideUpdateProgress
		// toggles the overlay during loads.
		rlStatus.setVisibility(View.VISIBLE);		
		rlProgress.setVisibility(View.INVISIBLE);

		personArrayList = new ArrayList<Person>();
		personsItemAdapter = new PersonsItemAdapter(this, personArrayList);
		
		showedPersonsID = new ArrayList<String>();
		
		setButtonClickBackground(bBack, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bPhoto, R.drawable.zxj, R.drawable.zxj_b);
		setButtonClickBackground(bMyInfo, R.drawable.homepersonicon, R.drawable.homepersonicon_b);
		setButtonClickBackground(bUpdate, R.drawable.zupdate, R.drawable.zupdate_b);
		lvPersons.setAdapter(personsItemAdapter);
		
		bBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				exit();				
			}
		});
		
		bPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoActivity(TakePhotoButtonsAct.class, REQUEST_ACT_TAKEPHOTOBUTTONS);
			}
		});
		
		bMyInfo.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Opens the person at position 0, the first in the list; nothing happens while the
				// list is empty.
				gotoActById(0);
			}
		});
		
		bUpdate.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// updateListener handles the reply of loadAllPersonData; its onUpdateOK decides
				// what the returned key means.
				loadAllPersonData(updateListener);
			}
		});
		
		lvPersons.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {				 
				 gotoActById(pos);
			}
		});
	}
	
	/**
	 * Opens the person at the given list position and pushes its id on the stack. The extra joins
	 * the tree and person ids with an underscore, so tree 12 and person 7 give 12_7. An empty list
	 * makes this do nothing.
	 */
	private void gotoActById(int pos) {
		if (personArrayList.size() > 0) {
			Person person = personArrayList.get(pos);			
			showedPersonsID.add(person.id);
			gotoActivity(PersonAct.class, ACTIVITY_GOTO_PERSON_PERSONINFO, treeID+"_"+person.id, REQUEST_ACT_PERSON);
		}
	}

	/**
	 * Same as gotoActById but for a known id with no list lookup, so the id need not be in the
	 * current list.
	 */
	private void gotoActByPersonId(String personID) {					
		showedPersonsID.add(personID);
		gotoActivity(PersonAct.class, ACTIVITY_GOTO_PERSON_PERSONINFO, treeID+"_"+personID, REQUEST_ACT_PERSON);							
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Checked for every returning request. The stored flag is cleared before update is called,
		// so the server refresh runs once per setting of the flag.
		if (Tool.loadNeedUpdatePersonsStores(this)) {
			Tool.saveNeedUpdatePersonsStores(this, false);
			update();
		}
		
		switch (requestCode) {
		case REQUEST_ACT_PERSON:
			switch (resultCode) {
			case RESULT_CANCELED:
				// Step back to the previously shown person
				if (showedPersonsID.size() <= 1) {
					showedPersonsID.clear();
				}
				else {
					// Pops the person that was just closed and reopens the one below it. Because
					// gotoActByPersonId pushes that id again, it is removed once more so it
					// appears only once. With [A, B, C], C is removed, B is opened making [A, B,
					// B], and index 1 is removed, leaving [A, B].
					int gotoPos = showedPersonsID.size() - 1;
					showedPersonsID.remove(gotoPos);
					gotoPos = showedPersonsID.size() - 1;
					String personId = showedPersonsID.get(gotoPos);
					gotoActByPersonId(personId);
					showedPersonsID.remove(gotoPos);
				}
				break;
			case RESULT_OK:
				if (data != null) {
		    		String personID = data.getStringExtra(ACTIVITY_RESULT);    				    			
		    		// The person screen returns either the marker PERSONS, meaning stay on this
		    		// list with an empty stack, or the id of another person to open next.
		    		if (personID.equals("PERSONS")) {
		    			showedPersonsID.clear();
		    		}
		    		else {
		    			gotoActByPersonId(personID);
					}    				    		
		    	}
				break;
			default:
				break;
			}
			break;
		case REQUEST_ACT_TAKEPHOTOBUTTONS:
			switch (resultCode) {			
			case RESULT_OK:    	        		
	    		if (data != null) {
	    			String info = data.getStringExtra(ACTIVITY_RESULT);
	    			// "TAKE" opens the camera and "CHOOSE" opens a gallery picker, whose result
	    			// arrives as request REQUEST_ACT_EXISTPHOTOS.
	    			if (info.equals("TAKE")) {
	    				gotoImageCapture();
	    			}
	    			else if (info.equals("CHOOSE")) {    				
	    				Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
	    		    	intent.setType("image/*");
	    		    	startActivityForResult(Intent.createChooser(intent, null), REQUEST_ACT_EXISTPHOTOS); 
					}    				    		
	    		}
	    		break;           
	        case RESULT_CANCELED:    	
	        	break;
			}
	        break;
		case REQUEST_ACT_EXISTPHOTOS:		        		
			switch (resultCode) {
			case RESULT_OK:    		    			
				Uri uri = data.getData();
								        			        							                				                					                	
				// The picked content URI is resolved to a file path through the media DATA column.
				// The photo is uploaded under "Common", not under a person. A source without that
				// column gives no path, and the upload reports its failure.
				Cursor cur = managedQuery(uri, null, null, null, null);  
				if (cur != null) {  
					cur.moveToFirst();  
					int column = cur.getColumnIndex(MediaStore.Images.Media.DATA);
					String path = column < 0 ? "" : cur.getString(column);	    							
					uploadBitmap(path, treeID, "Common", new OnUpdateListener() {	    							
						@Override
						public void onUpdateStart(String key) {}
						@Override
						public void onUpdateRunning(int val, int max) {}
						@Override
						public void onUpdateOK(String key) {
							showToast(getString(R.string.upload_bitmap_ok));
						}
						@Override
						public void onUpdateNO(String key) {
							showToast(getString(R.string.upload_bitmap_no));
						}
					});							    	
				}	                
				break;        	        		
			case RESULT_CANCELED:        		        		

				break;
			}
			break;
		case REQUEST_ACT_IMAGECAPTURE:
			switch (resultCode) {
			case RESULT_OK:    	        		
	    		if (data != null) {
	    			// The camera result carries the picture as a Bitmap in the data extra. It is
	    			// saved under Common with a fresh file name, and that same path is uploaded.
	    			Bitmap b = (Bitmap) data.getExtras().get("data");	    			
	    			if (b != null) {	    				
	    				String newfilename = getNewFileName();
	    				saveBitmap(b, newfilename, "Common");
	    				uploadBitmap(IMAGES_PATH+"Common"+"/"+newfilename, treeID, "Common", new OnUpdateListener() {							
    						@Override
    						public void onUpdateStart(String key) {}
    						@Override
    						public void onUpdateRunning(int val, int max) {}
    						@Override
    						public void onUpdateOK(String key) {
    							showToast(getString(R.string.upload_bitmap_ok));
    						}
    						@Override
    						public void onUpdateNO(String key) {    							
    							// On a failed upload the file named by key is deleted, ignoring
    							// any error, before the failure toast is shown.
    							try {
    								File file = new File(key);
    								if (file.exists()) {
    									file.delete();
    								}
    							}
    							catch (Exception e) {								
    							}		    							
    							showToast(getString(R.string.upload_bitmap_no));    	
    						}
    					});
	    			}
	    		}    	    		
	    		break;           
	        case RESULT_CANCELED:    	        
	        	break;
			}
			break;
		default:
			break;
		}
	}
		
	/**
	 * Reply handler for loadAllPersonData; only onUpdateOK acts on the reply.
	 */
	private OnUpdateListener updateListener = new OnUpdateListener() {				
		@Override
		public void onUpdateStart(String key) {
		}
		
		@Override
		public void onUpdateRunning(final int val, final int max) {
		}
		
		@Override
		public void onUpdateOK(final String key) {
			// key is read as an integer with -1 as the fallback, so a key that is not a number, or
			// is -1, does nothing. A key of 0 shows the network alarm dialog. Any other number
			// rereads the tree's stored XML and either shows the error text when parsing fails or
			// redraws the list through handler.
			if (Tool.stringToInteger(key, -1) != -1) {
				if (Tool.stringToInteger(key, -1) == 0) {
					showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_net_msg));
				}
				else {
					String persons = Tool.loadPersonsXMLStores(PersonsAct.this, treeID);
					String res = parsePersonsXML(persons);
					if (res == null) {
						String[] msg = parseErrorXml(persons);
						showToastDlg(msg[0], msg[1]);								
					}
					else {
						handler.post(new Runnable() {
							@Override
							public void run() {								
								updateViews();																	
							}
						});						
					}
				}
			}
		}
		
		@Override
		public void onUpdateNO(String key) {
		}
	};

	/**
	 * Shows the progress overlay, fetches the tree's persons on a worker thread and handles the
	 * reply in a runnable posted to handler. A blank reply shows the network alarm. Otherwise the
	 * reply is parsed, and either its error fields are shown or the list is redrawn. The overlay
	 * is hidden in every branch.
	 */
	public void update() {
		showHideUpdateProgress(rlProgress, true);
		updatePersonsFromServer(treeID, new OnUpdateListener() {
			@Override
			public void onUpdateStart(String info) {			
				
			}

			@Override
			public void onUpdateRunning(int progress, int max) {

			}

			@Override
			public void onUpdateOK(final String info) {
				handler.post(new Runnable() {								
					@Override
					public void run() {		
						if (info.trim().equals("")) {
							showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_net_msg));
						}
						else {								
							String res = parsePersonsXML(info);
							if (res == null) {
								String[] msg = parseErrorXml(info);
								showToastDlg(msg[0], msg[1]);								
							}
							else {
								updateViews();								
							}
						}
						
						showHideUpdateProgress(rlProgress, false);
					}
				});
			}

			@Override
			public void onUpdateNO(String info) {
				
			}
		});
	}
	
	private void loadLocalPersons(Intent intent) {
		showHideUpdateProgress(rlProgress, true);
		// The extra holds the tree id and name joined by an underscore, so 12_Smith gives id 12
		// and name Smith.
		String[] treeInfo = intent.getStringExtra(ACTIVITY_GOTO_PERSONS_TREEINFO).split("_");
		treeID = treeInfo[0];
		treeName = treeInfo[1];
		tvOwnerTreeName.setText(treeName);
		
		// Reads what an earlier server fetch stored for this tree, so the list shows without a
		// network call. A null result from the parser means the text was not persons XML, and the
		// error XML fields are shown instead.
		String persons = Tool.loadPersonsXMLStores(this, treeID);
		String res = parsePersonsXML(persons);
		if (res == null) {
			String[] msg = parseErrorXml(persons);
			showToastDlg(msg[0], msg[1]);
		}
		else {				
			updateViews();													
		}		
		
		showHideUpdateProgress(rlProgress, false);		
	}
	
	/**
	 * Runs the network call on a new thread. A blank reply is not stored, so earlier saved data is
	 * kept, but it is still passed to the listener on this worker thread. Callers must post any UI
	 * work themselves.
	 */
	private void updatePersonsFromServer(final String treeID, final OnUpdateListener listener) {						
		new Thread(new Runnable() {					
			@Override
			public void run() {
				String persons = client.getPersons(treeID, Tool.loadUserTokenStores(PersonsAct.this));				
				
				if (!persons.trim().equals("")) {
					Tool.savePersonsXMLStores(PersonsAct.this, treeID, persons);		
				}
				
				if (listener != null) {									
					listener.onUpdateOK(persons);
				}
			}
		}).start();
	}
	
	/**
	 * The adapter gets the same list instance it already holds, and invalidateViews makes the
	 * visible rows redraw from it.
	 */
	private void updateViews() {
		try{
		personsItemAdapter.updatePersonArrayList(personArrayList);
		lvPersons.invalidateViews();
		}catch(Exception e){
		}
	}
		
	/**
	 * The Person being filled while the parser is inside one Person element. The listeners below
	 * share it: it is created at the element's start and set back to null after it is added.
	 */
	private Person newPerson = null;
	/**
	 * Clears personArrayList, registers android.sax listeners for ArrayOfPerson/Person and its
	 * children, then runs a SAX parse of xml. Each Person start creates newPerson, the child
	 * end-text listeners copy text into its fields, and the Person end appends it. Returns null
	 * only on a SAXException, which callers treat as an error reply. Other parser or IO exceptions
	 * still return OK, with whatever persons were added before the failure.
	 */
	private String parsePersonsXML(String xml) {
		RootElement root = new RootElement(XML_NAMESPACE, "ArrayOfPerson");
		if (root != null) {
			personArrayList.clear();			
			Element personNode = root.getChild(XML_NAMESPACE, "Person");
			if (personNode != null) {
				// N O D E : PE R S O N
				personNode.setStartElementListener(new StartElementListener() {					
					@Override
					public void start(Attributes attributes) {
						newPerson = new Person();						
					}
				});
				
				Element personId = personNode.getChild(XML_NAMESPACE, "PersonId");
				if (personId != null) {
					// N O D E : PE R S O N I D
					personId.setEndTextElementListener(new EndTextElementListener() {						
						@Override
						public void end(String body) {
							newPerson.id = body;					
						}
					});
				}
				
				Element personName = personNode.getChild(XML_NAMESPACE, "GivenName");
				if (personName != null) {
					// N O D E : PE R S O N N A M E
					personName.setEndTextElementListener(new EndTextElementListener() {						
						@Override
						public void end(String body) {
							newPerson.name = body;					
						}
					});
				}
				
				Element personSurname = personNode.getChild(XML_NAMESPACE, "Surname");
				if (personSurname != null) {
					// N O D E : PE R S O N S U R N A M E
					personSurname.setEndTextElementListener(new EndTextElementListener() {						
						@Override
						public void end(String body) {
							newPerson.surname = body;					
						}
					});
				}
				
				Element genderNode = personNode.getChild(XML_NAMESPACE, "Gender");
				if (genderNode != null) {
					// N O D E : PE R S O N G E N D E R
					genderNode.setEndTextElementListener(new EndTextElementListener() {						
						@Override
						public void end(String body) {
							newPerson.gender = body;					
						}
					});
				}
				
				Element birthNode = personNode.getChild(XML_NAMESPACE, "Birth");
				if (birthNode != null) {
					// N O D E : PE R S O N B I R T H
					Element birthDate = birthNode.getChild(XML_NAMESPACE, "Date");
					if (birthDate != null) {
						// N O D E : PE R S O N B I R T H D A T E
						birthDate.setEndTextElementListener(new EndTextElementListener() {						
							@Override
							public void end(String body) {
								newPerson.birth.date = body;				
							}
						});
					}
					
					Element birthDateNormalized = birthNode.getChild(XML_NAMESPACE, "DateNormalized");
					if (birthDateNormalized != null) {
						// N O D E : PE R S O N B I R T H D A T E N O R M A L I Z E D
						birthDateNormalized.setEndTextElementListener(new EndTextElementListener() {						
							@Override
							public void end(String body) {
								newPerson.birth.dateNormalized = body;					
							}
						});
					}
					
					Element birthPlace = birthNode.getChild(XML_NAMESPACE, "Place");
					if (birthPlace != null) {
						// N O D E : PE R S O N B I R T H P L A C E
						Element birthPlaceName = birthPlace.getChild(XML_NAMESPACE, "Name");
						if (birthPlaceName != null) {
							// N O D E : PE R S O N B I R T H P L A C E N A M E
							birthPlaceName.setEndTextElementListener(new EndTextElementListener() {						
								@Override
								public void end(String body) {
									newPerson.birth.place.name = body;					
								}
							});
						}						
					}
				}
								
				Element personDefaultPhoto = personNode.getChild(XML_NAMESPACE, "DefaultPhoto");
				if (personDefaultPhoto != null) {
					// N O D E : PE R S O N P H O T O
					Element dpID = personDefaultPhoto.getChild(XML_NAMESPACE, "AttachmentId");
					if (dpID != null) {
						// N O D E : PE R S O N P H O T O I D
						dpID.setEndTextElementListener(new EndTextElementListener() {						
							@Override
							public void end(String body) {
								newPerson.defaultPhoto.id = body;					
							}
						});
					}
					
					Element previewLargeUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "Url");
					if (previewLargeUrl != null) {
						// N O D E : PE R S O N P H O T O U R L
						previewLargeUrl.setEndTextElementListener(new EndTextElementListener() {						
							@Override
							public void end(String body) {
								newPerson.defaultPhoto.previewLargeUrl = body;					
							}
						});
					}						
				}
				
				// Fires after all child elements of a Person have ended, so the appended Person
				// has every field the XML gave. A Person element with no matching children is
				// still added.
				personNode.setEndElementListener(new EndElementListener() {					
					@Override
					public void end() {
						personArrayList.add(newPerson);
						newPerson = null;
					}
				});
			}
						
			try {
				InputSource is = new InputSource(Tool.stringToInputStream(xml));
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(root.getContentHandler());
				
				// Parsing is synchronous, so the list is complete when this call returns.
				xr.parse(is);		
			}
			catch (SAXException e1) {	
				return null;
			}
			catch (ParserConfigurationException e) {
			}
			catch (FactoryConfigurationError e) {
			}
			catch (IOException e) {
			}
		}
		
		return "OK";
	}
}
