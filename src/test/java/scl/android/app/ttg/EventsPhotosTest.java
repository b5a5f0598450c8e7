/*
 * Events and photos tests walk Ann Lee's screens against a local ApiServer, then compare what each
 * screen shows with what the server holds. The app's worker threads are real, so server fields are
 * read under the server's lock. Test pictures are solid red bitmaps, encoded as JPEG by jpeg when
 * files or server photos are needed. Helpers such as myInfo, takePhoto and pick shorten the screen
 * paths that most tests share.
 */
package scl.android.app.ttg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

import scl.android.app.ttg.acty.AddEventAct;
import scl.android.app.ttg.acty.EditEventAct;
import scl.android.app.ttg.acty.EditPersonAct;
import scl.android.app.ttg.acty.EventsAct;
import scl.android.app.ttg.acty.ExistPhotosAct;
import scl.android.app.ttg.acty.PersonAct;
import scl.android.app.ttg.acty.PersonsAct;
import scl.android.app.ttg.acty.PhotosAct;
import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.RootAct;
import scl.android.app.ttg.acty.ShowPhotoAct;
import scl.android.app.ttg.acty.TakePhotoButtonsAct;
import stubs.ApiServer;
import stubs.PhoneContactsProvider;
import stubs.PhoneMediaStoreProvider;

