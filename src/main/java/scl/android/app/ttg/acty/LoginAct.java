/*
 * Login screen: it fills the user id from stored values, and the password too when the remember
 * flag is set, checks both fields on login and sends them through the inherited client. A
 * non-empty reply is parsed as XML for a UserToken. On success the credentials and token are
 * stored and the activity finishes with RESULT_OK and the "login" marker; otherwise a dialog is
 * shown. Registration finishes with the "register" marker instead, and password recovery opens a
 * web page. The SAX listener writes the token into the userToken field during parsing, and
 * getUserTokenFromXml returns that field afterwards.
 */
package scl.android.app.ttg.acty;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.tool.Tool;

public class LoginAct extends RootAct {
	// View
	private EditText etUserId 		= null;
	private EditText etUserPwd 		= null;
	private ImageButton ibIsRPwd 	= null;
	private Button bLogin 			= null;
	private Button bGetPwd 			= null;
	private Button bReg 			= null;
	
	// Data
	private String id = "";
	/**
	 * Holds, like id, the trimmed input from the last login click; loginSucceed saves both joined
	 * by an underscore.
	 */
	private String pwd = "";

	// Xml
	private String userToken = "";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.login);

	    // 初始化界面及事件
	    loadSet();
	}

	/**
	 * 初始化界面及事件
	 */
	private void loadSet() {
		etUserId = (EditText) findViewById(R.id.EditTextLoginUserId);
		etUserPwd = (EditText) findViewById(R.id.EditTextLoginUserPwd);
		ibIsRPwd = (ImageButton) findViewById(R.id.ImageButtonLoginIsRememberPwd);
		bLogin = (Button) findViewById(R.id.ButtonLoginOk);
		bGetPwd = (Button) findViewById(R.id.ButtonLoginGetPwd);
		bReg = (Button) findViewById(R.id.ButtonLoginReg);
		
		checkIsRPwdBg();
		setButtonClickBackground(bLogin, R.drawable.button, R.drawable.button_b);
		// The label is wrapped in an anchor only so it renders as a link; the click itself is
		// handled by the listener set below.
		bGetPwd.setText(Html.fromHtml("<p><a href=\"http://www.sample-host.example\">" + getString(R.string.login_button_getpwd) + "</a>"));
		bReg.setText(Html.fromHtml("<p><a href=\"http://www.sample-host.example\">" + getString(R.string.login_button_reg) + "</a>"));
		
	    // 给EditText赋值
		String[] n_p = Tool.loadUserNamePwdStores(this).split("_");
		// Stored credentials are one string joined by '_', as written in loginSucceed: "abc_123"
		// splits into two parts, while an empty string, or an id or password containing '_', gives
		// another count and leaves the id field empty.
		if (n_p.length == 2) {
			etUserId.setText(n_p[0].trim());
			// 判断是否记住密码
			if (Tool.loadRememberPwdStores(this)) {
				etUserPwd.setText(n_p[1].trim());
				bLogin.requestFocus();
			} else {
				etUserPwd.requestFocus();
			}
		} else {
			etUserId.setText("");
			etUserId.requestFocus();
		}
	
		// 登录
		bLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				id = etUserId.getText().toString().trim();
				pwd = etUserPwd.getText().toString().trim();
				// The id is checked before the password, so only the first empty field gets focus
				// and the shake.
				if (id.equals("")) {
					etUserId.setText("");
					etUserId.requestFocus();
					viewShake(etUserId);
				} else if (pwd.equals("")) {
					etUserPwd.setText("");
					etUserPwd.requestFocus();
					viewShake(etUserPwd);
				} else {
					// With no client, the click does nothing after the fields pass the checks.
					if (client != null) {
						String loginResult = client.login(id, pwd);
						MobclickAgent.onEvent(LoginAct.this, "Event_Login");
						// 返回结果为空，登录不成功
						if (loginResult.equals("")) {
							showToastDlg(
									getString(R.string.toast_dlg_alarm_title),
									getString(R.string.toast_dlg_login_no));
						} else {
							loginSucceed(loginResult);
						}
					}
				}
			}
		});

		// 记住密码
		ibIsRPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the stored flag and then redraws the checkbox image from storage, so the
				// icon follows what was saved.
				Tool.saveRememberPwdStores(LoginAct.this, !Tool.loadRememberPwdStores(LoginAct.this));
				checkIsRPwdBg();
			}
		});
	
		// 找回密码
		bGetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPwd();
			}
		});

		// 注册
		bReg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
	}	

	/**
	 * 改变记住密码的显示背景图像
	 */
    private void checkIsRPwdBg() {
    	if (Tool.loadRememberPwdStores(this)) {
    		ibIsRPwd.setBackgroundResource(R.drawable.checked);
    	} else {
    		ibIsRPwd.setBackgroundResource(R.drawable.unchecked);
    	}
	}  

    /**
     * 跳转网页，找回密码
     */
    private void getPwd() {
        Uri uri = Uri.parse("http://api.sample-host.example/user/findpwd");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    /**
     * 处理用户登录返回的结果
     */
	private void loginSucceed(String loginResult) {
		String res = getUserTokenFromXml(loginResult);
		// null comes back only when the SAX parse threw; the reply is then read as an error
		// document, and its first two strings become the dialog title and text.
		if (res == null) {
			// 显示错误信息
			String[] msg = parseErrorXml(loginResult);
			showToastDlg(msg[0], msg[1]);
		} else {
			// 保存用户信息
			Tool.saveUserNamePwdStores(this, id + "_" + pwd);
			Tool.saveUserTokenStores(this, res);
			
			// 返回登录结果
			Intent intent = new Intent();
			// The caller tells login from registration by the value stored under ACTIVITY_RESULT.
			intent.putExtra(ACTIVITY_RESULT, "login");
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

    /**
     * 跳转到注册界面
     */
	private void register() {
		Intent intent = new Intent();
		// Same key as loginSucceed with a different value; this activity opens no registration
		// screen itself.
		intent.putExtra(ACTIVITY_RESULT, "register");
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Then hides the soft keyboard, using the window token of etUserId.
		super.onDestroy();		
	    // 隐藏软键盘
		imManager.hideSoftInputFromWindow(etUserId.getWindowToken(), 0); 
	}
	
	// 解析从服务器返回的xml数据
	/**--------------------------------------------------------------------------------------------------*/	
    /**
     * 从xml数据中，获取用户登录后的token
     * get the UserToken from Ancestry.User from the xml data from server
     * 
     * @param xml 从服务器返回的xml数据，来自网络API
     * @return token中的UserToken
     */
    private String getUserTokenFromXml(String xml) {
		// Matches a User root in XML_NAMESPACE; only the text of its UserToken child is captured,
		// through the listener that writes userToken.
		RootElement root = new RootElement(XML_NAMESPACE, "User");
		
		// get Element
		if (root != null) {
/*User*/	Element node = root.getChild(XML_NAMESPACE, "UserToken");
			if (node != null) {
			    node.setEndTextElementListener(new EndTextElementListener() {
			        public void end(String body) {
			        	// Writes the shared field, so a reply without UserToken leaves the value
			        	// from an earlier parse, which starts out empty.
			        	userToken = body;
			        }
			    });
			}
		}

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xmlReader = parser.getXMLReader();
			// 不加载外部实体
			xmlReader.setEntityResolver(new EntityResolver() {
				// Every external entity resolves to empty input, so nothing outside the reply text
				// is loaded.
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			xmlReader.setContentHandler(root.getContentHandler());
			xmlReader.parse(new InputSource(Tool.stringToInputStream(xml)));
		} catch (SAXException se) {
			// Only a SAXException yields null; configuration and I/O errors fall through and
			// return the current userToken.
			return null;
		} catch (ParserConfigurationException pce) {
		} catch (FactoryConfigurationError e) {
		} catch (IOException ie) {
		}
	
		return userToken;
	}		
}
