package scl.android.app.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import scl.android.app.ttg.acty.FirstAct;
import scl.android.app.ttg.acty.LoginAct;
import scl.android.app.ttg.acty.PersonAct;
import scl.android.app.ttg.acty.PersonsAct;
import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.RegisterAct;
import scl.android.app.ttg.acty.TreesAct;
import stubs.ApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, moving between screens as Android
 * would: an activity's started intent opens the next one, and its result goes back to its caller.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected ApiServer server;
	private Gate gate;
	private final Map<Activity, IntentForResult> started = new HashMap<>();

	@Before
	public void startServer() throws IOException
	{
		server = ApiServer.start(0);
		System.setProperty("ttg.api.url", "http://127.0.0.1:" + server.port() + "/");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PersonAct.anotherNeedUpdateIDs.clear();
	}

	@After
	public void stopServer()
	{
		server.stop();
		if (gate != null)
		{
			gate.stop();
		}
	}

	/** Sends the app's requests to the stand-in through a Gate from now on. */
	protected Gate gate() throws IOException
	{
		gate = new Gate(server.port());
		System.setProperty("ttg.api.url", gate.url());
		return gate;
	}

	/** Runs the main looper until done holds; the app's worker threads are real. */
	protected static void waitFor(BooleanSupplier done)
	{
		waitFor(done, Duration.ZERO);
	}

	/** As waitFor, letting the looper's clock run by step each time (for animations). */
	protected static void waitFor(BooleanSupplier done, Duration step)
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(step);
			if (done.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out");
			}
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** Opens the activity that from started last, with its intent, and checks its class. */
	protected <T extends Activity> T next(Activity from, Class<T> cls)
	{
		IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(cls.getName(), i.intent.getComponent().getClassName());
		T act = Robolectric.buildActivity(cls, i.intent).setup().get();
		started.put(act, i);
		return act;
	}

	/** Hands the finished child's result to the activity that started it. */
	protected void back(Activity child, Activity parent)
	{
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started.get(child).intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	protected static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id)
	{
		assertTrue(a.findViewById(id).performClick());
	}

	/** Waits for the shake that marks a wrong field: the phone vibrates, the field has the focus. */
	protected static void shaken(Activity a, int id)
	{
		vibrated(a);
		assertTrue(a.findViewById(id).isFocused());
	}

	/** Waits for the 50 ms vibration of a shake. */
	protected static void vibrated(Activity a)
	{
		Vibrator vib = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		waitFor(() -> shadowOf(vib).getMilliseconds() == 50);
	}

	protected static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static AlertDialog dialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** A new user's first start: the splash, login, then register; ends on the trees screen. */
	protected TreesAct register(String surname, String givenName, String email, String password)
	{
		TreesAct trees = Robolectric.buildActivity(TreesAct.class).setup().get();
		FirstAct first = next(trees, FirstAct.class);
		waitFor(first::isFinishing, Duration.ofMillis(100));
		back(first, trees);
		LoginAct login = next(trees, LoginAct.class);
		click(login, R.id.ButtonLoginReg);
		back(login, trees);
		RegisterAct reg = next(trees, RegisterAct.class);
		fillRegister(reg, surname, givenName, email, password);
		back(reg, trees);
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		waitFor(() -> list.getChildCount() > 0);
		return trees;
	}

	/** Fills the register form, the password twice, and taps OK. */
	protected static void fillRegister(RegisterAct reg, String surname, String givenName, String email, String password)
	{
		type(reg, R.id.EditTextRegisterSurname, surname);
		type(reg, R.id.EditTextRegisterGivenName, givenName);
		type(reg, R.id.EditTextRegisterPassword, password);
		type(reg, R.id.EditTextRegisterRePassword, password);
		type(reg, R.id.EditTextRegisterEmailAddress, email);
		click(reg, R.id.ButtonRegisterOK);
	}

	/** Fills the login form and taps Login. */
	protected static void logIn(LoginAct login, String id, String password)
	{
		type(login, R.id.EditTextLoginUserId, id);
		type(login, R.id.EditTextLoginUserPwd, password);
		click(login, R.id.ButtonLoginOk);
	}

	/** Taps the first tree on the trees screen. */
	protected PersonsAct persons(TreesAct trees)
	{
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		assertTrue(list.getChildAt(0).performClick());
		return next(trees, PersonsAct.class);
	}

	/** Taps My Info on the persons screen. */
	protected PersonAct myInfo(PersonsAct persons)
	{
		click(persons, R.id.ButtonPersonsMyInfo);
		return next(persons, PersonAct.class);
	}
}
