package scl.android.app.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import scl.android.app.ttg.acty.AddPersonAct;
import scl.android.app.ttg.acty.AddPersonButtonsAct;
import scl.android.app.ttg.acty.EditPersonAct;
import scl.android.app.ttg.acty.PersonAct;
import scl.android.app.ttg.acty.PersonsAct;
import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.TreesAct;
import scl.android.app.ttg.adap.AddPersonRelationAdapter;
import stubs.ApiServer;

/** The persons list, a person's page, editing a person and adding relatives, as a user goes. */
public class PersonJobsTest extends AppTest
{
	private static final int RELATIONS = R.id.ListViewPersonInfoRelationship;

	@Test
	public void personsListOpensMyInfoAndRefreshesAfterAnAdd()
	{
		TreesAct trees = register("Lee", "Tom", "tom@example.org", "secret1");
		PersonsAct persons = persons(trees);
		assertEquals("Lee's Family Tree", text(persons, R.id.TextViewPersonsOwnerTreeName));
		assertEquals(List.of("LeeTom"), rows(persons, R.id.ListViewPersons));
		click(persons, R.id.ButtonPersonsMyInfo);
		PersonAct tom = next(persons, PersonAct.class);
		assertEquals("LeeTom", text(tom, R.id.TextViewPersonInfoName));
		synchronized (server)
		{
			ApiServer.Tree tree = tree();
			// The intent extra is the tree id and the person id joined by "_", which the
			// add-father test later splits to find the person's path.
			assertEquals(tree.id + "_" + person("Tom").id, tom.getIntent().getStringExtra("act_goto_person_personinfo"));
		}
		add(tom, R.id.ButtonAddPersonButtonsAddFather, null, "Bo", "Father LeeBo");
		click(tom, R.id.ButtonPersonStatusPersons);
		back(tom, persons);
		// The list reloads after returning from the person's page, so the test polls until Bo's
		// row appears after Tom's instead of asserting at once.
		waitFor(() -> rows(persons, R.id.ListViewPersons).equals(List.of("LeeTom", "LeeBo")));
		assertNull(shadowOf(persons).peekNextStartedActivityForResult());
		tapRow(persons, R.id.ListViewPersons, 1);
		assertEquals("LeeBo", text(next(persons, PersonAct.class), R.id.TextViewPersonInfoName));
		click(persons, R.id.ButtonPersonsBack);
		back(persons, trees);
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		// The trees screen shows the person count on its first entry, so it too must refresh after
		// Bo was added on another screen.
		waitFor(() -> ((TextView) list.getChildAt(0)).getText().toString().equals("Lee's Family Tree\n2 persons"));
	}

	@Test
	public void tappedRelativeOpensAndBackReopensThePreviousPerson()
	{
		PersonsAct persons = persons(register("Lee", "Tom", "tom@example.org", "secret1"));
		PersonAct tom = myInfo(persons);
		add(tom, R.id.ButtonAddPersonButtonsAddFather, null, "Bo", "Father LeeBo");
		// Section titles are rows of their own, so the father sits between "Parents" and "Spouses
		// and children".
		assertEquals(List.of("Parents", "Father LeeBo", "Spouses and children"), rows(tom, RELATIONS));
		tapRow(tom, RELATIONS, 1);
		back(tom, persons);
		PersonAct bo = next(persons, PersonAct.class);
		assertEquals("LeeBo", text(bo, R.id.TextViewPersonInfoName));
		// The relation is drawn from Bo's side as well: linking Tom's father also made Tom Bo's
		// son.
		assertEquals(List.of("Parents", "Spouses and children", "Son LeeTom"), rows(bo, RELATIONS));
		click(bo, R.id.ButtonPersonTitleBack);
		back(bo, persons);
		// Back from Bo opens Tom again, the previous person, and a second back after that opens
		// nothing.
		PersonAct again = next(persons, PersonAct.class);
		assertEquals("LeeTom", text(again, R.id.TextViewPersonInfoName));
		click(again, R.id.ButtonPersonTitleBack);
		back(again, persons);
		assertNull(shadowOf(persons).peekNextStartedActivityForResult());
	}

