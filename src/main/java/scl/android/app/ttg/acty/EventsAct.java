/*
 * Shows the list of events for one person and keeps it in step with the server. onCreate binds the
 * views and reads the tree ID, person ID and name from an intent extra. It then fetches the events
 * on a worker thread. The raw XML reply is posted to the UI thread through handler, parsed with
 * android.sax listeners into eventsItemAdapter, and the list is redrawn. The add button and list
 * rows open other screens for a result, and a RESULT_OK reply triggers the same fetch again.
 * Parsing shares the tmpEvent fields between listeners: each child element writes one field as it
 * closes, and the close of its Event adds all five to the adapter.
 */
package scl.android.app.ttg.acty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.adap.EventsItemAdapter;
import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.tool.Tool;

/**
 * 事件界面
 */
public class EventsAct extends RootAct {
	private TextView tvTitle = null;
	private Button bBack = null, bAdd = null;
	private ListView lvEvents = null;
	private EventsItemAdapter eventsItemAdapter = null;
	
	private String treeID = "", personID = "", personName = "";
	/**
	 * Scratch values written by the parse listeners and read when an Event element ends. They are
	 * not reset between events, so an Event without some child keeps the value left by the
	 * previous one.
	 */
	private String tmpEventID = "", tmpEventType = "", tmpEventDate = "", tmpEventPlace = "", tmpEventDescription = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.events);
		
		loadSet();
		// loadSet must run first, because it fills treeID and personID, which the fetch sends, and
		// creates the adapter that the parse fills.
		loadLocalPersonEvents();
	}
	
	private void loadSet() {
		rlProgress = (RelativeLayout)findViewById(R.id.RelativeLayoutProgress);
		
		tvTitle = (TextView)findViewById(R.id.TextViewEventsTitle);
		bBack = (Button)findViewById(R.id.ButtonEventsTitleBack);
		bAdd = (Button)findViewById(R.id.ButtonEventsTitleAdd);
		lvEvents = (ListView)findViewById(R.id.ListViewEvents);
		
		rlProgress.setVisibility(View.INVISIBLE);
		
		eventsItemAdapter = new EventsItemAdapter(this);
		lvEvents.setAdapter(eventsItemAdapter);
		
		// The extra is three parts joined by "_": "7_42_Ann" gives treeID "7", personID "42" and
		// title "Ann". A name containing "_" yields more than three parts, so the IDs stay empty
		// and the title keeps its layout text.
		String [] infos = getIntent().getStringExtra(ACTIVITY_GOTO_EVENTS_INFO).split("_");
		if (infos.length == 3) {
			treeID = infos[0];
			personID = infos[1];
			personName = infos[2];
			tvTitle.setText(personName);
		}
		
		setButtonClickBackground(bBack, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bAdd, R.drawable.z_button_2, R.drawable.z_button_2_b);
		
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add screen receives only the tree and person IDs, in that order.
				ArrayList<String> infos = new ArrayList<String>();
				
				infos.add(treeID);
				infos.add(personID);
				
				gotoActivity(AddEventAct.class, ACTIVITY_GOTO_ADDEVENT_INFO, infos, REQUEST_ACT_ADDEVENT);
			}
		});
		
		lvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				// The edit screen receives eight strings in this fixed order: tree, person, event
				// ID, type, date, place, description and person name.
				ArrayList<String> infos = new ArrayList<String>();
				EventsItemAdapter.Item item = eventsItemAdapter.getItem(pos);
				
				infos.add(treeID);
				infos.add(personID);
				infos.add(item.id);
				infos.add(item.type);
				infos.add(item.date);
				infos.add(item.place);
				infos.add(item.description);
				infos.add(personName);
				
				gotoActivity(EditEventAct.class, ACTIVITY_GOTO_EDITEVENT_INFO, infos, REQUEST_ACT_EDITEVENT);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only RESULT_OK acts. Any other result code leaves the list as it is, with no flags saved
		// and no refetch.
		switch (resultCode) {
		case Activity.RESULT_OK:
			Tool.saveNeedUpdatePersonStores(this, true);
			Tool.saveNeedUpdatePersonsStores(this, true);
			update();
			break;
		}
	}
	
	/**
	 * Shows the progress overlay, fetches the events and handles the reply the same way as on
	 * creation; the overlay is hidden once the reply has been handled.
	 */
	public void update() {
		showHideUpdateProgress(rlProgress, true);
		updatePersonEventsFromServer(treeID, personID, new OnUpdateListener() {
			@Override
			public void onUpdateStart(String info) {
			}
			
			@Override
			public void onUpdateRunning(int current, int total) {
			}
			
			@Override
			public void onUpdateOK(final String info) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// An empty or whitespace-only reply is shown as a network alarm, and the
						// list is left unchanged.
						if (info.trim().equals("")) {
							showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_net_msg));
						} else {
							String res = parsePersonEventsXML(info);
							
							// A null result means the SAX parser threw, so the same text is read
							// as an error document: msg[0] is the dialog title and msg[1] its
							// message.
							if (res == null) {
								String [] msg = parseErrorXml(info);
								
								showToastDlg(msg[0], msg[1]);
							} else {
								updateViews();
							}
						}
						
						// Runs after every branch, so the overlay is hidden whether the reply was
						// empty, an error or a list.
						showHideUpdateProgress(rlProgress, false);
					}
				});
			}
			
			@Override
			public void onUpdateNO(String info) {
			}
		});
	}
	
	
	/**
	 * Performs the same fetch and reply handling as update; onCreate calls it once.
	 */
	private void loadLocalPersonEvents() {
		showHideUpdateProgress(rlProgress, true);
			updatePersonEventsFromServer(treeID, personID, new OnUpdateListener() {
				@Override
				public void onUpdateStart(String info) {
				}
				
				@Override
				public void onUpdateRunning(int current, int total) {
				}
				
				@Override
				public void onUpdateOK(final String info) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (info.trim().equals("")) {
								showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_net_msg));
							} else {
								String res = parsePersonEventsXML(info);
								
								if (res == null) {
									String [] msg = parseErrorXml(info);
									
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
				public void onUpdateNO(String info) {
				}
			});
	}
	
	
	/**
	 * The client call runs on a new thread, so the UI thread is not held while it waits. Only
	 * onUpdateOK is invoked, with the raw reply, and it runs on that worker thread, which is why
	 * both callers post their work to handler.
	 */
	private void updatePersonEventsFromServer(final String treeID, final String personID, final OnUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String events = client.getPersonEvents(treeID, personID, Tool.loadUserTokenStores(EventsAct.this));
				
				if (listener != null) {
					listener.onUpdateOK(events);
				}
			}
		}).start();
	}
	
	
	/**
	 * Redraws the rows from the adapter's current items; any exception is discarded.
	 */
	private void updateViews() {
		try {
			lvEvents.invalidateViews();
		} catch (Exception e) {}
	}
	
	
	/**
	 * Clears the adapter, then registers listeners for ArrayOfEvent/Event and its children before
	 * parsing. It returns null only on a SAXException; configuration and IO failures fall through
	 * to "OK".
	 */
	private String parsePersonEventsXML(String xml) {
		RootElement root = new RootElement(XML_NAMESPACE, "ArrayOfEvent");
		
		if (root != null) {
			eventsItemAdapter.clear();
			
			Element eventNode = root.getChild(XML_NAMESPACE, "Event");
			if (eventNode != null) {
				Element idNode = eventNode.getChild(XML_NAMESPACE, "EventId");
				if (idNode != null) {
					idNode.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpEventID = body;
						}
					});
				}

				Element typeNode = eventNode.getChild(XML_NAMESPACE, "Type");
				if (typeNode != null) {
					typeNode.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpEventType = body;
						}
					});
				}
				
				Element dateNode = eventNode.getChild(XML_NAMESPACE, "Date");
				if (dateNode != null) {
					dateNode.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpEventDate = body;
						}
					});
				}
				
				Element placeNode = eventNode.getChild(XML_NAMESPACE, "Place");
				if (placeNode != null) {
					// The place comes from the Name element nested inside Place, not from text
					// directly inside Place.
					Element placeNameNode = placeNode.getChild(XML_NAMESPACE, "Name");
					if (placeNameNode != null) {
						placeNameNode.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								tmpEventPlace = body;
							}
						});
					}
				}
				
				Element descriptionNode = eventNode.getChild(XML_NAMESPACE, "Description");
				if (descriptionNode != null) {
					descriptionNode.setEndTextElementListener(new EndTextElementListener() {
						@Override
						public void end(String body) {
							tmpEventDescription = body;
						}
					});
				}
				
				// An Event's end fires after all of its children have closed, so the tmp fields
				// hold that event's values when they are added.
				eventNode.setElementListener(new ElementListener() {
					@Override
					public void start(Attributes attributes) {
					}

					@Override
					public void end() {
						// 添加一个
						eventsItemAdapter.add(tmpEventID, tmpEventType, tmpEventDate, tmpEventPlace, tmpEventDescription);
					}
				});
			}

			try {
				// 进行解析
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// do not resolve external entities; ignored where the parser does not support the features
				try {
					// SAXNotRecognizedException and SAXNotSupportedException both extend
					// SAXException, so the single catch covers a parser that lacks either feature.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException fe) {
				}
				// The root's content handler dispatches parse events to the listeners registered
				// above.
				reader.setContentHandler(root.getContentHandler()); 
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			} catch (SAXException se) {
				return null;
			} catch (ParserConfigurationException e) {
			} catch (FactoryConfigurationError e) {
			} catch (IOException e) {
			}
		}
		
		return "OK";
	}
}
