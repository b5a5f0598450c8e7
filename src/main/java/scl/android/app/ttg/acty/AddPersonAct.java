/*
 * Screen for adding a father, mother, child or spouse to a person stored in a family tree.
 * onCreate reads the add type, tree id and person id from the intent and loads that person's
 * stored XML into me through parsePersonXML. It then sets the default gender, title, surname and
 * candidate relation list; the gender buttons re-run setGenderButton and setRelationList later. On
 * save the form becomes person XML sent with client.addPerson, then one relationship XML is sent
 * for each checked list row. The affected person ids are queued in PersonAct.anotherNeedUpdateIDs
 * before the screen finishes with RESULT_OK.
 */
package scl.android.app.ttg.acty;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.adap.AddPersonRelationAdapter;
import scl.android.app.ttg.objs.Person;
import scl.android.app.ttg.objs.Relationship;
import scl.android.app.ttg.tool.Tool;

public class AddPersonAct extends RootAct{
	/**
	 * Two panels share one area: the candidate relation list starts visible and the birth/death
	 * panel rlBDInfo starts invisible. The list-head buttons swap between them.
	 */
	private RelativeLayout rlRelationList = null;
	private RelativeLayout rlBDInfo = null;
	private RelativeLayout	rlDeathInfoTip = null;
	private RelativeLayout rlDeathInfo = null;
	
	private TextView tvTitle = null;
	private TextView tvAddTip = null;

	private Button bCancel = null;
	private Button bSave = null;
	private Button bGenderMale = null;
	private Button bGenderFemale = null;
	private Button bBirthDate = null;
	private Button bDeathDate = null;
	
	/**
	 * When checked, the death date and place fields are shown; each change of state also clears
	 * them.
	 */
	private RadioButton rbDeath = null;
	private EditText etSurname = null;
	private EditText etGivenName = null;
	private EditText etDateBirth = null;
	private EditText etPlaceBirth = null;
	private EditText etDateDeath = null;
	private EditText etPlaceDeath = null;
	
	private ImageView ivIcon = null;
	
	private ImageButton ibRListHead = null;
	private ImageButton ibRListHead2 = null;

	private ListView lvRelationship = null;
	private AddPersonRelationAdapter adapter = null;
	
	/**
	 * The existing person the new one is added to, filled from stored XML in onCreate. Its gender,
	 * surname, parents, spouse and children drive the defaults, the checks and the XML written on
	 * save.
	 */
	private Person me = new Person();
	/**
	 * One of "Father", "Mother", "Child" or "Spouse". It chooses the title, the surname rule, the
	 * list contents and the relationship nodes written on save.
	 */
	private String addType = "Father";
	private String treeID = "";
	/**
	 * Id of me; it is written as RelatedPersonId in the new person's XML.
	 */
	private String personID = "";
	/**
	 * Gender of the person being added, "Male" or "Female", written unchanged into the Gender
	 * element. It is reset by onCreate and by the gender buttons.
	 */
	private String gender = "Male";
	private InputMethodManager imManager = null;
	