/** A person's events, photos, the tree icon and the birthday greeting, driven from the screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real JPEG encoding and decoding
public class EventsPhotosTest extends AppTest
{
	@Test
	public void addThenEditAnEvent()
	{
		PersonAct person = myInfo();
		click(person, R.id.ButtonPersonButtonsEvent);
		EventsAct events = next(person, EventsAct.class);
		// The title is the surname then the given name with no space between them.
		assertEquals("LeeAnn", text(events, R.id.TextViewEventsTitle));
		click(events, R.id.ButtonEventsTitleAdd);
		AddEventAct add = next(events, AddEventAct.class);
		click(add, R.id.ButtonEventInfoTitleSave); // no type yet: it shakes and sends nothing
		vibrated(add);
		assertFalse(add.isFinishing());
		synchronized (server)
		{
			assertTrue(ann().events.isEmpty());
		}
		click(add, R.id.ButtonEventInfoType);
		shadowOf(dialog()).clickOnItem(0); // Marriage
		type(add, R.id.EditTextEventInfoDate, "2001-6-9");
		type(add, R.id.EditTextEventInfoPlace, "Leeds");
		// The ampersand must reach the server unchanged, so the XML body has to escape it on the
		// way.
		type(add, R.id.EditTextEventInfoDescription, "Tom & Ann");
		click(add, R.id.ButtonEventInfoTitleSave);
		back(add, events);
		ListView list = (ListView) events.findViewById(R.id.ListViewEvents);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// A row shows type, date and place; the description is checked only on the server's copy.
		assertEquals("Marriage|2001-6-9|Leeds", row(list));
		ApiServer.Event ev = event();
		assertEquals("Marriage|2001-6-9|Leeds|Tom & Ann", ev.type + "|" + ev.date + "|" + ev.place + "|" + ev.description);

		// A fresh view for row 0 from the adapter is passed as the tapped row.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		EditEventAct edit = next(events, EditEventAct.class);
		assertEquals("LeeAnn", text(edit, R.id.TextViewEventInfoTitle));
		assertEquals("Leeds", text(edit, R.id.EditTextEventInfoPlace));
		type(edit, R.id.EditTextEventInfoPlace, "York");
		type(edit, R.id.EditTextEventInfoDate, "2001-6-10");
		click(edit, R.id.ButtonEventInfoTitleSave);
		back(edit, events);
		// The same single row changes and the server keeps the event's id, so the edit went out as
		// an update of that event rather than as a new one.
		waitFor(() -> row(list).equals("Marriage|2001-6-10|York"));
		assertEquals(1, list.getAdapter().getCount());
		ApiServer.Event edited = event();
		assertEquals(ev.id, edited.id);
		assertEquals("Marriage|2001-6-10|York|Tom & Ann",
				edited.type + "|" + edited.date + "|" + edited.place + "|" + edited.description);
	}

	@Test
	public void cameraPhotoBecomesThePersonsPhoto() throws IOException
	{
		PersonAct person = myInfo();
		Gate gate = gate(); // a slow network: the page stays live while the new photo comes
		// Photo URLs in replies name the server's own port; rewriting them to the gate's URL sends
		// the photo downloads through the gate as well, where hold can catch them.
		gate.rewrite = xml -> xml.replace("http://127.0.0.1:" + server.port() + "/", gate.url());
		// Photo downloads wait until letHeldThrough, so the page has to stay live and show the
		// photo once they pass.
		gate.hold = r -> r.startsWith("GET /photos/");
		takePhoto(person, R.id.ButtonPersonStatusTake, picture(40, 30));
		gate.letHeldThrough();
		ImageView icon = (ImageView) person.findViewById(R.id.ImageViewPersonInfoIcon);
		// shownWidth gives -1 until a bitmap is set, so the wait ends only when a bitmap 40 wide
		// is shown.
		waitFor(() -> shownWidth(icon) == 40);
		assertEquals(person.getString(R.string.upload_bitmap_ok), ShadowToast.getTextOfLatestToast());
		Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertEquals(30, shown.getHeight());
		// The centre pixel (20, 15) of the 40 by 30 picture must still read as red after JPEG
		// encoding; the 200 and 60 bounds allow for compression loss.
		assertTrue(Color.red(shown.getPixel(20, 15)) > 200 && Color.green(shown.getPixel(20, 15)) < 60);
		ApiServer.Photo photo;
		synchronized (server)
		{
			photo = ann().photo;
		}
		assertNotNull(photo);
		assertEquals((byte) 0xFF, photo.data[0]); // a JPEG
		assertEquals((byte) 0xD8, photo.data[1]);
		// The camera's file is gone after the upload; the downloaded photo is cached by its id.
		assertArrayEquals(new String[]{photo.id + ".jpg"}, new File(RootAct.IMAGES_PATH + ann().id).list());
	}

	@Test
	public void refusedPhotoUploadSaysSoAndKeepsNoFile()
	{
		PersonAct person = myInfo();
		synchronized (server)
		{
			server.tokens.clear(); // the server now refuses the user's requests
		}
		takePhoto(person, R.id.ButtonPersonStatusTake, picture(40, 30));
		String no = person.getString(R.string.upload_bitmap_no);
		// waitFor polls, because the toast appears only after the upload's reply.
		waitFor(() -> no.equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server)
		{
			assertNull(ann().photo);
		}
		// The person's image folder must exist but be empty: list() would return null otherwise,
		// and no camera file may be left behind.
		assertEquals(0, new File(RootAct.IMAGES_PATH + ann().id).list().length);
	}

	@Test
	public void cameraPhotoBecomesTheTreeIcon() throws IOException
	{
		PersonsAct persons = persons(register("Lee", "Ann", "ann@example.org", "secret1"));
		takePhoto(persons, R.id.ButtonPersonsPhoto, picture(30, 40));
		// A tree photo first opens a dialog that asks for a name and a description.
		AlertDialog dlg = dialog();
		assertEquals(persons.getString(R.string.treeicon_dlg_title), shadowOf(dlg).getTitle().toString());
		((EditText) dlg.findViewById(R.id.EditTextTreeIconDlgName)).setText("Lee & Sons");
		((EditText) dlg.findViewById(R.id.EditTextTreeIconDlgDescription)).setText("Our \u5bb6, 1900+");
		// Name and description hold an ampersand, a comma, a plus and a CJK character, so
		// Client.uploadTreeIcon has to URL-encode both query values as UTF-8 with enc for them to
		// arrive intact.
		assertTrue(dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		String ok = persons.getString(R.string.upload_bitmap_ok);
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// The picture is saved under the Common folder, and the server must hold exactly that
		// file's bytes as the icon.
		File[] saved = new File(RootAct.IMAGES_PATH + "Common").listFiles();
		assertEquals(1, saved.length);
		synchronized (server)
		{
			ApiServer.Tree tree = server.trees.values().iterator().next();
			assertEquals("Lee & Sons", tree.iconName);
			assertEquals("Our \u5bb6, 1900+", tree.iconDescription);
			assertArrayEquals(Files.readAllBytes(saved[0].toPath()), tree.icon.data);
		}
	}

	@Test
	public void photosScreenShowsThePersonsPhotoAndOpensIt()
	{
		PersonAct person = myInfo();
		synchronized (server) // a wide photo, set from elsewhere
		{
			// photo registers a 60 by 40 JPEG that the server serves from its own photos URL.
			ann().photo = photo("901", 60, 40);
		}
		// After Update, the new photo is expected to be shown at its width of 60 and cached as its
		// id plus .jpg in the person's folder.
		click(person, R.id.ButtonPersonStatusUpdate);
		ImageView icon = (ImageView) person.findViewById(R.id.ImageViewPersonInfoIcon);
		waitFor(() -> shownWidth(icon) == 60);
		assertTrue(new File(RootAct.IMAGES_PATH + ann().id + "/901.jpg").exists());

		click(person, R.id.ImageViewPersonInfoIcon);
		PhotosAct photos = next(person, PhotosAct.class);
		assertEquals("LeeAnn", text(photos, R.id.TextViewPhotoTitle));
		GridView grid = (GridView) photos.findViewById(R.id.GridViewPhotos);
		// The grid shows before loading ends; the second wait moves the clock in 100 ms steps so
		// the progress box can animate away.
		waitFor(() -> grid.getVisibility() == View.VISIBLE);
		View box = photos.findViewById(R.id.RelativeLayoutProgress);
		waitFor(() -> box.getVisibility() != View.VISIBLE, Duration.ofMillis(100));
		assertEquals(1, grid.getAdapter().getCount());
		assertNotNull(grid.getAdapter().getItem(0));
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ShowPhotoAct show = next(photos, ShowPhotoAct.class);
		// The index reads position over count, here 1/1 for the single photo.
		assertEquals("1/1", text(show, R.id.TextViewShowPhotoIndex));
		Bitmap shown = ((BitmapDrawable) ((ImageView) show.findViewById(R.id.ImageViewShowPhoto)).getDrawable()).getBitmap();
		assertEquals("40x60", shown.getWidth() + "x" + shown.getHeight()); // turned upright
	}

	@Test
	public void updateDownloadsThePhotosOfATreeWhereSomeHaveNone() throws IOException
	{
		PersonsAct persons = persons(register("Lee", "Ann", "ann@example.org", "secret1"));
		gate().rewrite = xml -> xml.replace("<DefaultPhoto/>", ""); // no element for no photo
		synchronized (server)
		{
			ApiServer.Person bo = new ApiServer.Person(); // listed after Ann, who has no photo
			bo.id = "77";
			bo.givenName = "Bo";
			bo.photo = photo("902", 30, 20);
			server.trees.values().iterator().next().persons.put(bo.id, bo);
		}
		click(persons, R.id.ButtonPersonsUpdate);
		// The update's dialog closing marks the end of the download pass.
		waitFor(() -> !dialog().isShowing());
		// Bo's 30-wide photo is read from his id folder and photo id, so Ann having no photo
		// element did not stop the pass, and Ann gets no folder at all.
		assertEquals(30, BitmapFactory.decodeFile(RootAct.IMAGES_PATH + "77/902.jpg").getWidth());
		assertFalse(new File(RootAct.IMAGES_PATH + ann().id).exists());
	}

	@Test
	public void treeIconFromASourceWithoutAFilePathFailsToUpload()
	{
		Robolectric.setupContentProvider(PhoneContactsProvider.class, "docs"); // rows without _data
		PersonsAct persons = persons(register("Lee", "Ann", "ann@example.org", "secret1"));
		// An empty row in that provider gives a content URI for an image with no file path.
		Uri uri = persons.getContentResolver().insert(Uri.parse("content://docs/images"), new ContentValues());
		pick(persons, R.id.ButtonPersonsPhoto, R.id.ButtonTakePhotoButtonsChoose);
		// The picker is answered by hand with that row's URI, as a gallery app would answer it.
		IntentForResult picker = shadowOf(persons).getNextStartedActivityForResult();
		shadowOf(persons).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		// Confirming the tree icon dialog must end in the failure toast and leave the tree without
		// an icon.
		assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		String no = persons.getString(R.string.upload_bitmap_no);
		waitFor(() -> no.equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server)
		{
			assertNull(server.trees.values().iterator().next().icon);
		}
	}

	@Test
	public void photoChosenFromTheGalleryBecomesThePersonsPhoto() throws IOException
	{
		Robolectric.setupContentProvider(PhoneMediaStoreProvider.class, "media");
		PersonAct person = myInfo();
		File file = new File(Environment.getExternalStorageDirectory(), "gallery.jpg");
		// The file is written to external storage and its path recorded in the media row's DATA
		// column, so the chosen URI resolves to a real file.
		Files.write(file.toPath(), jpeg(picture(50, 70)));
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		Uri uri = person.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		pick(person, R.id.ButtonPersonStatusTake, R.id.ButtonTakePhotoButtonsChoose);
		IntentForResult picker = shadowOf(person).getNextStartedActivityForResult();
		// The choose button opens a system chooser, answered here with the media row's URI.
		assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
		shadowOf(person).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
		ImageView icon = (ImageView) person.findViewById(R.id.ImageViewPersonInfoIcon);
		waitFor(() -> shownWidth(icon) == 50);
		synchronized (server)
		{
			// The server holds the gallery file byte for byte, as Client.uploadPersonIcon sends
			// the file's bytes unchanged.
			assertArrayEquals(Files.readAllBytes(file.toPath()), ann().photo.data);
		}
	}

	@Test
	public void setAsPhotoUploadsTheShownPhoto() throws IOException
	{
		PersonAct person = myInfo();
		File dir = new File(RootAct.IMAGES_PATH + ann().id);
		dir.mkdirs();
		// Two local photos, 30 and 20 wide, let the final check tell which one was set.
		Files.write(new File(dir, "1.jpg").toPath(), jpeg(picture(30, 50)));
		Files.write(new File(dir, "2.jpg").toPath(), jpeg(picture(20, 50)));
		click(person, R.id.ImageViewPersonInfoIcon);
		PhotosAct photos = next(person, PhotosAct.class);
		GridView grid = (GridView) photos.findViewById(R.id.GridViewPhotos);
		waitFor(() -> grid.getVisibility() == View.VISIBLE);
		assertEquals(2, grid.getAdapter().getCount());
		// Row 1 is tapped, and the show screen reports it as 2 of 2.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ShowPhotoAct show = next(photos, ShowPhotoAct.class);
		assertEquals("2/2", text(show, R.id.TextViewShowPhotoIndex));
		// The test does not assume which file is second, so the shown file's name is taken from
		// the intent's list at index 1 and its bytes are compared with the upload.
		String name = show.getIntent().getStringArrayListExtra(RootAct.ACTIVITY_GOTO_SHOWPHOTO_INFO).get(1);
		byte[] shown = Files.readAllBytes(new File(name).toPath());
		show.openOptionsMenu();
		// Idling the main looper lets the options menu be built before its item is read.
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(show).getOptionsMenu();
		assertEquals(show.getString(R.string.showphoto_button_ok), menu.findItem(ShowPhotoAct.MENU_ITEM_ID).getTitle());
		menu.performIdentifierAction(ShowPhotoAct.MENU_ITEM_ID, 0);
		String ok = show.getString(R.string.upload_bitmap_ok);
		waitFor(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		synchronized (server)
		{
			assertArrayEquals(shown, ann().photo.data);
		}
		show.finish();
		back(show, photos);
		click(photos, R.id.ButtonPhotoTitleBack);
		back(photos, person);
		ImageView icon = (ImageView) person.findViewById(R.id.ImageViewPersonInfoIcon);
		// The person's page must show the width of whichever file was uploaded: 30 for 1.jpg, 20
		// for 2.jpg.
		int width = name.endsWith("1.jpg") ? 30 : 20;
		waitFor(() -> shownWidth(icon) == width);
	}

	@Test
	public void existingPhotosShowAThumbnailOfEveryShape() throws IOException
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		Files.write(new File(dir, "a.jpg").toPath(), jpeg(picture(80, 60))); // thumbnail-sized already
		// Scaled to 80 wide, this picture would be 5 × 80 / 1000 = 0.4 rows high; the expected
		// thumbnail is 80x1, so at least one row must remain.
		Files.write(new File(dir, "b.jpg").toPath(), jpeg(picture(1000, 5)));
		Intent intent = new Intent().putExtra(RootAct.ACTIVITY_GOTO_EXISTPHOTOS_INFO, new String[]{"1", "2"});
		ExistPhotosAct photos = Robolectric.buildActivity(ExistPhotosAct.class, intent).setup().get();
		// A progress dialog comes before the folder list, so the wait ends once the latest dialog
		// is no longer a ProgressDialog.
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		shadowOf(dialog()).clickOnItem(0); // the folder
		AlertDialog wait = dialog();
		// A second dialog covers the loading of the chosen folder; the grid is read after it
		// closes.
		waitFor(() -> !wait.isShowing());
		GridView grid = (GridView) photos.findViewById(R.id.GridViewPhotos);
		Set<String> sizes = new HashSet<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			Bitmap b = (Bitmap) grid.getAdapter().getItem(i);
			// Every thumbnail must still be usable, not recycled.
			assertFalse(b.isRecycled());
			sizes.add(b.getWidth() + "x" + b.getHeight());
		}
		// A set is compared, so grid order does not matter.
		assertEquals(Set.of("80x60", "80x1"), sizes);
	}

	@Test
	public void photoTakenOnThePhotosScreenShowsOnThePersonsPage()
	{
		PersonAct person = myInfo();
		click(person, R.id.ImageViewPersonInfoIcon);
		PhotosAct photos = next(person, PhotosAct.class);
		click(photos, R.id.ButtonPhotoTitleTake);
		IntentForResult camera = shadowOf(photos).getNextStartedActivityForResult();
		// The camera reply carries the bitmap as the "data" extra, the small form
		// ACTION_IMAGE_CAPTURE returns when no output URI is given.
		shadowOf(photos).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture(40, 30)));
		// Taking a photo here finishes the photos screen, and its result reaching the person's
		// page must make that page show the 40-wide picture.
		waitFor(photos::isFinishing);
		back(photos, person);
		ImageView icon = (ImageView) person.findViewById(R.id.ImageViewPersonInfoIcon);
		waitFor(() -> shownWidth(icon) == 40);
	}

	@Test
	public void birthdayTomorrowOffersAGreetingSms()
	{
		Robolectric.setupContentProvider(PhoneContactsProvider.class, "contacts");
		PersonAct person = myInfo();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The birth date takes tomorrow's month and day in 1980 from the device clock, so the
		// birthday is tomorrow on whatever day the test runs.
		String birth = "1980-" + new SimpleDateFormat("MM-dd").format(tomorrow.getTime());
		click(person, R.id.ButtonPersonTitleEdit);
		EditPersonAct edit = next(person, EditPersonAct.class);
		type(edit, R.id.EditTextPersonInfoInfoBirthDate, birth);
		click(edit, R.id.ButtonPersonInfoTitleSave);
		back(edit, person);
		// The page shows "Born: " and the date as typed, and the server's Birth event must hold
		// the same date.
		waitFor(() -> text(person, R.id.TextViewPersonInfoInfo).equals("Born: " + birth));
		synchronized (server)
		{
			assertEquals(birth, ann().event("Birth").date);
		}

		// No contact of that name: the number stays empty, and Send only shakes it.
		AlertDialog sms = openSmsDialog(person);
		EditText num = (EditText) sms.findViewById(R.id.EditTextBirthSmsNum);
		assertEquals("", num.getText().toString());
		assertTrue(sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		vibrated(person);
		assertTrue(num.isFocused());
		assertTrue(sms.isShowing());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		// Dismissed so the next openSmsDialog finds a new dialog as the latest one.
		sms.dismiss();

		ContentValues contact = new ContentValues();
		contact.put("display_name", "LeeAnn");
		contact.put("number", "5550123");
		// A contact whose display name equals the shown name "LeeAnn" must fill the number field
		// when the form opens again.
		person.getContentResolver().insert(Uri.parse("content://contacts/people"), contact);
		sms = openSmsDialog(person);
		assertEquals("5550123", ((EditText) sms.findViewById(R.id.EditTextBirthSmsNum)).getText().toString());
		// The message field defaults to the greeting string resource, and the sent text must match
		// it.
		String greeting = person.getString(R.string.birthsmsdlg_context);
		assertEquals(greeting, ((EditText) sms.findViewById(R.id.EditTextBirthSmsText)).getText().toString());
		assertTrue(sms.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550123", sent.getDestinationAddress());
		assertEquals(greeting, sent.getText());
		// A successful send closes the form.
		assertFalse(sms.isShowing());
	}

	/** Taps the person's name, checks the birthday note and presses its Send: the SMS form opens. */
	private static AlertDialog openSmsDialog(PersonAct person)
	{
		click(person, R.id.TextViewPersonInfoName);
		AlertDialog ask = dialog();
		// The note holds two spaces between the name and its text.
		assertEquals("LeeAnn  has a birthday tomorrow", shadowOf(ask).getMessage().toString());
		assertTrue(ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// Idling lets the positive button's handler open the SMS form before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog sms = dialog();
		// The form must be a new dialog that is showing, not the note.
		assertTrue(sms != ask && sms.isShowing());
		return sms;
	}

	/** Registers Ann Lee, opens her tree and then her own page. */
	private PersonAct myInfo()
	{
		return myInfo(persons(register("Lee", "Ann", "ann@example.org", "secret1")));
	}

	/** Picks TAKE on the camera buttons screen opened from act, and the camera returns picture. */
	private void takePhoto(Activity act, int button, Bitmap picture)
	{
		pick(act, button, R.id.ButtonTakePhotoButtonsTakePhoto);
		IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(RootAct.REQUEST_ACT_IMAGECAPTURE, camera.requestCode);
		// The picture comes back under the capture request code as the "data" extra, as a camera
		// app returns it.
		shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
	}

	/** Opens the camera buttons screen from act's button and taps choice there. */
	private void pick(Activity act, int button, int choice)
	{
		click(act, button);
		TakePhotoButtonsAct take = next(act, TakePhotoButtonsAct.class);
		View buttons = take.findViewById(R.id.RelativeLayoutTakePhotoButtonsContext);
		// The buttons panel shows after an animation, so the clock moves in 100 ms steps until it
		// is visible, and again until the screen finishes after the tap.
		waitFor(() -> buttons.getVisibility() == View.VISIBLE, Duration.ofMillis(100));
		click(take, choice);
		waitFor(take::isFinishing, Duration.ofMillis(100));
		// back hands the buttons screen's result to act, which then starts the camera or picker
		// that callers read next.
		back(take, act);
	}

	private ApiServer.Person ann()
	{
		synchronized (server)
		{
			// The first person of the first tree, which the tests take to be Ann, the registered
			// user.
			return server.trees.values().iterator().next().persons.values().iterator().next();
		}
	}

	/** Ann's only event, copied under the server's lock. */
	private ApiServer.Event event()
	{
		synchronized (server)
		{
			assertEquals(1, ann().events.size());
			// Copied field by field under the lock, so later asserts read fixed values even while
			// the app may still change the stored event.
			ApiServer.Event e = ann().events.get(0), copy = new ApiServer.Event();
			copy.id = e.id;
			copy.type = e.type;
			copy.date = e.date;
			copy.place = e.place;
			copy.description = e.description;
			return copy;
		}
	}

	/** The first row of the events list as shown: type|date|place. */
	private static String row(ListView list)
	{
		// A new view is built for row 0 on each call, so its text follows the adapter's current
		// data.
		View v = list.getAdapter().getView(0, null, list);
		return ((TextView) v.findViewById(R.id.TextViewEventsItemType)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.TextViewEventsItemDate)).getText() + "|"
				+ ((TextView) v.findViewById(R.id.TextViewEventsItemPlace)).getText();
	}

	private static int shownWidth(ImageView iv)
	{
		Drawable d = iv.getDrawable();
		// Returns -1 when no bitmap is set, a width no wait ever expects.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/** A w x h photo kept by the server. */
	private ApiServer.Photo photo(String id, int w, int h)
	{
		ApiServer.Photo photo = new ApiServer.Photo();
		photo.id = id;
		// The URL names the server's own port, the form that the gate rewrite in
		// cameraPhotoBecomesThePersonsPhoto replaces.
		photo.url = "http://127.0.0.1:" + server.port() + "/photos/" + id + ".jpg";
		photo.data = jpeg(picture(w, h));
		synchronized (server)
		{
			server.photos.put(photo.id, photo);
		}
		return photo;
	}

	private static Bitmap picture(int w, int h)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Solid red gives the colour checks after a JPEG round trip a known value.
		b.eraseColor(Color.RED);
		return b;
	}

	private static byte[] jpeg(Bitmap b)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Encoded at quality 90 in memory; the bytes are stored on the server or written to files
		// as they are.
		b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}
}