	@Test
	public void editedNameAndBirthReachServerPageAndList()
	{
		PersonsAct persons = persons(register("Lee", "Tom", "tom@example.org", "secret1"));
		PersonAct tom = myInfo(persons);
		click(tom, R.id.ButtonPersonTitleEdit);
		EditPersonAct edit = next(tom, EditPersonAct.class);
		assertEquals("Tom", text(edit, R.id.EditTextPersonInfoInfoGivenName));
		type(edit, R.id.EditTextPersonInfoInfoGivenName, "Thomas");
		type(edit, R.id.EditTextPersonInfoInfoBirthDate, "1980-5-6");
		type(edit, R.id.EditTextPersonInfoInfoBirthPlace, "Paris");
		click(edit, R.id.ButtonPersonInfoTitleSave);
		synchronized (server)
		{
			ApiServer.Person p = person("Thomas");
			assertEquals("Lee", p.surname);
			assertEquals("Male", p.gender);
			assertEquals("1980-5-6", p.event("Birth").date);
			assertEquals("Paris", p.event("Birth").place);
		}
		back(edit, tom);
		waitFor(() -> text(tom, R.id.TextViewPersonInfoName).equals("LeeThomas"));
		assertEquals("Born: 1980-5-6", text(tom, R.id.TextViewPersonInfoInfo));
		click(tom, R.id.ButtonPersonStatusPersons);
		back(tom, persons);
		waitFor(() -> rows(persons, R.id.ListViewPersons).equals(List.of("LeeThomas Born: 1980-5-6  Paris")));
	}

