/*
 * Starts each activity under Robolectric from the extras its caller would put in the intent, then
 * checks by reflection that every View field the activity and its superclasses up to RootAct
 * declare has been filled. The extras are plain lists, arrays and "_"-joined strings of ids and
 * names. A second test hosts BirthWidget in a home screen that only records the pushed
 * RemoteViews, inflates them and taps the text to see TreesAct start. A third checks that an
 * event-type row loads the icon resource it was given.
 */
package scl.android.app.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import scl.android.app.ttg.acty.*;
import scl.android.app.ttg.adap.EventTypeItemAdapter;
import scl.android.app.ttg.wigt.BirthWidget;

/** Every screen opens from the intent its caller builds and finds each view it looks up; the widget opens the app. */
public class ScreensTest extends AppTest
{
	@Test
	public void everyActivityOpensWithItsViews() throws Exception
	{
		ArrayList<String> person = new ArrayList<>(Arrays.asList("1", "2", "Lee", "Ann", "Female", "", "", "", "", ""));
		ArrayList<String> event = new ArrayList<>(Arrays.asList("1", "2", "3", "Birth", "1 May 1990", "Xi'an", "", "LeeAnn"));
		// A LinkedHashMap keeps the screens starting in the order listed; a null value stands for
		// an empty intent.
		Map<Class<? extends Activity>, Intent> screens = new LinkedHashMap<>();
		screens.put(TreesAct.class, null);
		screens.put(FirstAct.class, null);
		screens.put(LoginAct.class, null);
		screens.put(RegisterAct.class, null);
		screens.put(PersonsAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_PERSONS_TREEINFO, "1_Lee\u5bb6\u65cf\u6811"));
		screens.put(PersonAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_PERSON_PERSONINFO, "1_2"));
		screens.put(AddPersonButtonsAct.class, null);
		screens.put(AddPersonAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_ADDPERSON_ADDINFO, "Father_1_2"));
		screens.put(EditPersonAct.class, intent().putStringArrayListExtra(RootAct.ACTIVITY_GOTO_EDITPERSON_INFO, person));
		screens.put(EventsAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_EVENTS_INFO, "1_2_LeeAnn"));
		screens.put(AddEventAct.class, intent().putStringArrayListExtra(RootAct.ACTIVITY_GOTO_ADDEVENT_INFO,
				new ArrayList<>(Arrays.asList("1", "2"))));
		screens.put(EditEventAct.class, intent().putStringArrayListExtra(RootAct.ACTIVITY_GOTO_EDITEVENT_INFO, event));
		screens.put(PhotosAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_PHOTOS_INFO, new String[]{"1", "2", "LeeAnn"}));
		screens.put(ExistPhotosAct.class, intent().putExtra(RootAct.ACTIVITY_GOTO_EXISTPHOTOS_INFO, new String[]{"1", "2"}));
		screens.put(ShowPhotoAct.class, intent().putExtra("TREEID", "1").putExtra("PERSONID", "2").putExtra("ISPHOTO", true)
				.putExtra("INDEX", 0).putStringArrayListExtra(RootAct.ACTIVITY_GOTO_SHOWPHOTO_INFO, new ArrayList<>(Arrays.asList("a.jpg"))));
		screens.put(TakePhotoButtonsAct.class, null);
		for (Map.Entry<Class<? extends Activity>, Intent> screen : screens.entrySet())
		{
			Intent i = screen.getValue() == null ? intent() : screen.getValue();
			// setup() takes the activity through create, start and resume, so field lookups made
			// in any of those steps have run before the check.
			Activity act = Robolectric.buildActivity(screen.getKey(), i.setClass(RuntimeEnvironment.getApplication(), screen.getKey()))
					.setup().get();
			// The walk stops at RootAct, so fields RootAct declares, and those of its
			// superclasses, are not checked.
			for (Class<?> c = act.getClass(); c != RootAct.class; c = c.getSuperclass())
			{
				for (Field f : c.getDeclaredFields())
				{
					if (View.class.isAssignableFrom(f.getType()))
					{
						f.setAccessible(true);
						// A null View field means a lookup found no view with that id in the
						// layout, and the message names the class and field.
						assertNotNull(c.getSimpleName() + "." + f.getName(), f.get(act));
					}
				}
			}
		}
	}

	/** The home screen hosts the widget: it keeps the views the widget pushes and shows them. */
	@Test
	public void widgetTapOpensTheTrees()
	{
		Context app = RuntimeEnvironment.getApplication();
		AtomicReference<RemoteViews> shown = new AtomicReference<>();
		// The overridden update only stores the views, standing in for the launcher that would
		// draw them.
		AppWidgetManager home = new AppWidgetManager(app, null)
		{
			@Override
			public void updateAppWidget(ComponentName provider, RemoteViews views)
			{
				shown.set(views);
			}
		};
		BirthWidget widget = new BirthWidget();
		widget.onUpdate(app, home, new int[]{1});
		// The widget may push its views after onUpdate returns, so the test polls until they
		// arrive.
		waitFor(() -> shown.get() != null);
		View views = shown.get().apply(app, new FrameLayout(app));
		// performClick returns true only if the text carries a click handler, here the one the
		// widget attached to its views.
		assertTrue(views.findViewById(R.id.TextViewBirthWidgetInfo02).performClick());
		Intent started = shadowOf((Application) app).getNextStartedActivity();
		assertEquals(TreesAct.class.getName(), started.getComponent().getClassName());
		widget.onDisabled(app);
	}

	@Test
	public void eventTypeRowsShowTheirIcons()
	{
		EventTypeItemAdapter adapter = new EventTypeItemAdapter(RuntimeEnvironment.getApplication());
		adapter.add("Travel", R.drawable.birth_icon);
		ImageView icon = (ImageView) adapter.getView(0, null, null).findViewById(R.id.ImageViewEventTypeListItemIcon);
		// The shadow records which resource the drawable was loaded from, proving the row used the
		// icon id passed to add.
		assertEquals(R.drawable.birth_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	private static Intent intent()
	{
		return new Intent();
	}
}
