/*
 * Shows the user's family trees as a list of buttons, each with a tree name and member count, and
 * makes sure a user is logged in first. onCreate picks among the first-run screen, the login
 * screen, or a background re-login that uses the stored name and password, and meanwhile draws the
 * trees from the locally cached XML. Tree XML, from the cache or the server, goes through
 * parseTreesXML into treeArrayList, and updateViews rebuilds the buttons from that list. Network
 * work runs on plain threads, and UI changes are posted back through handler.
 */
package scl.android.app.ttg.acty;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.infc.OnTreeItemButtonClickListener;
import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.objs.Tree;
import scl.android.app.ttg.objs.TreeItemButton;
import scl.android.app.ttg.tool.Tool;

/*
 * 显示所有族谱的 树的结构 名称+成员个数
 * */

public class TreesAct extends RootAct {

	private LinearLayout llTrees = null;
	private Button bLogout = null;
	private Button bUpdate = null;

	/**
	 * Filled only by parseTreesXML, which clears it at the start of each parse, so it holds the
	 * trees from the most recent parse.
	 */
	private ArrayList<Tree> treeArrayList = null;

	/**
	 * Written by the UserToken text listener in getUserTokenFromXml and returned from there; a
	 * parse that has no UserToken element returns whatever value this field already held.
	 */
	private String userToken = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trees);
		MobclickAgent.setReportPolicy(0);
		loadSet();

		// An empty stored token is treated as first run and sends the user to FirstAct; a later
		// result comes back through onActivityResult.
		if (Tool.loadUserTokenStores(this).equals("")) {
			gotoActivity(FirstAct.class, REQUEST_ACT_FIRST);
		} else {
			String np = Tool.loadUserNamePwdStores(this);
			if (np.equals("")) {
				gotoActivity(LoginAct.class, REQUEST_ACT_LOGIN);
			} else {
				// The stored credentials must split on "_" into exactly two non-blank parts:
				// "name_pass" logs in, while "a_b_c" (three parts) or "name_" falls back to the
				// login screen.
				final String[] name_pwd = np.split("_");
				if (name_pwd.length != 2 || name_pwd[0].trim().equals("")
						|| name_pwd[1].trim().equals("")) {
					gotoActivity(LoginAct.class, REQUEST_ACT_LOGIN);
				} else {
					// Logging in again needs network access, so it runs on a worker thread and the
					// cached trees are drawn meanwhile by loadLocalTrees.
					new Thread(new Runnable() {
						@Override
						public void run() {
							String res = client.login(name_pwd[0], name_pwd[1]);
							MobclickAgent.onEvent(TreesAct.this, "Event_Login");

							// An empty response skips the reload; otherwise the full data reload
							// is posted to the UI thread whether or not a token was found.
							if (!res.equals("")) {
								String userToken = getUserTokenFromXml(res);
								if (userToken == null) {
									String[] msg = parseErrorXml(res);
									showToastDlg(msg[0], msg[1]);
								} else {
									Tool.saveUserTokenStores(TreesAct.this,
											userToken);
								}
								handler.post(new Runnable() {
									@Override
									public void run() {
										loadAllPersonData(updateListener);
									}
								});
							}
						}
					}).start();

					loadLocalTrees();
				}
			}
		}
	}

	/**
	 * Looks up the views, hides the progress overlay and wires the two buttons: logout clears the
	 * stores, and update does a full reload.
	 */
	private void loadSet() {
		rlProgress = (RelativeLayout) findViewById(R.id.RelativeLayoutProgress);

		llTrees = (LinearLayout) findViewById(R.id.LinearLayoutTreesList);
		bLogout = (Button) findViewById(R.id.ButtonTreesStatusLogout);
		bUpdate = (Button) findViewById(R.id.ButtonTreesStatusUpdate);

		rlProgress.setVisibility(View.INVISIBLE);
		setButtonClickBackground(bLogout, R.drawable.logout, R.drawable.logout_b);

		treeArrayList = new ArrayList<Tree>();

		bLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		bUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update(true);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The need-update flag is cleared before update(false) runs, so one set flag triggers only
		// one tree refresh however many results come back.
		if (Tool.loadNeedUpdateTreesStores(this)) {
			Tool.saveNeedUpdateTreesStores(this, false);
			update(false);
		}

		switch (requestCode) {
		case REQUEST_ACT_FIRST:
			if (Tool.loadUserTokenStores(this).equals("")) {
				gotoActivity(LoginAct.class, REQUEST_ACT_LOGIN);
				break;
			}
			loadAllPersonData(updateListener);
			break;
		case REQUEST_ACT_LOGIN:
			switch (resultCode) {
			case Activity.RESULT_OK: // 在登陆界面点击Login
				if (data != null) {
					String check = data.getStringExtra(ACTIVITY_RESULT);
					// The login screen reports the user's choice in the ACTIVITY_RESULT extra:
					// "login" reloads the data, "register" opens registration, and any other value
					// restarts this activity and exits the current one.
					if (check.equals("login")) {
						loadAllPersonData(updateListener);
					} else if (check.equals("register")) {
						gotoActivity(RegisterAct.class, REQUEST_ACT_REGISTER);
					} else {
						gotoActivity(TreesAct.class);
						exit();
					}
				}
				break;
			case Activity.RESULT_CANCELED: // 在登陆界面点击返回（退出）
				exit();
				break;
			}
			break;
		case REQUEST_ACT_REGISTER: // 注册后
			switch (resultCode) {
			case Activity.RESULT_OK:
				loadAllPersonData(updateListener);
				break;
			case Activity.RESULT_CANCELED:
				// Cancelling registration returns to the login screen instead of leaving the app.
				gotoActivity(LoginAct.class, REQUEST_ACT_LOGIN);
				break;
			}
			break;
		case REQUEST_ACT_PERSONS: // 返回
			switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
		}
	}

	// 树被点击后 转跳到‘族谱成员界面’
	public OnTreeItemButtonClickListener onTreeItemButtonClickListener = new OnTreeItemButtonClickListener() {
		@Override
		public void onTreeItemButtonClick(String treeInfo) {
			// Passes the clicked tree's info string to PersonsAct under
			// ACTIVITY_GOTO_PERSONS_TREEINFO.
			gotoActivity(PersonsAct.class, ACTIVITY_GOTO_PERSONS_TREEINFO,
					treeInfo, REQUEST_ACT_PERSONS);
		}
	};

	/**
	 * With all true, reloads everything through loadAllPersonData and updateListener; with all
	 * false, fetches only the tree list and parses the raw server reply in the inline listener.
	 */
	public void update(boolean all) {
		if (all) {
			loadAllPersonData(updateListener);
		} else {
			updateTreesFromServer(new OnUpdateListener() {
				@Override
				public void onUpdateStart(String info) {
				}

				@Override
				public void onUpdateOK(final String info) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// updateTreesFromServer hands on even a blank reply, and a blank reply
							// here means the fetch failed, so the network alert is shown.
							if (info.trim().equals("")) {
								showToastDlg(
										getString(R.string.toast_dlg_alarm_title),
										getString(R.string.toast_dlg_alarm_net_msg));
							} else {
								String res = parseTreesXML(info);
								if (res == null) {
									String[] msg = parseErrorXml(info);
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

				@Override
				public void onUpdateRunning(int total, int count) {
				}
			});
		}
	}

	/**
	 * Shared listener for the full reload. It ignores the info argument and re-reads the trees XML
	 * from the stores, then parses it and redraws on the UI thread.
	 */
	private OnUpdateListener updateListener = new OnUpdateListener() {
		@Override
		public void onUpdateStart(String info) {
		}

		@Override
		public void onUpdateOK(final String info) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String trees = Tool.loadTreesXMLStores(TreesAct.this);
					if (trees.trim().equals("")) {
						showToastDlg(
								getString(R.string.toast_dlg_alarm_title),
								getString(R.string.toast_dlg_alarm_net_msg));
					} else {
						String res = parseTreesXML(trees);
						if (res == null) {
							String[] msg = parseErrorXml(trees);
							showToastDlg(msg[0], msg[1]);
						} else {
							updateViews();
						}
					}
				}
			});
		}

		@Override
		public void onUpdateNO(String info) {
		}

		@Override
		public void onUpdateRunning(int total, int count) {
		}
	};

	/**
	 * Draws whatever tree XML is cached, on the calling thread, with the progress overlay shown
	 * during the parse and redraw.
	 */
	private void loadLocalTrees() {
		showHideUpdateProgress(rlProgress, true);

		String trees = Tool.loadTreesXMLStores(this);
		String res = parseTreesXML(trees);
		if (res == null) {
			String[] msg = parseErrorXml(trees);
			showToastDlg(msg[0], msg[1]);
		} else {
			updateViews();
		}

		showHideUpdateProgress(rlProgress, false);
	}

	private void updateTreesFromServer(final OnUpdateListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String trees = client.getTrees(Tool
						.loadUserTokenStores(TreesAct.this));
				// Only a non-blank reply is saved, so a failed fetch leaves the previously cached
				// tree XML in place.
				if (!trees.trim().equals("")) {
					Tool.saveTreesXMLStores(TreesAct.this, trees);
				}
				if (listener != null) {
					listener.onUpdateOK(trees);
				}
			}
		}).start();
	}

	/**
	 * Rebuilds every tree button from treeArrayList, with each button and its layout params sized
	 * 300 by 80.
	 */
	private void updateViews() {
		Resources res = getResources();
		Configuration cfg = res.getConfiguration();
		boolean isEn = cfg.locale.getLanguage().equals(
				Locale.ENGLISH.getLanguage());

		int w = 300, h = 80;
		try {
			llTrees.removeAllViews();

			for (Tree tree : treeArrayList) {
				// In an English locale, a name of at least three characters loses its last three
				// characters and gets "'s Family Tree" added, so an 8-character name keeps its
				// first 5. Shorter names, and all names in other locales, are shown unchanged.
				TreeItemButton tiButton = new TreeItemButton(this, tree.id,
						isEn && tree.name.length() >= 3 ? (tree.name.substring(0, tree.name.length() - 3) + "'s Family Tree")
								: tree.name,
						String.valueOf(tree.personCount),
						getString(R.string.trees_person_unit), w, h);

				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
						w, h);
				llTrees.addView(tiButton, lllp);
				tiButton.setOnTreeItemButtonClickListener(onTreeItemButtonClickListener);
			}
		} catch (Exception e) {
		}
	}

	private void logout() {
		// With the stores cleared, the next onCreate finds no token and goes to login through the splash.
		Tool.clearStores(this);
		gotoActivity(LoginAct.class, REQUEST_ACT_LOGIN);
	}

	/* XML Parser */
	private Tree newTree = null;

	/**
	 * Builds android.sax listeners for ArrayOfTree/Tree and runs a SAX parse. A Tree start creates
	 * newTree, the TreeId, Name and PersonCount texts fill it, and the Tree end appends it to
	 * treeArrayList. Only a SAXException makes it return null, which callers treat as an error
	 * reply to pass to parseErrorXml; every other outcome returns "OK".
	 */
	private String parseTreesXML(String xml) {
		RootElement root = new RootElement(XML_NAMESPACE,
				"ArrayOfTree");
		if (root != null) {
			treeArrayList.clear();

			Element treeNode = root.getChild(XML_NAMESPACE,
					"Tree"); // Tree
			if (treeNode != null) {
				treeNode.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						// each Tree element gets its own object
						newTree = new Tree();
					}
				});
			}

			Element treeId = treeNode.getChild(XML_NAMESPACE,
					"TreeId"); // Id
			if (treeId != null) {
				treeId.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						newTree.id = body;
					}
				});
			}

			Element treeName = treeNode
					.getChild(XML_NAMESPACE, "Name"); // Name
			if (treeName != null) {
				treeName.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						newTree.name = body;
					}
				});
			}

			Element personCount = treeNode.getChild(
					XML_NAMESPACE, "PersonCount"); // PersonCount
			if (personCount != null) {
				personCount
						.setEndTextElementListener(new EndTextElementListener() {
							@Override
							public void end(String body) {
								// Text that does not convert to an integer is given to
								// Tool.stringToInteger with a default of 0.
								newTree.personCount = Tool.stringToInteger(body, 0);
							}
						});
			}

			if (treeNode != null) {
				treeNode.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						treeArrayList.add(newTree);
					}
				});
			}

			try {
				XMLReader xmlReader = SAXParserFactory.newInstance()
						.newSAXParser().getXMLReader();
				xmlReader.setContentHandler(root.getContentHandler());
				xmlReader.parse(new InputSource(Tool.stringToInputStream(xml)));
			} catch (SAXException e) {
				return null;
			} catch (ParserConfigurationException e) {
			} catch (FactoryConfigurationError e) {
			} catch (IOException e) {
			}
		}
		return "OK";
	}

	/**
	 * Parses a User document and returns the text of its UserToken child by way of the userToken
	 * field, or null on a SAXException; onCreate then reads the reply as an error document.
	 */
	private String getUserTokenFromXml(String xml) {
		RootElement root = new RootElement(XML_NAMESPACE, "User");
		if (root != null) {
			Element node = root
					.getChild(XML_NAMESPACE, "UserToken");
			if (node != null) {
				node.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						userToken = body;
					}
				});
			}

			try {
				XMLReader xmlReader = SAXParserFactory.newInstance()
						.newSAXParser().getXMLReader();
				xmlReader.setContentHandler(root.getContentHandler());
				xmlReader.parse(new InputSource(Tool.stringToInputStream(xml)));
			} catch (SAXException e) {
				return null;
			} catch (ParserConfigurationException e) {
			} catch (FactoryConfigurationError e) {
			} catch (IOException e) {
			}
			return userToken;
		}
		return null;
	}
}