	@Test
	public void addFatherAndMotherLinksBothSidesAndRefusesASecondFather() throws IOException
	{
		PersonAct tom = myInfo(persons(register("Lee", "Tom", "tom@example.org", "secret1")));
		Gate gate = gate(); // a slow network: the page stays live while it fetches the new father
		// An extra such as "t_p" splits into "t" and "p" and gives "/p", so the hold below matches
		// every person fetch in the tree except Tom's own page reload.
		String tomPath = "/" + tom.getIntent().getStringExtra("act_goto_person_personinfo").split("_")[1];
		// Only the fetch of the newly added father waits at the gate; letHeldThrough fails if that
		// wait runs its 3 s out, which would mean the UI thread was blocked on that answer.
		gate.hold = r -> r.matches("GET /trees/\\w+/persons/\\w+") && !r.endsWith(tomPath);
		AddPersonAct form = openAdd(tom, R.id.ButtonAddPersonButtonsAddFather);
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, "Bo");
		click(form, R.id.ButtonAddPersonInfoTitleSave);
		back(form, tom);
		gate.letHeldThrough();
		waitFor(() -> rows(tom, RELATIONS).contains("Father LeeBo"));
		form = openAdd(tom, R.id.ButtonAddPersonButtonsAddMother);
		// Unlike the father form, where the helper left the surname alone and Bo still came out as
		// LeeBo, the mother form starts with an empty surname.
		assertEquals("", text(form, R.id.EditTextAddPersonInfoInfoSurName));
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, "Cy");
		click(form, R.id.ButtonAddPersonInfoTitleSave);
		// Saving with no surname is refused in place: the field is shaken, the form stays open and
		// the server still holds only Tom and Bo.
		shaken(form, R.id.EditTextAddPersonInfoInfoSurName);
		assertFalse(form.isFinishing());
		synchronized (server)
		{
			assertEquals(2, tree().persons.size());
		}
		type(form, R.id.EditTextAddPersonInfoInfoSurName, "Wu");
		save(form, tom, "Mother WuCy");
		assertEquals(List.of("Parents", "Father LeeBo", "Mother WuCy", "Spouses and children"), rows(tom, RELATIONS));
		synchronized (server)
		{
			ApiServer.Person me = person("Tom"), bo = person("Bo"), cy = person("Cy");
			assertEquals(bo.id, me.father);
			assertEquals(cy.id, me.mother);
			assertEquals(List.of(me.id), bo.children);
			assertEquals(List.of(me.id), cy.children);
			assertEquals("Male", bo.gender);
			assertEquals("Female", cy.gender);
		}
		click(tom, R.id.ButtonPersonStatusAddPerson);
		AddPersonButtonsAct buttons = next(tom, AddPersonButtonsAct.class);
		click(buttons, R.id.ButtonAddPersonButtonsAddFather);
		// The choice screen finishes as soon as a button is chosen; here the person's page then
		// reports the existing father instead of opening a form.
		waitFor(buttons::isFinishing, Duration.ofMillis(100));
		back(buttons, tom);
		assertEquals("This person already has a father.", shadowOf(dialog()).getMessage().toString());
		assertNull(shadowOf(tom).peekNextStartedActivityForResult());
		synchronized (server)
		{
			// Three persons remain, Tom, Bo and Cy: the refused second father created nobody.
			assertEquals(3, tree().persons.size());
		}
	}

	@Test
	public void addChildThenSpouseAndChildChoosingTheOtherParent() throws IOException
	{
		PersonAct tom = myInfo(persons(register("Lee", "Tom", "tom@example.org", "secret1")));
		Gate gate = gate();
		AddPersonAct form = openAdd(tom, R.id.ButtonAddPersonButtonsAddChild);
		// Tom has no spouse yet, so the first child form has no other parent to offer.
		assertEquals("No relations to choose", text(form, R.id.TextViewAddPersonTip));
		assertEquals(List.of(), rows(form, R.id.ListViewAddPersonRelationshipList));
		click(form, R.id.ButtonAddPersonInfoInfoGenderFemale);
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, "Eve");
		save(form, tom, "Daughter LeeEve");

		form = openAdd(tom, R.id.ButtonAddPersonButtonsAddSpouse);
		assertEquals("Select the children of this couple:", text(form, R.id.TextViewAddPersonTip));
		assertEquals(List.of("None", "LeeEve"), rows(form, R.id.ListViewAddPersonRelationshipList));
		// The existing daughter is ticked by default as a child of the new couple, which is why
		// Eve ends up with Kim as her mother.
		assertTrue(checked(form, 1));
		type(form, R.id.EditTextAddPersonInfoInfoSurName, "Wu");
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, "Kim");
		save(form, tom, "Wife WuKim");

		form = openAdd(tom, R.id.ButtonAddPersonButtonsAddChild);
		assertEquals("Select the mother:", text(form, R.id.TextViewAddPersonTip));
		assertEquals(List.of("None", "WuKim"), rows(form, R.id.ListViewAddPersonRelationshipList));
		// Row 0 is "None"; tapping row 1 picks Kim as the second child's mother.
		tapRow(form, R.id.ListViewAddPersonRelationshipList, 1);
		assertTrue(checked(form, 1));
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, "Max");
		save(form, tom, "Son LeeMax");
		synchronized (server)
		{
			ApiServer.Person me = person("Tom"), kim = person("Kim"), eve = person("Eve"), max = person("Max");
			assertEquals(List.of(kim.id), me.spouses);
			assertEquals(List.of(me.id), kim.spouses);
			String spouse = "<Spouse><RelatedPersonId>" + me.id + "</RelatedPersonId><Relation>Husband</Relation>";
			// Gate keeps each request as "METHOD /path" plus a line break and the body, so this
			// finds the POST whose XML names Tom as Kim's spouse with relation Husband.
			assertTrue(gate.requests.stream().anyMatch(r -> r.startsWith("POST ") && r.contains(spouse))); // Tom is Kim's husband
			// Both children are listed in the order they were added, and both parents hold the
			// same list.
			assertEquals(List.of(eve.id, max.id), me.children);
			assertEquals(List.of(eve.id, max.id), kim.children);
			for (ApiServer.Person child : List.of(eve, max))
			{
				assertEquals(me.id, child.father);
				assertEquals(kim.id, child.mother);
			}
		}
	}

	@Test
	public void updateOfATreeGoneFromTheServerEndsAndARefusedOneSaysWhy()
	{
		PersonsAct persons = persons(register("Lee", "Tom", "tom@example.org", "secret1"));
		synchronized (server)
		{
			// With the user's trees gone, the update runs its download dialog, which closes
			// without a newer dialog taking its place.
			server.trees.clear(); // deleted elsewhere: the user now has no trees
		}
		click(persons, R.id.ButtonPersonsUpdate);
		AlertDialog download = dialog();
		waitFor(() -> !download.isShowing());
		assertEquals(download, dialog());
		synchronized (server)
		{
			// Dropping every token makes the server refuse the next update, and the app shows the
			// server's reason as the dialog message.
			server.tokens.clear(); // the session has ended on the server
		}
		click(persons, R.id.ButtonPersonsUpdate);
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		assertEquals("Missing or unknown UserToken", shadowOf(dialog()).getMessage().toString());
	}

	// Helpers

	/** PersonAct's add button, then the choice screen; returns the form it opens. */
	private AddPersonAct openAdd(PersonAct person, int choice)
	{
		click(person, R.id.ButtonPersonStatusAddPerson);
		AddPersonButtonsAct buttons = next(person, AddPersonButtonsAct.class);
		click(buttons, choice);
		// The choice screen finishes itself after a choice; back then hands its result to the
		// person's page, which opens the add form.
		waitFor(buttons::isFinishing, Duration.ofMillis(100));
		back(buttons, person);
		return next(person, AddPersonAct.class);
	}

	private void add(PersonAct person, int choice, String surname, String givenName, String row)
	{
		AddPersonAct form = openAdd(person, choice);
		if (surname != null)
		{
			type(form, R.id.EditTextAddPersonInfoInfoSurName, surname);
		}
		type(form, R.id.EditTextAddPersonInfoInfoGivenName, givenName);
		save(form, person, row);
	}

	/** Saves the form and waits for the person's page to list the new relative as row. */
	private void save(AddPersonAct form, PersonAct person, String row)
	{
		click(form, R.id.ButtonAddPersonInfoTitleSave);
		back(form, person);
		waitFor(() -> rows(person, RELATIONS).contains(row));
	}

	private static void tapRow(Activity a, int id, int pos)
	{
		ListView lv = (ListView) a.findViewById(id);
		// The row view comes straight from the adapter and its position doubles as the id;
		// performItemClick returns true only when a click listener ran, so a list with no listener
		// fails here.
		assertTrue(lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos));
	}

	private static boolean checked(AddPersonAct form, int pos)
	{
		ListView lv = (ListView) form.findViewById(R.id.ListViewAddPersonRelationshipList);
		// The relation adapter's items carry the tick state, so this reads the model rather than a
		// drawn checkbox.
		return ((AddPersonRelationAdapter) lv.getAdapter()).getItem(pos).checked;
	}

	/** Each row of the list as its adapter draws it: its non-blank texts, joined by a space. */
	private static List<String> rows(Activity a, int id)
	{
		ListView lv = (ListView) a.findViewById(id);
		List<String> rows = new ArrayList<>();
		// Every row is built fresh with getView instead of read from the ListView's children, so
		// rows count even when the list has not laid out or scrolled them into view.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
		{
			List<String> texts = new ArrayList<>();
			collect(lv.getAdapter().getView(i, null, lv), texts);
			rows.add(String.join(" ", texts));
		}
		return rows;
	}

	private static void collect(View v, List<String> texts)
	{
		// A blank TextView adds nothing, so empty labels in a row leave no extra spaces; a
		// non-blank text is trimmed at its ends only.
		if (v instanceof TextView && !((TextView) v).getText().toString().trim().isEmpty())
		{
			texts.add(((TextView) v).getText().toString().trim());
		}
		else if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	/** Call holding the server's lock. */
	private ApiServer.Tree tree()
	{
		// Each test registers one user with one tree, so the first tree in the server's map is
		// that tree.
		return server.trees.values().iterator().next();
	}

	/** Call holding the server's lock. */
	private ApiServer.Person person(String givenName)
	{
		// The first person with this given name wins; the tests use distinct given names, and a
		// missing one fails the test.
		for (ApiServer.Person p : tree().persons.values())
		{
			if (p.givenName.equals(givenName))
			{
				return p;
			}
		}
		throw new AssertionError("no person " + givenName);
	}
}
