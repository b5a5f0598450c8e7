/*
 * Collects registration details from a form, checks them field by field, and sends them as a
 * UserNew XML document through the inherited client. register() validates and builds the request,
 * registerSucceed() reads the reply, and getUserTokenFromXml() fills the userToken field through a
 * SAX listener. A reply without a parsable token is handed to parseErrorXml() for a title and
 * message. On success the email, password and token are saved through Tool and the activity
 * finishes with RESULT_OK. The gender field is shared by the two gender buttons, setGenderButton()
 * and the request.
 */
package scl.android.app.ttg.acty;

import android.os.Bundle;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;

import java.io.IOException;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.tool.Tool;

public class RegisterAct extends RootAct
{
	private EditText etSurname = null;
	private EditText etGivenName = null;
	private EditText etPassword = null;
	private EditText etRePassword = null;
	private EditText etEmail = null;
	private Button bMale = null;
	private Button bFemale = null;
	private Button bOk = null;
	private Button bCancel = null;

	private String id = "";
	private String pwd = "";

	/** 
	 *  UserToken
	 */
	private String userToken = "";

	/**
	 *  性别
	 */
	private String gender = "Male";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		loadSet();
	}

	public void loadSet()
	{
		etSurname = (EditText) findViewById(R.id.EditTextRegisterSurname);
		etGivenName = (EditText) findViewById(R.id.EditTextRegisterGivenName);
		etPassword = (EditText) findViewById(R.id.EditTextRegisterPassword);
		etRePassword = (EditText) findViewById(R.id.EditTextRegisterRePassword);
		etEmail = (EditText) findViewById(R.id.EditTextRegisterEmailAddress);

		bMale = (Button) findViewById(R.id.ButtonRegisterGenderMale);
		bFemale = (Button) findViewById(R.id.ButtonRegisterGenderFemale);
		bOk = (Button) findViewById(R.id.ButtonRegisterOK);
		bCancel = (Button) findViewById(R.id.ButtonRegisterCancel);

		setButtonClickBackground(bOk, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bCancel, R.drawable.z_button_1, R.drawable.z_button_1_b);

		// Draws the initial selection from the default "Male" before any click, since the
		// backgrounds change only when setGenderButton() is called.
		setGenderButton(gender);

		bMale.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					gender = "Male";
					setGenderButton(gender);
				}
			});

		bFemale.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					gender = "Female";
					setGenderButton(gender);
				}
			});

		bOk.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					register();
				}
			});

		bCancel.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Cancel only clears the five text fields; it neither resets the gender nor
					// finishes the activity.
					etSurname.setText("");
					etGivenName.setText("");
					etPassword.setText("");
					etRePassword.setText("");
					etEmail.setText("");
				}
			});
	}

	/**
	 * Resets both buttons to their unselected backgrounds, then highlights the one matching
	 * gender. "" or "Unknown" leaves both unselected, as does any other value.
	 */
	private void setGenderButton(String gender)
	{
		bMale.setBackgroundResource(R.drawable.z_b_1);
		bFemale.setBackgroundResource(R.drawable.z_b_3);

		if (gender.equals("") || gender.equals("Unknown"))
		{

		}
		else if (gender.equals("Male"))
		{
			bMale.setBackgroundResource(R.drawable.z_1);
		}
		else if (gender.equals("Female"))
		{
			bFemale.setBackgroundResource(R.drawable.z_3);
		}
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, focusing and shaking that
	 * field. The request is built and sent only when all checks pass. Values are trimmed, so a
	 * password of spaces counts as empty.
	 */
	private void register()
	{
		String surname = etSurname.getText().toString().trim();
		String givenname = etGivenName.getText().toString().trim();
		String password = etPassword.getText().toString().trim();
		String rePassword = etRePassword.getText().toString().trim();
		String email = etEmail.getText().toString().trim();

		id = email;
		pwd = password;

		if (surname.equals(""))
		{
			etSurname.requestFocus();
			viewShake(etSurname);
		}
		else if (givenname.equals(""))
		{
			etGivenName.requestFocus();
			viewShake(etGivenName);
		}
		else if (password.equals(""))
		{
			etPassword.requestFocus();
			viewShake(etPassword);
		}
		else if (password.length() < 6 || password.length() > 20)
		{
			etPassword.setText("");
			etRePassword.setText("");
			etPassword.requestFocus();
			viewShake(etPassword);
		}
		else if (rePassword.equals("") || !rePassword.equals(password))
		{
			etRePassword.requestFocus();
			etRePassword.setText("");
			viewShake(etRePassword);
		}
		else if (email.equals(""))
		{
			etEmail.requestFocus();
			viewShake(etEmail);
		}
		else
		{
			// Text fields pass through escapeXml() so a < or & typed into a name or password
			// cannot break the element structure.
			StringBuffer sb = new StringBuffer();
			sb.append("<UserNew>");
			sb.append("<EmailAddress>").append(escapeXml(email)).append("</EmailAddress>");
			sb.append("<FirstName>").append(escapeXml(givenname)).append("</FirstName>");
			sb.append("<LastName>").append(escapeXml(surname)).append("</LastName>");
			sb.append("<Password>").append(escapeXml(password)).append("</Password>");
			// gender is only ever "Male" or "Female", set by the two buttons, so it goes in
			// unescaped.
			sb.append("<Gender>").append(gender).append("</Gender>");
			sb.append("<SourcingData>android 1.2 eoemarket</SourcingData>");
			sb.append("<WelcomeEmail>none</WelcomeEmail>");
			sb.append("</UserNew>");

			// With no client the request is not sent and nothing is shown.
			if (client != null)
			{
				String registerResult = client.register(sb.toString());

				MobclickAgent.onEvent(this, "Event_Login");

				// An empty reply is taken as a network failure; anything else goes to
				// registerSucceed() for parsing.
				if (registerResult.equals(""))
				{
					showToastDlg(getString(R.string.toast_dlg_alarm_title), 
							getString(R.string.toast_dlg_alarm_net_msg));
				}
				else
				{
					registerSucceed(registerResult);
				}
			}
		}
	}

	// 转义用户输入中的XML特殊字符
	private static String escapeXml(String text)
	{
		// & is replaced first so the & in entities added afterwards is not escaped again: "a<b&c"
		// becomes "a<b&amp;c", then "a&lt;b&amp;c". Quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void registerSucceed(String registerResult)
	{
		// A null token means the reply failed SAX parsing, so it is read as an error document
		// whose first two entries are shown as title and message.
		String res = getUserTokenFromXml(registerResult);

		if (res == null)
		{
			String[] msg = parseErrorXml(registerResult);

			showToastDlg(msg[0], msg[1]);
		}
		else
		{
			Tool.saveUserNamePwdStores(this, id + "_" + pwd);
			Tool.saveUserTokenStores(this, res);

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Returns null only when the parser throws a SAXException. Otherwise it returns the userToken
	 * field. That field keeps its previous value (initially "") if no UserToken child of UserNew
	 * is found, or if a configuration or I/O exception is swallowed below.
	 */
	private String getUserTokenFromXml(String xml)
	{
		RootElement root = new RootElement(XML_NAMESPACE, "UserNew");

		if (root != null)
		{
			Element node = root.getChild(XML_NAMESPACE, "UserToken");

			if (node != null)
			{
				// The listener writes straight into the userToken field while parse() runs, so the
				// value is read only after parse() returns.
				node.setEndTextElementListener(new EndTextElementListener()
					{
						public void end(String body)
						{
							userToken = body;
						}
					});
			}

			try
			{
				SAXParserFactory factory = SAXParserFactory.newInstance();
				SAXParser parser = factory.newSAXParser();
				XMLReader reader = parser.getXMLReader();
				// 不解析外部实体
				try
				{
					// A reader may not support these features; the resulting SAXException is
					// ignored so parsing still goes ahead.
					reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
					reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}
				catch (SAXException e)
				{}
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			}
			// 返回null即为解析失败
			catch (SAXException e)
			{
				return null;
			}
			catch (ParserConfigurationException e)
			{}
			catch (FactoryConfigurationError e)
			{}
			catch (IOException e)
			{}
		}

		return userToken;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Hides the soft keyboard, using the email field's window token, as the activity is
		// destroyed.
		imManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
	}
}