	/**
	 * Shared scratch object for parsePersonXML: a Relationship element's start creates it, the
	 * nested text listeners fill it, and its end appends it to the list and sets the field back to
	 * null.
	 */
	private Relationship tmpRelationship = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addperson);
        loadSet();
        // The extra has the form "addType_treeID_personID".
        String info = getIntent().getStringExtra(ACTIVITY_GOTO_ADDPERSON_ADDINFO);
        // With exactly three parts the screen is set up. Any other count, for example an id that
        // itself contains "_", leaves the defaults from loadSet: empty title, unknown icon and an
        // empty list.
        String [] infos = info.split("_");
        if(infos.length==3){
        	addType = infos[0];
        	treeID = infos[1];
        	personID = infos[2];
        	// me must be filled before anything below, because the Spouse gender and the surname
        	// copied into the form come from it.
        	String xml = Tool.loadPersonXMLStores(this, treeID, personID);
    		parsePersonXML(xml,me);
    		// Father and Child start with me's surname, while Mother and Spouse start blank. A
    		// spouse defaults to the gender opposite to me's, so a female me gets "Male".
    		if(addType.equals("Father")){
	    		gender = "Male";
	    		tvTitle.setText(R.string.addpersonbuttons_button_addfather);
	    		etSurname.setText(me.surname);
	    	}else if(addType.equals("Mother")){
	    		gender = "Female";
	    		tvTitle.setText(R.string.addpersonbuttons_button_addmother);
	    		etSurname.setText("");
	    	}else if(addType.equals("Child")){
	    		gender = "Male";
	    		tvTitle.setText(R.string.addpersonbuttons_button_addchild);
	    		etSurname.setText(me.surname);
	    	}else if(addType.equals("Spouse")){
	    		gender = me.gender.equals("Male")?"Female":"Male";
	    		tvTitle.setText(R.string.addpersonbuttons_button_addspouse);
	    		etSurname.setText("");
	    	}
    		
    		// Runs after the branch above and overwrites the title with the gender-specific text,
    		// for example "add wife" instead of "add spouse". It then builds the list for the
    		// chosen gender.
    		setGenderButton(gender);
    		setRelationList();
        }
	}
	
	/**
	 * Binds every view, creates the relation adapter and attaches all listeners. It must run
	 * before onCreate touches any view field, since they are all null until here.
	 */
	private void loadSet(){
		rlRelationList = (RelativeLayout) this.findViewById(R.id.RelativeLayoutAddPersonInfoRelationshipList);
		rlBDInfo = (RelativeLayout) this.findViewById(R.id.RelativeLayoutAddPersonInfoBDInfo);
		rlDeathInfoTip = (RelativeLayout) this.findViewById(R.id.RelativeLayoutPersonInfoInfoDeathTip);
		rlDeathInfo = (RelativeLayout) this.findViewById(R.id.RelativeLayoutPersonInfoInfoDeath);
		
		tvTitle = (TextView) this.findViewById(R.id.TextViewAddPersonInfoTitle);
		tvAddTip = (TextView) this.findViewById(R.id.TextViewAddPersonTip);
		
		bCancel = (Button) this.findViewById(R.id.ButtonAddPersonInfoTitleCancel);
		bSave = (Button) this.findViewById(R.id.ButtonAddPersonInfoTitleSave);
		bGenderMale = (Button) this.findViewById(R.id.ButtonAddPersonInfoInfoGenderMale);
		bGenderFemale = (Button) this.findViewById(R.id.ButtonAddPersonInfoInfoGenderFemale);
		bBirthDate = (Button)this.findViewById(R.id.ButtonPersonInfoInfoBirthDate);
		bDeathDate = (Button)this.findViewById(R.id.ButtonPersonInfoInfoDeathDate);
		
		rbDeath = (RadioButton) this.findViewById(R.id.RadioButtonPersonInfoInfoDeath);
		etSurname = (EditText)this.findViewById(R.id.EditTextAddPersonInfoInfoSurName);
		etGivenName = (EditText)this.findViewById(R.id.EditTextAddPersonInfoInfoGivenName);
		etDateBirth = (EditText)this.findViewById(R.id.EditTextPersonInfoInfoBirthDate);
		etPlaceBirth = (EditText)this.findViewById(R.id.EditTextPersonInfoInfoBirthPlace);
		etDateDeath = (EditText)this.findViewById(R.id.EditTextPersonInfoInfoDeathDate);
		etPlaceDeath = (EditText)this.findViewById(R.id.EditTextPersonInfoInfoDeathPlace);
		
		ivIcon = (ImageView) this.findViewById(R.id.ImageViewAddPersonInfoInfoIcon);
		
		ibRListHead = (ImageButton) this.findViewById(R.id.ImageButtonAddPersonInfoRListHead);
		ibRListHead2 = (ImageButton) this.findViewById(R.id.ImageButtonAddPersonInfoRListHead2);
		
		lvRelationship = (ListView)this.findViewById(R.id.ListViewAddPersonRelationshipList);
		
		imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		adapter = new AddPersonRelationAdapter(this);
		lvRelationship.setAdapter(adapter);
		
		tvTitle.setText("");
		rbDeath.setChecked(false);
		// With rbDeath unchecked, this hides the death panels and empties their fields. A new
		// person therefore starts with no death data.
		showViewsByIsDeath();
		rlRelationList.setVisibility(View.VISIBLE);
		rlBDInfo.setVisibility(View.INVISIBLE);
		ivIcon.setImageResource(R.drawable.mugunknown);
		
		// The two drawables are handed to the inherited setButtonClickBackground, the first for
		// the normal state and the second for the pressed state.
		setButtonClickBackground(bCancel,R.drawable.button,R.drawable.button_b);
		setButtonClickBackground(bSave,R.drawable.button,R.drawable.button_b);
		setButtonClickBackground(bBirthDate,R.drawable.date_select,R.drawable.date_select_b);
		setButtonClickBackground(bDeathDate,R.drawable.date_select,R.drawable.date_select_b);
	
		bCancel.setOnClickListener(new ButtonCancelOnclick());
		bSave.setOnClickListener(new ButtonSaveOnclick());
		bGenderMale.setOnClickListener(new ButtonGenderMaleOnclick());
		bGenderFemale.setOnClickListener(new ButtonGenderFemaleOnclick());
		rbDeath.setOnCheckedChangeListener(new RadioButtonDeathOnCheckedChange());
		bBirthDate.setOnClickListener(new ButtonBirthDateOnclick());
		bDeathDate.setOnClickListener(new ButtonDeathDateOnclick());
		
		lvRelationship.setOnItemClickListener(new ListViewRelationOnItemClick());
		
		ibRListHead.setOnClickListener(new ButtonListHeadOnclick());
		ibRListHead2.setOnClickListener(new ButtonListHead2Onclick());
	}
	
	/**
	 * Clearing the fields on every toggle means a hidden death section always holds empty text.
	 * makeAddPersonXml then leaves out the Death element, because it skips it when the date is
	 * blank.
	 */
	private void showViewsByIsDeath(){
		etDateDeath.setText("");
		etPlaceDeath.setText("");
		if(rbDeath.isChecked()){
			rlDeathInfoTip.setVisibility(View.VISIBLE);
			rlDeathInfo.setVisibility(View.VISIBLE);
		}else{
			rlDeathInfoTip.setVisibility(View.INVISIBLE);
			rlDeathInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * First sets both buttons to the unselected look, then highlights the chosen one. An empty or
	 * "Unknown" gender therefore leaves neither highlighted.
	 */
	private void setGenderButton(String gender){
		bGenderMale.setBackgroundResource(R.drawable.z_b_1);
		bGenderFemale.setBackgroundResource(R.drawable.z_b_3);
	
		setIcon(gender);
		if(gender.equals("")||gender.equals("Unknown")){
		}else{
			if(gender.equals("Male")){
				bGenderMale.setBackgroundResource(R.drawable.z_1);
			}else if(gender.equals("Female")){
				bGenderFemale.setBackgroundResource(R.drawable.z_3);
			}
		}
		
		// For Father and Mother the chosen gender, not addType, decides the title and surname.
		// Picking Female while adding a father gives the mother title and a blank surname.
		if(addType.equals("Father")){
	    	if (gender.equals("")||gender.equals("Unknown")){
	    	}else{
	    		if(gender.equals("Male")){
		    		tvTitle.setText(R.string.addperson_title_addfather);
		    		etSurname.setText(me.surname);
		    	}else if(gender.equals("Female")){
		    		tvTitle.setText(R.string.addperson_title_addmother);
		    		etSurname.setText("");
		    	}
	    	}
    	}else if(addType.equals("Mother")){
    		if (gender.equals("")||gender.equals("Unknown")){
	    	}else{
	    		if(gender.equals("Male")){
		    		tvTitle.setText(R.string.addperson_title_addfather);
		    		etSurname.setText(me.surname);
		    	}else if(gender.equals("Female")){
		    		tvTitle.setText(R.string.addperson_title_addmother);
		    		etSurname.setText("");
		    	}	
	    	}
    	}else if(addType.equals("Child")){
    		if (gender.equals("")||gender.equals("Unknown")){
	    	}else{
	    		if(gender.equals("Male")){
		    		tvTitle.setText(R.string.addperson_title_addson);
		    	}else if(gender.equals("Female")){
		    		tvTitle.setText(R.string.addperson_title_adddaughter);
		    	}	
	    	}
    		// A child always gets me's surname, whatever gender is picked. Any surname the user
    		// has typed is replaced each time a gender button is pressed.
    		etSurname.setText(me.surname);
    	}else if(addType.equals("Spouse")){
    		if (gender.equals("")||gender.equals("Unknown")){
	    	}else{
	    		if(gender.equals("Male")){
		    		tvTitle.setText(R.string.addperson_title_addhusband);
		    	}else if(gender.equals("Female")){
		    		tvTitle.setText(R.string.addperson_title_addwife);
		    	}	
	    	}
    		// A spouse's surname is always cleared here, so a typed surname is lost when the
    		// gender changes.
    		etSurname.setText("");
    	}
	}
	
	/**
	 * Shows the unknown, male or female portrait. Any other gender string keeps the current image.
	 */
	private void setIcon(String gender){
		if (gender.equals("")||gender.equals("Unknown")){
			ivIcon.setImageResource(R.drawable.mugunknown);
		}else{
			if(gender.equals("Male")){
	    		ivIcon.setImageResource(R.drawable.mugmaledetail);
	    	}else if(gender.equals("Female")){
	    		ivIcon.setImageResource(R.drawable.mugfemaledetail);
	    	}
		}
	}
	
	/**
	 * Create list of relationship items.
	 */
	private void setRelationList(){
		// The list is rebuilt from scratch on each call. Row 0, when present, is the "none" row,
		// and person rows follow from index 1; save depends on that layout.
		adapter.clear();
		tvAddTip.setText(R.string.addrelation_select_no_relation);
		// A new parent gets no candidate rows, so save sends no extra relationship for Father or
		// Mother.
		if(addType.equals("Father")||addType.equals("Mother")){
			adapter.clear();
		}else if(addType.equals("Child")){
			ArrayList<Relationship> spouses = me.spouses;
			// The "none" row and the tip asking for the other parent are added only when me has a
			// spouse id or at least one entry in spouses. A male me asks for the mother, otherwise
			// the father.
			if(me.spouse.relatedPersonId.trim().equals("")&&spouses.size()<=0){
			}else{
				adapter.add(getString(R.string.addrelation_select_none), "", false);
				tvAddTip.setText(me.gender.equals("Male")?R.string.addrelation_select_mother:R.string.addrelation_select_father);
			}
			
			// Loads the primary spouse by id and adds it as a candidate other parent. A record
			// whose parsed surname is blank is not listed.
			Person p = new Person();
			String xml = Tool.loadPersonXMLStores(this, treeID, me.spouse.relatedPersonId);
			parsePersonXML(xml,p);
			if(p.surname.trim().equals("")){
			}else{
				adapter.add(p);
			}
			
			// Each spouse from the Spouses list is loaded from storage one by one and added under
			// the same blank-surname rule.
			for(Relationship rs:spouses){
				Person ps = new Person();
				String xmls = Tool.loadPersonXMLStores(this, treeID, rs.relatedPersonId);
				parsePersonXML(xmls,ps);
				if(ps.surname.trim().equals("")){
				}else{
					adapter.add(ps);
				}
			}

			// With at least one person row, row 1 (the first person after "none") is preselected.
			// For example, with rows none, Anna and Maria, Anna starts checked.
			if(adapter.getCount()>=2){
				adapter.clearCheck();
				adapter.check(1);
			}
		}else if(addType.equals("Spouse")){
			ArrayList<Relationship> children = me.children;
			// For a new spouse the candidates are me's children, so the new spouse can be linked
			// as their parent. The "none" row appears only when there is at least one child.
			if(children.size()<=0){
			}else{
				adapter.add(getString(R.string.addrelation_select_none), "", false);
				tvAddTip.setText(R.string.addrelation_select_children);
			}
			
			for(Relationship rs:children){
				Person p = new Person();
				String xmls = Tool.loadPersonXMLStores(this, treeID, rs.relatedPersonId);
				parsePersonXML(xmls,p);
				if(p.surname.trim().equals("")){
				}else{
					adapter.add(p);
				}
			}
			
			if(adapter.getCount()>=2){
				adapter.clearCheck();
				adapter.check(1);
			}
		}
		// Forces the list rows to redraw so that the new contents and check marks show.
		lvRelationship.invalidateViews();
	}
	
	/**
	 * Parse the person xml into Person type object.
	 * @param xml
	 * @param p
	 * @return "OK", or null if the xml could not be parsed.
	 */
	private String parsePersonXML(String xml,final Person p){
		// Builds an android.sax tree of listeners, one per element path, and then runs a single
		// SAX pass. Each listener copies text into p or into the shared tmpRelationship. Only the
		// id, names, gender, father, mother, spouse, spouses and children are read; other elements
		// are ignored.
		RootElement root = new RootElement(XML_NAMESPACE,"Person");
		if(root!=null){
			Element idNode = root.getChild(XML_NAMESPACE, "PersonId");
			if (idNode!=null) {
				// Each text listener fires when its element closes and overwrites the field. A
				// repeated element therefore leaves the last value.
				idNode.setEndTextElementListener(new EndTextElementListener() {
	                public void end(String body) {
	                	p.id = body;
	                }
	             });
			}
			
			Element nameNode = root.getChild(XML_NAMESPACE, "GivenName");
			if (nameNode!=null) {
				nameNode.setEndTextElementListener(new EndTextElementListener() {
	                public void end(String body) {
	                	p.name = body;
	                }
	             });
			}

			Element surnameNode = root.getChild(XML_NAMESPACE, "Surname");
			if (surnameNode!=null) {
				surnameNode.setEndTextElementListener(new EndTextElementListener() {
	                public void end(String body) {
	                	p.surname = body;
	                }
	             });
			}
			
			Element genderNode = root.getChild(XML_NAMESPACE, "Gender");
			if (genderNode!=null) {
				genderNode.setEndTextElementListener(new EndTextElementListener() {
	                public void end(String body) {
	                	p.gender = body;
	                }
	             });
			}
			
			Element fatherNode = root.getChild(XML_NAMESPACE,"Father");
			if(fatherNode!=null){
				Element fatherRelatedPersonId = fatherNode.getChild(XML_NAMESPACE, "RelatedPersonId");
				if (fatherRelatedPersonId!=null) {
					fatherRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.father.relatedPersonId = body;
		                }
		             });
				}
				
				Element fatherRelation = fatherNode.getChild(XML_NAMESPACE, "Relation");
				if (fatherRelation!=null) {
					fatherRelation.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.father.relation = body;
		                }
		             });
				}
				
				fatherNode.setEndElementListener(new EndElementListener() {
		            public void end() {
		            }
		        });
			}
			
			Element motherNode = root.getChild(XML_NAMESPACE,"Mother");
			if(motherNode!=null){
				Element motherRelatedPersonId = motherNode.getChild(XML_NAMESPACE, "RelatedPersonId");
				if (motherRelatedPersonId!=null) {
					motherRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.mother.relatedPersonId = body;
		                }
		             });
				}
				
				Element motherRelation = motherNode.getChild(XML_NAMESPACE, "Relation");
				if (motherRelation!=null) {
					motherRelation.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.mother.relation = body;
		                }
		             });
				}
				
				motherNode.setEndElementListener(new EndElementListener() {
		            public void end() {
		            }
		        });
			}
			
			Element spouseNode = root.getChild(XML_NAMESPACE,"Spouse");
			if(spouseNode!=null){
				Element spouseRelatedPersonId = spouseNode.getChild(XML_NAMESPACE, "RelatedPersonId");
				if (spouseRelatedPersonId!=null) {
					spouseRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.spouse.relatedPersonId = body;
		                }
		             });
				}
				
				Element spouseRelation = spouseNode.getChild(XML_NAMESPACE, "Relation");
				if (spouseRelation!=null) {
					spouseRelation.setEndTextElementListener(new EndTextElementListener() {
		                public void end(String body) {
		                	p.spouse.relation = body;
		                }
		             });
				}
				
				spouseNode.setEndElementListener(new EndElementListener() {
		            public void end() {
		            }
		        });
			}
			
			Element spousesNode = root.getChild(XML_NAMESPACE, "Spouses");
			if (spousesNode!=null) {
				// Only Relationship elements directly under Spouses are matched. Their
				// RelatedPersonId and Relation text goes into tmpRelationship, which exists only
				// between that element's start and end.
				Element spousesRelationship = spousesNode.getChild(XML_NAMESPACE,"Relationship");
				if (spousesRelationship!=null) {
					Element spousesRelatedPersonId = spousesRelationship.getChild(XML_NAMESPACE, "RelatedPersonId");
					if (spousesRelatedPersonId!=null) {
						spousesRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
			                public void end(String body) {
			                	tmpRelationship.relatedPersonId = body;
			                }
			             });
					}
					
					Element spousesRelation = spousesRelationship.getChild(XML_NAMESPACE, "Relation");
					if (spousesRelation!=null) {
						spousesRelation.setEndTextElementListener(new EndTextElementListener() {
			                public void end(String body) {
			                	tmpRelationship.relation = body;
			                }
			             });
					}
					
					// start must run before the nested text listeners, which android.sax
					// guarantees for child elements. Each Relationship element therefore yields
					// exactly one new entry in p.spouses.
					spousesRelationship.setElementListener(new ElementListener(){
						public void start(Attributes attributes){
							tmpRelationship = new Relationship();
						}
						public void end(){
							p.spouses.add(tmpRelationship);
							tmpRelationship = null;
						}
					});
				}
			}
			
			Element childrenNode = root.getChild(XML_NAMESPACE, "Children");
			if (childrenNode!=null) {
				Element childrenRelationship = childrenNode.getChild(XML_NAMESPACE,"Relationship");
				if (childrenRelationship!=null) {
					Element childrenRelatedPersonId = childrenRelationship.getChild(XML_NAMESPACE, "RelatedPersonId");
					if (childrenRelatedPersonId!=null) {
						childrenRelatedPersonId.setEndTextElementListener(new EndTextElementListener() {
			                public void end(String body) {
			                	tmpRelationship.relatedPersonId = body;
			                }
			             });
					}
					
					Element childrenRelation = childrenRelationship.getChild(XML_NAMESPACE, "Relation");
					if (childrenRelation!=null) {
						childrenRelation.setEndTextElementListener(new EndTextElementListener() {
			                public void end(String body) {
			                	tmpRelationship.relation = body;
			                }
			             });
					}
					
					childrenRelationship.setElementListener(new ElementListener(){
						public void start(Attributes attributes){
							tmpRelationship = new Relationship();
						}
						public void end(){
							p.children.add(tmpRelationship);
							tmpRelationship = null;
						}
					});
				}
			}
			
			// At the start of the Person element p.children is emptied, so re-parsing into the
			// same Person does not duplicate children. p.spouses gets no such reset.
			root.setElementListener(new ElementListener(){
				public void start(Attributes attributes){
					p.children.clear();
				}
				public void end(){
				}
			});
			
			try {  
		        SAXParserFactory spf = SAXParserFactory.newInstance();  
		        SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
		        // Do not resolve external entities.
		        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        // Elements are matched by namespace and local name, so a document without the XML_NAMESPACE
		        // namespace on its elements fills none of the fields.
		        xr.setContentHandler(root.getContentHandler());
		        xr.parse(new InputSource(Tool.stringToInputStream(xml)));
				} catch (SAXException e) {
					// Only a SAX parse error returns null. Configuration and IO errors fall
					// through to "OK", with p holding whatever was filled before the failure.
					return null;
				} catch (ParserConfigurationException e) {
				} catch (FactoryConfigurationError e) {
				} catch (IOException e) {
				}
		}
		// No caller here reads the result; the callers rely only on the fields filled in p.
		return "OK";
	}
	
	/**
	 * Escape the characters that have a meaning in xml.
	 */
	private static String escapeXml(String s){
		// null is passed through unchanged, so only non-null text is escaped.
		if(s==null){
			return s;
		}
		// The ampersand must be replaced first. Otherwise the entities added by the later
		// replacements would be escaped again; for example, "A<B" would become "A&amp;lt;B"
		// instead of "A&lt;B".
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;");
	}
	
	/**
	 * Make xml by the param info.
	 * @param surname
	 * @param givenname
	 * @param birthDate
	 * @param birthPlace
	 * @param deathDate
	 * @param deathPlace
	 * @return the xml in String format.
	 */
	private String makeAddPersonXml(String surname,String givenname,String birthDate,String birthPlace,String deathDate,String deathPlace){
		// Builds the request body for the new person. The user text is escaped, while gender,
		// personID and the fixed relation words are appended as they are.
		StringBuffer sb = new StringBuffer();
		sb.append("<Person xmlns=\"http://api.ancestry.com/\">");
		sb.append("<Surname>").append(escapeXml(surname)).append("</Surname>");
		sb.append("<GivenName>").append(escapeXml(givenname)).append("</GivenName>");
		sb.append("<Gender>").append(gender).append("</Gender>");
		
		// Birth and Death elements are written only when their date is non-blank. The place is
		// then written even if it is empty.
		if(birthDate.trim().equals("")){
		}else{
			sb.append("<Birth>");
			sb.append("<Date>").append(escapeXml(birthDate)).append("</Date>");
			sb.append("<Place>").append("<Name>").append(escapeXml(birthPlace)).append("</Name>").append("</Place>");
			sb.append("<Type>Birth</Type>");
			sb.append("</Birth>");
		}
		
		if(deathDate.trim().equals("")){
		}else{
			sb.append("<Death>");
			sb.append("<Date>").append(escapeXml(deathDate)).append("</Date>");
			sb.append("<Place>").append("<Name>").append(escapeXml(deathPlace)).append("</Name>").append("</Place>");
			sb.append("<Type>Death</Type>");
			sb.append("</Death>");
		}
		
		// A new father or mother is declared with me as a Biological Child in its Children list.
		// Whether it is the father or the mother follows only from the Gender element.
		if(addType.equals("Father")||addType.equals("Mother")){
			String nodename = "Children";
			String relation = "Child";
			sb.append("<").append(nodename).append(">");
			sb.append("<Relationship>");
			sb.append("<RelatedPersonId>").append(personID).append("</RelatedPersonId>");
			sb.append("<Relation>").append(relation).append("</Relation>");
			sb.append("<Type>").append("Biological").append("</Type>");
			sb.append("</Relationship>");
			sb.append("</").append(nodename).append(">");
		}else if(addType.equals("Child")){
			// A new child points back to me as its Father when me is male and as its Mother when
			// female. Any other gender, such as "Unknown", falls back to Father.
			String nodename = "";
			String relation = "";
			if(me.gender.equals("Male")){
				nodename = "Father";
				relation = "Father";
			}else if(me.gender.equals("Female")){
				nodename = "Mother";
				relation = "Mother";
			}else{
				nodename = "Father";
				relation = "Father";
			}
			sb.append("<").append(nodename).append(">");
			sb.append("<RelatedPersonId>").append(personID).append("</RelatedPersonId>");
			sb.append("<Relation>").append(relation).append("</Relation>");
			sb.append("<Type>").append("Biological").append("</Type>");
			sb.append("</").append(nodename).append(">");
		}else if(addType.equals("Spouse")){
			String nodename = "Spouse";
			String relation = "";
			// A new spouse records me in a Spouse node with relation "Husband" for a male me,
			// "Wife" for a female me, and "Husband" for any other gender.
			if(me.gender.equals("Male")){
				relation = "Husband";
			}else if(me.gender.equals("Female")){
				relation = "Wife";
			}else{
				relation = "Husband";
			}
			sb.append("<").append(nodename).append(">");
			sb.append("<RelatedPersonId>").append(personID).append("</RelatedPersonId>");
			sb.append("<Relation>").append(relation).append("</Relation>");
			sb.append("<Type>").append("Biological").append("</Type>");
			sb.append("</").append(nodename).append(">");
		}
	        
		sb.append("</Person>");
		return sb.toString();
	}
	
	/**
	 * Make xml by the param info.
	 * @param relatedPersonId
	 * @return the xml in String format.
	 */
	private String makeAddRelationshipXml(String relatedPersonId){
		// Body of the second request, made for each checked candidate once the new person exists.
		// It always marks the relationship as primary and Biological.
		StringBuffer sb = new StringBuffer();
		sb.append("<Relationship xmlns=\"http://api.ancestry.com/\">");
		sb.append("<IsPrimaryRelationship>true</IsPrimaryRelationship>");
		sb.append("<RelatedPersonId>").append(relatedPersonId).append("</RelatedPersonId>");
		// Father or Mother writes no Relation element. Since setRelationList lists no candidates
		// for them, this branch is not reached from save.
		if(addType.equals("Father")||addType.equals("Mother")){
		}else if(addType.equals("Child")){
			// For a new child the checked person is the other parent: "Mother" when me is male,
			// "Father" when female. If me's gender is neither, no Relation element is written.
			if(me.gender.equals("Male")){
				sb.append("<Relation>").append("Mother").append("</Relation>");
			}else if(me.gender.equals("Female")){
				sb.append("<Relation>").append("Father").append("</Relation>");
			}
		}else if(addType.equals("Spouse")){
			// For a new spouse each checked candidate is one of me's children, so the relation is
			// Child.
			sb.append("<Relation>").append("Child").append("</Relation>");
		}
	    sb.append("<Type>Biological</Type>");
		sb.append("</Relationship>");
		return sb.toString();
	}
	
	/**
	 * If all param are right, save the info into web service.
	 */
	private void save(){
		// Only the names are trimmed and required; the date and place text is passed on as typed.
		String sname = etSurname.getText().toString().trim();
		String gname = etGivenName.getText().toString().trim();
		
		// The surname is checked before the given name, so with both blank only the surname field
		// gets focus and the shake.
		if(sname.equals("")){
			etSurname.requestFocus();
			viewShake(etSurname);
			return;
		}
		
		if(gname.equals("")){
			etGivenName.requestFocus();
			viewShake(etGivenName);
			return;
		}
		
		String addPersonXml = makeAddPersonXml(sname,gname,etDateBirth.getText().toString(),etPlaceBirth.getText().toString(),etDateDeath.getText().toString(),etPlaceDeath.getText().toString());
	    // The add request runs directly in this click handler, and the relationship requests
	    // follow only after it returns.
	    String res = client.addPerson(addPersonXml,treeID,Tool.loadUserTokenStores(this));   
	    
	    MobclickAgent.onEvent(this, "Event_AddPerson");
	    // A blank reply is treated as failure: an alert is shown and the screen stays open with
	    // the form intact.
	    if (res.trim().equals("")) {
			showToastDlg(getString(R.string.toast_dlg_alarm_title),getString(R.string.toast_dlg_add_no));
		}else{
			// The new person's id is taken from the reply and queued so that the person screen
			// reloads it.
			String addPersonID = parseStringNodeXml(res);
			PersonAct.anotherNeedUpdateIDs.add(addPersonID);
			
			// Adding a father also queues me's existing mother, and adding a mother queues me's
			// existing father, when that id is non-blank.
			if(addType.equals("Father")||addType.equals("Mother")){
				if(gender.equals("Male")){
					if(me.mother.relatedPersonId.trim().equals("")){
					}else{
						PersonAct.anotherNeedUpdateIDs.add(me.mother.relatedPersonId);
					}
				}else if(gender.equals("Female")){
					if(me.father.relatedPersonId.trim().equals("")){
					}else{
						PersonAct.anotherNeedUpdateIDs.add(me.father.relatedPersonId);
					}
				}
			}else{
				// Starts at 1 to skip the "none" row at index 0. Each checked person is queued and
				// linked to the new person by its own request; a failed relationship request does
				// not stop the rest.
				for(int i=1;i<adapter.getCount();i++){
					Person p = adapter.getItem(i);
					if(p.checked){
						PersonAct.anotherNeedUpdateIDs.add(p.id);
						String addRelationXml = makeAddRelationshipXml(p.id);
						client.addRelationship(addRelationXml,treeID,addPersonID,Tool.loadUserTokenStores(this));
					}
				}
			}
			
			// Reached only after the person request succeeded, whatever the relationship requests
			// returned.
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Cancel add page.
	 */
	class ButtonCancelOnclick implements Button.OnClickListener{
		public void onClick(View v) {
			exit();
		}
	}
	
	/**
	 * Save the entered info.
	 */
	class ButtonSaveOnclick implements Button.OnClickListener{
		public void onClick(View v) {
			save();
		}
	}
	
	/**
	 * Click to select the gender as male.
	 */
	class ButtonGenderMaleOnclick implements Button.OnClickListener{
		public void onClick(View v) {
			// When adding a parent, Male is refused if me already has a father id. For a spouse,
			// Male is refused if me is male. Otherwise the gender, title, surname and list are all
			// refreshed.
			if(addType.equals("Father")||addType.equals("Mother")){
				// The check is against the empty string only, so a father id made of blanks still
				// counts as existing.
				if(me.father.relatedPersonId.equals("")){
					gender = "Male";
					setGenderButton(gender);
					setRelationList();
				}else{
					showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_has_father_msg));
				}
			}else if(addType.equals("Spouse")){
				if(me.gender.equals("Male")){
					showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_is_male_msg));
				}else{
					gender = "Male";
					setGenderButton(gender);
					setRelationList();
				}
			}else{
				gender = "Male";
				setGenderButton(gender);
				setRelationList();
			}
		}
	}
	
	/**
	 * Click to select the gender as female.
	 */
	class ButtonGenderFemaleOnclick implements Button.OnClickListener{
		@Override
		public void onClick(View v) {
			// Mirror of the male handler: Female is refused when me already has a mother, or, for
			// a spouse, when me is female.
			if(addType.equals("Father")||addType.equals("Mother")){
				if(me.mother.relatedPersonId.equals("")){
					gender = "Female";
					setGenderButton(gender);
					setRelationList();
				}else{
					showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_has_mother_msg));
				}
			}else if(addType.equals("Spouse")){
				if(me.gender.equals("Female")){
					showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_dlg_alarm_is_female_msg));
				}else{
					gender = "Female";
					setGenderButton(gender);
					setRelationList();
				}
			}else{
				gender = "Female";
				setGenderButton(gender);
				setRelationList();
			}
			
		}
	}
	
	/**
	 * Show or hide the date and place of death when the death state changes.
	 */
	class RadioButtonDeathOnCheckedChange implements RadioButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			// The new checked state is read inside showViewsByIsDeath from rbDeath itself, so
			// isChecked is not needed here.
			showViewsByIsDeath();
		}
	}
	
	/**
	 * To select the birth date of the person in a DatePickerDialog.
	 */
	class ButtonBirthDateOnclick implements Button.OnClickListener{
		@Override
		public void onClick(View v) {
			etDateBirth.requestFocus();
			String sd = etDateBirth.getText().toString().trim();
			// Text that does not split into three dash parts is replaced by today's date in
			// yyyy-MM-dd form, so the picker opens on today.
			if(sd.equals("")||sd.split("-").length!=3){
				Calendar calendar = Calendar.getInstance();
				Date date = calendar.getTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				sd = format.format(date);
			}
			String []sds = sd.split("-");
			// The month is reduced by one because DatePickerDialog months are zero-based. 2010, 2
			// and 1 are the fallbacks given to Tool.stringToInteger for the year, month and day.
			DatePickerDialog dateDlg = new DatePickerDialog(
					AddPersonAct.this, 
					new DatePickerDialog.OnDateSetListener() {
												
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// Adds one back to the zero-based month and writes no zero padding:
							// picking 7 March 1950 gives "1950-3-7", which still splits into three
							// parts when the picker is opened again.
							etDateBirth.setText(new StringBuilder().append(year).append("-")
									.append(monthOfYear+1).append("-").append(dayOfMonth)
								);
						}
					}, 
					Tool.stringToInteger(sds[0],2010),
					Tool.stringToInteger(sds[1], 2)-1,
					Tool.stringToInteger(sds[2], 1)
				);
            dateDlg.show();
		}
	}
	
	/**
	 * To select the death date of the person in a DatePickerDialog.
	 */
	class ButtonDeathDateOnclick implements Button.OnClickListener{
		@Override
		public void onClick(View v) {
			etDateDeath.requestFocus();
			String sd = etDateDeath.getText().toString().trim();
			if(sd.equals("")||sd.split("-").length!=3){
				Calendar calendar = Calendar.getInstance();
				Date date = calendar.getTime();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				sd = format.format(date);
			}
			// Same steps as the birth-date picker, applied to the death-date field.
			String []sds = sd.split("-");
			DatePickerDialog dateDlg = new DatePickerDialog(
					AddPersonAct.this, 
					new DatePickerDialog.OnDateSetListener() {
												
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							etDateDeath.setText(new StringBuilder().append(year).append("-")
									.append(monthOfYear+1).append("-").append(dayOfMonth)
								);
						}
					}, 
					Tool.stringToInteger(sds[0],2010),
					Tool.stringToInteger(sds[1], 2)-1,
					Tool.stringToInteger(sds[2], 1)
				);
            dateDlg.show();
		}
	}
	
	/**
	 * Click on the item to display the selected status.
	 */
	class ListViewRelationOnItemClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
			// canMultiple is set to true only when adding a spouse, where several children may be
			// linked. It is set before check so that the adapter sees the current mode.
			adapter.canMultiple = addType.equals("Spouse");
			// Row 0 is the "none" row. Save never links it, because its loop starts at index 1.
			adapter.check(pos);
			lvRelationship.invalidateViews();
		}
	}
	
	/**
	 * Show the birth and death info panel with an animation.
	 */
	class ButtonListHeadOnclick implements Button.OnClickListener{
		@Override
		public void onClick(View v) {
			imManager.hideSoftInputFromWindow(etSurname.getWindowToken(), 0);
			// Acts only when the panel is hidden. The keyboard is closed first so that it does not
			// cover the panel.
			if(rlBDInfo.getVisibility()==View.INVISIBLE){
				Animation anim = AnimationUtils.loadAnimation(AddPersonAct.this, R.anim.view_show);
				// The panel becomes visible only when the show animation ends. Both head buttons
				// are hidden meanwhile, which blocks a second tap during the animation.
				anim.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationEnd(Animation animation){
						rlBDInfo.setVisibility(View.VISIBLE);
						ibRListHead2.setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationStart(Animation animation){
						ibRListHead.setVisibility(View.INVISIBLE);
						ibRListHead2.setVisibility(View.INVISIBLE);
					}
				});
				rlBDInfo.startAnimation(anim);
			}
		}
	}
	
	/**
	 * Hide the birth and death info panel with an animation.
	 */
	class ButtonListHead2Onclick implements Button.OnClickListener{
		@Override
		public void onClick(View v) {
			imManager.hideSoftInputFromWindow(etSurname.getWindowToken(), 0);
			
			// Acts only when the panel is visible, the reverse of the show handler.
			if(rlBDInfo.getVisibility()==View.VISIBLE){
				Animation anim = AnimationUtils.loadAnimation(AddPersonAct.this, R.anim.view_hide);
				anim.setAnimationListener(new Animation.AnimationListener(){
					public void onAnimationEnd(Animation animation){
						ibRListHead.setVisibility(View.VISIBLE);
						ibRListHead2.setVisibility(View.VISIBLE);
					}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationStart(Animation animation){
						// Here the panel is made invisible as the animation starts, and both head
						// buttons are shown again when it ends.
						rlBDInfo.setVisibility(View.INVISIBLE);
						ibRListHead2.setVisibility(View.INVISIBLE);
					}
				});
				rlBDInfo.startAnimation(anim);
			}
		}
	}
}
