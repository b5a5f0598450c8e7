/*
 * Account tests drive the login and register screens against a local ApiServer, then check both
 * what the screens show and the server's users, tokens and trees. AppTest starts a new server for
 * each test, and register walks a first start through to the trees screen.
 */
package scl.android.app.ttg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import scl.android.app.ttg.acty.LoginAct;
import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.RegisterAct;
import scl.android.app.ttg.acty.TreesAct;
import scl.android.app.ttg.tool.Tool;
import stubs.ApiServer;

/** First start, registering, logging out and in, and the forms' checks. */
public class AccountTest extends AppTest
{
	@Test
	public void newUserRegistersAndSeesTheTree()
	{
		TreesAct trees = register("Lee", "Ann", "ann@example.org", "secret1");
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		// The label follows the tree button's name, newline, count, space, unit format, with one
		// person right after registering.
		assertEquals("Lee's Family Tree\n1 persons", ((TextView) list.getChildAt(0)).getText().toString());
		ApiServer.User user = server.users.get("ann@example.org");
		assertEquals("secret1", user.password);
		ApiServer.Tree tree = server.trees.values().iterator().next();
		assertEquals("Ann", tree.persons.values().iterator().next().givenName);
	}

	@Test
	public void logoutThenLoginDownloadsAgain()
	{
		TreesAct trees = register("Lee", "Ann", "ann@example.org", "secret1");
		click(trees, R.id.ButtonTreesStatusLogout);
		// Logging out must empty the stored token before the login screen is opened.
		assertEquals("", Tool.loadUserTokenStores(trees));
		LoginAct login = next(trees, LoginAct.class);
		logIn(login, "ann@example.org", "secret1");
		assertTrue(server.tokens.containsKey(Tool.loadUserTokenStores(login)));
		// Once the login result reaches the trees screen, the test waits for stored trees XML and
		// then for one tree button.
		back(login, trees);
		waitFor(() -> !Tool.loadTreesXMLStores(trees).equals(""));
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void wrongPasswordShowsTheServersError()
	{
		register("Lee", "Ann", "ann@example.org", "secret1");
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		logIn(login, "ann@example.org", "wrong1");
		// The dialog is expected to carry the server's own error title and message, and the login
		// screen stays open.
		assertEquals("WrongPassword", shadowOf(dialog()).getTitle().toString());
		assertEquals("Wrong password for ann@example.org", shadowOf(dialog()).getMessage().toString());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void emptyLoginFieldShakesAndSendsNothing()
	{
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		type(login, R.id.EditTextLoginUserId, "ann@example.org");
		click(login, R.id.ButtonLoginOk);
		// The blank password field gets the shake and the focus, and the server holds no token, so
		// no login went through.
		shaken(login, R.id.EditTextLoginUserPwd);
		assertTrue(server.tokens.isEmpty());
		assertTrue(!login.isFinishing());
	}

	@Test
	public void tooShortPasswordIsClearedAndNotSent()
	{
		RegisterAct reg = Robolectric.buildActivity(RegisterAct.class).setup().get();
		// A three-character password: the form is expected to shake that field, clear it and
		// create no user.
		fillRegister(reg, "Lee", "Ann", "ann@example.org", "abc");
		shaken(reg, R.id.EditTextRegisterPassword);
		EditText pwd = (EditText) reg.findViewById(R.id.EditTextRegisterPassword);
		assertEquals("", pwd.getText().toString());
		assertTrue(server.users.isEmpty());
	}

	@Test
	public void takenEmailShowsTheServersError()
	{
		register("Lee", "Ann", "ann@example.org", "secret1");
		RegisterAct reg = Robolectric.buildActivity(RegisterAct.class).setup().get();
		fillRegister(reg, "Lee", "Bo", "ann@example.org", "secret2");
		assertNotNull(dialog());
		assertEquals("EmailTaken", shadowOf(dialog()).getTitle().toString());
		// The first account keeps the given name Ann, so the second registration changed nothing.
		assertEquals("Ann", server.users.get("ann@example.org").firstName);
	}

	@Test
	public void returningUserWithAStaleTokenIsLoggedInAgain()
	{
		register("Lee", "Ann", "ann@example.org", "secret1");
		// Clearing the server's tokens leaves the stored one stale; the trees screen is expected
		// to log in again by itself and store a token the server knows.
		server.tokens.clear();
		TreesAct trees = Robolectric.buildActivity(TreesAct.class).setup().get();
		waitFor(() -> server.tokens.containsKey(Tool.loadUserTokenStores(trees)));
		LinearLayout list = (LinearLayout) trees.findViewById(R.id.LinearLayoutTreesList);
		waitFor(() -> list.getChildCount() == 1);
	}

	@Test
	public void unreachableServerFailsTheLogin()
	{
		// With the server stopped, Client.send returns null and login returns "", so the screen
		// shows its own failure text and no token is stored.
		server.stop();
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		logIn(login, "ann@example.org", "secret1");
		assertEquals(login.getString(R.string.toast_dlg_login_no), shadowOf(dialog()).getMessage().toString());
		assertEquals("", Tool.loadUserTokenStores(login));
	}
}
