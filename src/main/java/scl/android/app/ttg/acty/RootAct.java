/*
 * Serves as the abstract base Activity for the app's screens, and each subclass inherits its
 * window setup, one vibrator and one Client held in static fields, and a per-instance Handler,
 * inflater and input-method manager, all created in onCreate. It adds helpers that start other
 * activities with request codes, show and hide progress and message dialogs, and parse server XML
 * with android.sax listeners that write into instance fields the caller reads once the parse
 * returns. Images are kept as JPEG files under IMAGES_PATH in one folder per person ID, and every
 * read or write path is first checked to resolve inside that folder. loadAllPersonData runs on a
 * worker thread and chains the trees request, the persons request for the first tree and one
 * person request plus photo download per person, reporting progress to the download dialog and the
 * listener.
 */
package scl.android.app.ttg.acty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import scl.android.app.ttg.R;
import scl.android.app.ttg.http.Client;
import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.objs.Tree;
import scl.android.app.ttg.tool.Tool;

/**
 * 应用程序根Activity
 */
public abstract class RootAct extends Activity
{
	/*---------------Xml命名空间---------------*/
	public static final String XML_NAMESPACE = "http://api.ancestry.com/";
	/**
	 * parseErrorXml reads error documents in this namespace, and the tree and person list parsers
	 * use XML_NAMESPACE.
	 */
	public static final String XML_ERROR_NAMESPACE = "http://api.ancestry.com/error/1.0/";
	
	
	/*---------------图片保存目录---------------*/
	public static String IMAGES_PATH = "";
	
	
	/*---------------错误代码---------------*/
	private String errorType = "";
	/**
	 * errorType and errorMsg are set by the Type and Message listeners in parseErrorXml and
	 * cleared at the start of each call, so a value never carries over from an earlier document.
	 */
	private String errorMsg = "";
	
	
	/*---------------分析出的XML值---------------*/
	private String stringNodeXmlContent = "";
	
	
	/*---------------TreeParser用到的变量---------------*/
	private ArrayList<Tree> treeArrayList = new ArrayList<Tree>();
	/**
	 * newTree is the Tree being filled between a Tree start tag and its end tag, and the end
	 * listener appends it to treeArrayList, which parseTreesXML clears before each parse.
	 */
	private Tree newTree = null;
	
	
	/*---------------PersonParser用到的变量---------------*/
	private ArrayList<String> personIDs = new ArrayList<String>();
	/**
	 * parsePersonsXML adds one entry per PersonId text to personIDs and one String[3] per Person
	 * element to iconInfos, holding person ID, attachment ID and photo URL at indexes 0 to 2, and
	 * loadAllPersonData reads both lists with the same index.
	 */
	private ArrayList<String[]> iconInfos = new ArrayList<String[]>();
	/**
	 * Array being filled for the Person element now open; it is replaced at each Person start tag.
	 */
	private String[] iconInfo = null;
	
	
	/*---------------Activity返回值ID---------------*/
	public static final int REQUEST_ACT_FIRST = 10000;
	/**
	 * Request codes run on one by one from REQUEST_ACT_FIRST, so LOGIN is 10001 and IMAGECAPTURE
	 * is 10015, and each comes back as requestCode to the caller's onActivityResult.
	 */
	public static final int REQUEST_ACT_LOGIN = REQUEST_ACT_FIRST + 1;
	public static final int REQUEST_ACT_REGISTER = REQUEST_ACT_FIRST + 2;
	public static final int REQUEST_ACT_PERSONS = REQUEST_ACT_FIRST + 3;
	public static final int REQUEST_ACT_PERSON = REQUEST_ACT_FIRST + 4;
	public static final int REQUEST_ACT_ADDPERSONBUTTONS = REQUEST_ACT_FIRST + 5;
	public static final int REQUEST_ACT_ADDPERSON = REQUEST_ACT_FIRST + 6;
	public static final int REQUEST_ACT_EDITPERSON = REQUEST_ACT_FIRST + 7;
	public static final int REQUEST_ACT_PHOTOS = REQUEST_ACT_FIRST + 8;
	public static final int REQUEST_ACT_EXISTPHOTOS = REQUEST_ACT_FIRST + 9;
	public static final int REQUEST_ACT_SHOWPHOTO = REQUEST_ACT_FIRST + 10;
	public static final int REQUEST_ACT_EVENTS = REQUEST_ACT_FIRST + 11;
	public static final int REQUEST_ACT_ADDEVENT = REQUEST_ACT_FIRST + 12;
	public static final int REQUEST_ACT_EDITEVENT = REQUEST_ACT_FIRST + 13;
	public static final int REQUEST_ACT_TAKEPHOTOBUTTONS = REQUEST_ACT_FIRST + 14;
	/**
	 * gotoImageCapture uses this code when it starts the camera.
	 */
	public static final int REQUEST_ACT_IMAGECAPTURE = REQUEST_ACT_FIRST + 15;
	
	
	/*---------------Activity消息TAG---------------*/
	public static final String ACTIVITY_RESULT = "activityresult";
	public static final String ACTIVITY_GOTO_PERSONS_TREEINFO = "act_goto_persons_treeinfo";
	public static final String ACTIVITY_GOTO_PERSON_PERSONINFO = "act_goto_person_personinfo";
	public static final String ACTIVITY_GOTO_ADDPERSON_ADDINFO = "act_goto_addperson_addinfo";
	public static final String ACTIVITY_GOTO_EDITPERSON_INFO = "act_goto_editperson_info";
	public static final String ACTIVITY_GOTO_EXISTPHOTOS_INFO = "act_goto_existphotos_info";
	public static final String ACTIVITY_GOTO_PHOTOS_INFO = "act_goto_photos_info";
	public static final String ACTIVITY_GOTO_SHOWPHOTO_INFO = "act_goto_showphoto_info";
	public static final String ACTIVITY_GOTO_EVENTS_INFO = "act_goto_events_info";
	public static final String ACTIVITY_GOTO_ADDEVENT_INFO = "act_goto_addevent_info";
	public static final String ACTIVITY_GOTO_EDITEVENT_INFO = "act_goto_editevent_info";
	
	
	/*---------------振动器，所有Activity共享---------------*/
	protected static Vibrator vib = null;
	
	
	/*---------------客户端访问类，所有Activity共享---------------*/
	protected static Client client = null;
	
	
	/*---------------状态条对应的RelativeLayout---------------*/
	protected RelativeLayout rlStatus = null;
	protected RelativeLayout rlProgress = null;
	
	
	/*---------------系统输入法管理器---------------*/
	protected InputMethodManager imManager = null;
	
	
	/*---------------Handler管理器对象---------------*/
	protected Handler handler = null;
	
	
	/*---------------通用的LayoutInflater---------------*/
	protected LayoutInflater lif = null;
	
	
	/*---------------等待Dialog---------------*/
	private ProgressDialog waitDlg = null;
	
	
	/*---------------上传等待Dialog---------------*/
	private ProgressDialog uploadDlg = null;
	
	
	/*---------------下载等待Dialog---------------*/
	private ProgressDialog downloadDlg = null;
	
	
	/**
	 * 重载Activity的ONCREATE
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		//先调用Activity的CREATE
		super.onCreate(savedInstanceState);
		
		//无标题栏，默认隐藏软键盘
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature only takes effect before content is set, so a subclass must call
		// super.onCreate before its own setContentView.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setTitle("");
		
		//初始化静态对象――振动器
		if (vib == null)
		{
			// The static vibrator is made once, by the first activity whose onCreate runs, and
			// every later instance reuses it.
			vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		}
		
		//初始化静态对象――客户端访问类
		if (client == null)
		{
			// Every activity in the process shares this one Client instance, and the network calls
			// below reach it from worker threads.
			client = new Client();
		}
		
		//初始化Handler对象
		handler = new Handler();
		
		//初始化LayoutInflater对象
		lif = LayoutInflater.from(this);
		
		//初始化InputMethodManager对象
		imManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// 图片保存目录
		pathExists();
	}
	
	
	/**
	 * 关闭当前Activity
	 */
	protected void exit()
	{
		// RESULT_CANCELED tells an activity that started this one with startActivityForResult that
		// no result is coming back.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
     * 切换Activity（无参数）
     * 
     * @param cls：切换目标Activity类的类名
     */
    public void gotoActivity(Class<?> cls)
    {
    	//当前Activity和切换目标Activity
    	final Intent intent = new Intent();
    	// Started with startActivity, so the caller gets no onActivityResult callback for this
    	// launch.
    	intent.setClass(this, cls);
    	startActivity(intent);
    }
    
	
	/**
	 * 切换Activity（有返回值）
	 * 
	 * @param cls：切换目标Activity类的类名
	 * @param requestID：返回值ID
	 */
	public void gotoActivity(Class<?> cls,int requestID)
	{
		//当前Activity和切换目标Activity
		final Intent intent = new Intent();
		intent.setClass(this, cls);
		// requestID comes back unchanged as requestCode in this activity's onActivityResult, where
		// it can be matched against the REQUEST_ACT_ constants.
		startActivityForResult(intent, requestID);
	}
	
	
	/**
	 * 切换Activity（有返回值，有参数——之后再Activity的OnCreate里面，用“getIntent().getExtras()”取得参数）
	 * 
	 * @param cls：切换目标Activity类的类名
	 * @param data：传递的Bundle
	 * @param requestID：返回值ID
	 */
	public void gotoActivity(Class<?> cls, Bundle data, int requestID)
	{
		//当前Activity和切换目标Activity
		final Intent intent = new Intent();
		intent.setClass(this, cls);
		// With null data the target starts with no extras at all.
		if (data != null)
		{
			intent.putExtras(data);
		}
		startActivityForResult(intent, requestID);
	}
	
	
	/**
	 * 切换Activity（有返回值，有参数——之后再Activity的OnCreate里面，用“getIntent().getStringExtra(nameTag)”取得参数）
	 * 
	 * @param cls：切换目标Activity类的类名
	 * @param nameTag：返回传递的值的键字符串
	 * @param data：传递给目标Activity的返回值
	 * @param requestID：返回值ID
	 */
	public void gotoActivity(Class<?> cls, String nameTag, String data, int requestID)
	{
		//当前Activity和切换目标Activity
		final Intent intent = new Intent();
		intent.setClass(this, cls);
		if (data != null)
		{
			// With null data no extra is stored, so the target's getStringExtra(nameTag) returns
			// null.
			intent.putExtra(nameTag, data);
		}
		startActivityForResult(intent, requestID);
	}
	
	
	/**
	 * 切换Activity（有返回值，String数组参数——之后再Activity的OnCreate里面，用“getIntent().getStringArrayExtra(nameTag)”取得参数）
	 * 
	 * @param cls：切换目标Activity类的类名
	 * @param nameTag：返回传递的值的键字符串
	 * @param data：传递给目标Activity的返回值
	 * @param requestID：返回值ID
	 */
	public void gotoActivity(Class<?> cls, String nameTag, String[] data, int requestID)
	{
		//当前Activity和切换目标Activity
		final Intent intent = new Intent();
		intent.setClass(this, cls);
		if (data != null)
		{
			// Stored as a String[] extra under nameTag.
			intent.putExtra(nameTag, data);
		}
		startActivityForResult(intent, requestID);
	}
	
	
	/**
	 * 切换Activity（有返回值，ArrayList<String>数组参数——之后再Activity的OnCreate里面，用“getIntent().getStringArrayListExtra(nameTag)”取得参数）
	 * 
	 * @param cls：切换目标Activity类的类名
	 * @param nameTag：返回传递的值的键字符串
	 * @param data：传递给目标Activity的返回值
	 * @param requestID：返回值ID
	 */
	public void gotoActivity(Class<?> cls, String nameTag, ArrayList<String> data, int requestID)
	{
		//当前Activity和切换目标Activity
		final Intent intent = new Intent();
		intent.setClass(this, cls);
		if (data != null)
		{
			// Stored as a string list extra, which the target reads with
			// getStringArrayListExtra(nameTag).
			intent.putStringArrayListExtra(nameTag, data);
		}
		startActivityForResult(intent, requestID);
	}
	
	
	/**
	 * 振动、摇摆View
	 * 
	 * @param view：源View
	 */
	public void viewShake(final View view)
	{
		if (view != null)
		{
			// The new thread does nothing but post back to handler, so the vibration and the
			// animation both run on the thread that created handler in onCreate; handler and vib
			// must therefore be set before this is called.
			new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							//震动一次（50毫秒）
							vib.vibrate(50);
							
							//摇摆
							final Animation anim = AnimationUtils.loadAnimation(RootAct.this, R.anim.shake);
							view.startAnimation(anim);
						}
					});
				}
			}).start();
		}
	}
	
	
	/**
	 * Toast信息
	 * 
	 * @param info：Toast信息
	 */
	public void showToast(String info)
	{
		// LENGTH_LONG keeps the message on screen for the longer of the two standard durations.
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Toast信息对话框
	 * 
	 * @param title：信息对话框标题
	 * @param msg：信息对话框显示信息
	 */
	public void showToastDlg(String title, String msg)
	{
		//信息对话框
		final AlertDialog dlg;
		
		// When either title or msg is "", the other text fills both places, so ("", "Timeout")
		// shows "Timeout" as title and as message, while a null leaves that part unset; any
		// exception is swallowed and no dialog appears.
		try
		{
			dlg = new AlertDialog.Builder(this).create();
			
			//标题
			if (title != null)
			{
				if (title.equals(""))
				{
					dlg.setTitle(msg);
				}
				else
				{
					dlg.setTitle(title);
				}
			}
			
			//信息
			if (msg != null)
			{
				if (msg.equals(""))
				{
					dlg.setMessage(title);
				}
				else
				{
					dlg.setMessage(msg);
				}
			}
			
			//确认按钮
			dlg.setButton(getString(R.string.toast_dlg_button), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// The single button only closes the dialog and runs no other action.
					dlg.dismiss();
				}
			});
			
			//显示信息框
			dlg.show();
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 显示等待dialog
	 */
	public void showWaitDlg()
	{
		try
		{
			// Each call makes a new dialog and drops the reference to the previous one, so
			// hideWaitDlg only closes the dialog made by the latest call.
			waitDlg = new ProgressDialog(this);
			waitDlg.setMessage(getString(R.string.waitdlg_msg));
			// Not cancelable, so the back key cannot close it and only hideWaitDlg can.
			waitDlg.setCancelable(false);
			waitDlg.show();
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 隐藏等待Dialog
	 */
	public void hideWaitDlg()
	{
		try
		{
			// A second hide call finds null and does nothing.
			if (waitDlg != null)
			{
				waitDlg.cancel();
				waitDlg = null;
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 显示上传等待Dialog
	 */
	public void showUploadDlg()
	{
		try
		{
			// Works like showWaitDlg, but with a title, and it pairs with hideUploadDlg.
			uploadDlg = new ProgressDialog(this);
			uploadDlg.setTitle(getString(R.string.progressdlg_title));
			uploadDlg.setMessage(getString(R.string.progressdlg_msg));
			uploadDlg.setCancelable(false);
			uploadDlg.show();
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 隐藏上传等待Dialog
	 */
	public void hideUploadDlg()
	{
		try
		{
			if (uploadDlg != null)
			{
				uploadDlg.cancel();
				uploadDlg = null;
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 显示下载等待Dialog
	 */
	public void showDownloadDlg()
	{
		try
		{
			downloadDlg = new ProgressDialog(this);
			// Horizontal bar with max 0 until setProgressForDlg supplies the real step count.
			downloadDlg.setTitle(R.string.download_persons_dlg_title);
			downloadDlg.setCancelable(false);
			downloadDlg.setMax(0);
			downloadDlg.setProgress(0);
			downloadDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadDlg.show();
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 设置下载的进度
	 * 
	 * @param progress：当前进度
	 * @param max：下载最大值
	 */
	public void setProgressForDlg(int progress, int max)
	{
		try
		{
			// Does nothing when no download dialog is open, so loadAllPersonData can report
			// progress after the dialog is gone.
			if (downloadDlg != null)
			{
				downloadDlg.setMax(max);
				downloadDlg.setProgress(progress);
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 隐藏下载等待Dialog
	 */
	public void hideDownloadDlg()
	{
		try
		{
			if (downloadDlg != null)
			{
				downloadDlg.cancel();
				downloadDlg = null;
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 分析错误XML
	 * 
	 * @param xml：要分析的xml字符串
	 * @return String[0]:标题，String[1]：信息
	 */
	public String[] parseErrorXml(String xml)
	{
		// Cleared first, so a document with no Type or Message returns "" for that part.
		errorType = "";
		errorMsg = "";
		
		// Only an Error root element in the error namespace matches, and a document with any other
		// root leaves both values empty.
		final RootElement root = new RootElement(XML_ERROR_NAMESPACE, "Error");
		if (root != null)
		{
			//Type
			final Element typeNode = root.getChild(XML_ERROR_NAMESPACE, "Type");
			if (typeNode != null)
			{
				typeNode.setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body)
					{
						errorType = body;
					}
				});
			}
			
			//Message
			final Element msgNode = root.getChild(XML_ERROR_NAMESPACE, "Message");
			if (msgNode != null)
			{
				msgNode.setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body)
					{
						errorMsg = body;
					}
				});
			}
			
			try
			{
				// Any parse failure is caught and ignored, and the result holds whatever the
				// listeners captured before it.
				final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			}
			catch (SAXException e)
			{
				
			}
			catch (ParserConfigurationException e)
			{
				
			}
			catch (FactoryConfigurationError e)
			{
				
			}
			catch (IOException e)
			{
				
			}
		}
		
		// For example, an Error element holding Type "Auth" and Message "Bad token" returns
		// {"Auth", "Bad token"}, and loadAllPersonData shows index 0 as the dialog title and index
		// 1 as its text.
		return new String[]{errorType, errorMsg};
	}
	
	
	/**
	 * 分析Xml的结果（根节点为string）
	 * 
	 * @param xml：要分析的xml字符串
	 * @return 分析后的string值
	 */
	protected String parseStringNodeXml(String xml)
	{
		// 分析后的返回值
		stringNodeXmlContent = "";
		
		// Matches a root element named string in the serialization namespace and returns its text,
		// so a body of 42 gives "42".
		final RootElement root = new RootElement("http://schemas.microsoft.com/2003/10/Serialization/", "string");
		if (root != null)
		{
			root.setEndTextElementListener(new EndTextElementListener() {
				
				@Override
				public void end(String body)
				{
					stringNodeXmlContent = body;
				}
			});
			
			try
			{
				final XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				reader.setContentHandler(root.getContentHandler());
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			}
			catch (SAXException e)
			{
				
			}
			catch (ParserConfigurationException e)
			{
				
			}
			catch (FactoryConfigurationError e)
			{
				
			}
			catch (IOException e)
			{
				
			}
		}
		
		// Returns "" when the root does not match or the parse fails.
		return stringNodeXmlContent;
	}
	
	
	/**
	 * 检查路径是否存在，不存在就新建
	 */
	protected void pathExists()
	{
		// 判断SDCard是否存在，如果存在，扫描保存图片的目录是否存在，不存在时就新建
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			// Photos live under the external storage directory in treetogo/photo/, and saveBitmap
			// and getBitmap each add one folder per person ID below it.
			IMAGES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/treetogo/photo/";
		}
		else
		{
			// With no mounted storage the path is empty and a warning dialog opens, and since
			// pathExists runs in every onCreate, each activity created in this state shows it
			// again.
			IMAGES_PATH = "";
			
			showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_nosdcard_msg));
		}
		
		// 创建图片保存目录
		File dir = new File(IMAGES_PATH);
		if (!dir.exists())
		{
			dir.mkdirs();
		}
	}
	
	
	/**
	 * 转入图像捕获Activity
	 */
	protected void gotoImageCapture()
	{
		try
		{
			// The camera result arrives in onActivityResult with REQUEST_ACT_IMAGECAPTURE, and an
			// exception such as no activity handling the intent is swallowed.
			Intent intent = new  Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);  
			startActivityForResult(intent, REQUEST_ACT_IMAGECAPTURE);
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 上传图像文件
	 * 
	 * @param filename：文件名
	 * @param treeID：树木ID
	 * @param personID：人物ID
	 * @param onUpdateListener
	 */
	protected void uploadBitmap(final String filename, final String treeID, final String personID, final OnUpdateListener onUpdateListener)
	{
		// The analytics event is logged before any branch runs, even when the upload is then
		// cancelled or fails.
		MobclickAgent.onEvent(RootAct.this, "Event_UploadPicture");
	    
		try
		{
			// Common，说明为树木图标，弹出填入树木图标Name和Description的对话框
			if (personID.equals("Common"))
			{
				// A personID of "Common" marks a tree icon, so a dialog first asks for a name and
				// description and the upload only starts on OK; a null personID throws inside the
				// try and nothing happens.
				final AlertDialog dlg;
				dlg = new AlertDialog.Builder(this).create();
				dlg.setTitle(getString(R.string.treeicon_dlg_title));
				
				final View view = lif.inflate(R.layout.treeicondlg, null);
				
				final EditText etName = (EditText)view.findViewById(R.id.EditTextTreeIconDlgName);
				final EditText etDescription = (EditText)view.findViewById(R.id.EditTextTreeIconDlgDescription);
				
				dlg.setView(view);
				
				dlg.setButton(getString(R.string.treeicon_dlg_button_ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The upload dialog opens on the UI thread and the network call runs on a
						// new thread, whose outcome reaches onUpdateOK or onUpdateNO with the
						// filename through handler on the UI thread.
						showUploadDlg();
						
						new Thread(new Runnable() {
							
							@Override
							public void run()
							{
								// The name and description are read from the dialog fields when
								// the worker thread runs, after OK is pressed.
								if (client.uploadTreeIcon(filename, treeID, etName.getText().toString(), etDescription.getText().toString(), Tool.loadUserTokenStores(RootAct.this)))
								{
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											if (onUpdateListener != null)
											{
												onUpdateListener.onUpdateOK(filename);
											}
										}
									});
								}
								else
								{
									handler.post(new Runnable() {
										
										@Override
										public void run()
										{
											if (onUpdateListener != null)
											{
												onUpdateListener.onUpdateNO(filename);
											}
										}
									});
								}
								
								// 隐藏等待Dialog
								hideUploadDlg();
							}
						}).start();
					}
				});
				
				// AlertDialog buttons close the dialog by themselves, so the back button needs no
				// action of its own.
				dlg.setButton2(getString(R.string.treeicon_dlg_button_back), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{}
				});
				
				dlg.show();
			}
			// 显示等待Dialog
			else
			{
				// A person photo uploads at once with no extra dialog, and its result follows the
				// same handler path as the tree icon branch.
				showUploadDlg();
				
				new Thread(new Runnable() {
					
					@Override
					public void run()
					{
						if (client.uploadPersonIcon(filename, treeID, personID, Tool.loadUserTokenStores(RootAct.this)))
						{
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									if (onUpdateListener != null)
									{
										onUpdateListener.onUpdateOK(filename);
									}
								}
							});
						}
						else
						{
							handler.post(new Runnable() {
								
								@Override
								public void run()
								{
									if (onUpdateListener != null)
									{
										onUpdateListener.onUpdateNO(filename);
									}
								}
							});
						}
						
						// 隐藏等待Dialog
						hideUploadDlg();
					}
				}).start();
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 取得新文件名
	 * 
	 *@return 新文件名
	 */
	protected String getNewFileName()
	{
		// The name is the current local time to the second as 14 digits plus ".jpg", so two calls
		// within the same second give the same name.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");  
	    final Calendar calendar = Calendar.getInstance();  
	    final Date date = calendar.getTime();  
	    return simpleDateFormat.format(date) + ".jpg";
	}
	
	
	/**
	 * 存储图像
	 * 
	 * @param bp：图像文件
	 * @param filename：存储文件名
	 * @param personID
	 */
	protected void saveBitmap(Bitmap bp, String filename, String personID)
	{
		// 文件名
		if (filename == null || filename.equals(""))
		{
			// A null or empty filename gets a timestamp name from getNewFileName.
			filename = getNewFileName();
		}
		
		// 创建目录
		File path = new File(IMAGES_PATH + personID + "/");
		// A filename or personID whose path resolves outside IMAGES_PATH, such as a personID of
		// "../x", stops the save before any folder is made.
		if (!isInImagesPath(new File(path, filename)))
		{
			return;
		}
		if (!path.exists())
		{
			path.mkdirs();
		}
		
		// 保存图片
		if (path.exists())
		{
			final File file = new File(path.getAbsoluteFile() + "/" + filename);
			
			try
			{
				
				// An existing file is never overwritten, so a second save under the same name
				// writes nothing and the first image stays.
				if (!file.exists() && file.createNewFile())
				{
					final FileOutputStream fos = new FileOutputStream(file.getAbsoluteFile()); 
					if (fos != null)
					{
						// Quality 100 is the highest JPEG quality, and the stream is closed once
						// the compressed bytes are written.
						bp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.close();
					}
					System.gc();
				}
			}
			catch (IOException e)
			{}
		}
	}
	
	
	/**
	 * 读取图像
	 * 
	 * @param filename：图片文件名
	 * @param personID：所属的人物ID
	 * @return 图像数据
	 */
	protected Bitmap getBitmap(String filename, String personID)
	{
		// Returns null when the file is missing, resolves outside IMAGES_PATH, or cannot be
		// decoded, since decodeFile returns null on failure.
		Bitmap bmp = null;
		
		// 要读取的文件
		File file = new File(IMAGES_PATH + personID + "/" + filename);
		if (isInImagesPath(file) && file.exists())
		{
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		
		return bmp;
	}
	
	
	/**
	 * 检查文件是否位于图片保存目录之内
	 * 
	 * @param file：要检查的文件
	 * @return true表示在图片保存目录之内
	 */
	private boolean isInImagesPath(File file)
	{
		try
		{
			// Canonical paths resolve ".." and symlinks, and the added separator stops a sibling
			// folder from matching the prefix; with a base of /a/photo, /a/photo/p1/x.jpg passes
			// and /a/photoX/x.jpg fails.
			final String base = new File(IMAGES_PATH).getCanonicalPath();
			final String target = file.getCanonicalPath();
			return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			// When a path cannot be resolved, the file counts as outside, so callers skip the read
			// or write.
			return false;
		}
	}
	
	
	/**
	 * 显示或隐藏更新进度条
	 * 
	 * @param view：更新进度条View
	 * @param show：true表示显示，false表示隐藏
	 */
	protected void showHideUpdateProgress(final View view, boolean show)
	{
		try
		{
			if (show)
			{
				// Showing is immediate, and only hiding plays an animation.
				view.setVisibility(View.VISIBLE);
			}
			else
			{
				Animation anim = AnimationUtils.loadAnimation(this, R.anim.hide);
				anim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation)
					{
						// The view turns INVISIBLE as the hide animation starts, and its parent
						// still draws it while the animation runs, so it fades out and then stays
						// hidden.
						view.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation)
					{
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation)
					{
						
					}
				});
				view.startAnimation(anim);
			}
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 设置按钮点击背景变化
	 * 
	 * @param button：按钮对象
	 * @param bitA：默认背景
	 * @param bitB：点击时背景
	 */
	protected void setButtonClickBackground(final Button button, final int bitA, final int bitB)
	{
		// The touch listener is only attached when the button is enabled at call time, so a button
		// enabled later keeps its plain background.
		if (button.isEnabled())
		{
			button.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							button.setBackgroundResource(bitB);
							break;
							
						case MotionEvent.ACTION_UP:
							button.setBackgroundResource(bitA);
							break;
					}
					
					// Returning false leaves the event unconsumed, so the button's normal click
					// handling still runs after the background swap.
					return false;
				}
			});
		}
	}
	
	
	/**
	 * 解析获取树木数据的xml信息
	 * 
	 * @param xml：xml字符串
	 * @return 解析结果（null表示解析出错，"OK"表示正常解析完毕）
	 */
	private String parseTreesXML(String xml)
	{
		// Each Tree start tag creates a Tree, the TreeId, Name and PersonCount text fills it, and
		// its end tag appends it, so two Tree elements give two list entries in document order.
		final RootElement root = new RootElement(XML_NAMESPACE, "ArrayOfTree");
		if (root != null)
		{
			//清空list
			treeArrayList.clear();
			
			//Tree节点
			final Element treeNode = root.getChild(XML_NAMESPACE, "Tree");
			if (treeNode != null)
			{
				treeNode.setStartElementListener(new StartElementListener() {
					
					@Override
					public void start(Attributes attributes)
					{
						//新建树木对象
						newTree = new Tree();
					}
				});
			}
			
			//Tree的子节点
			//TreeId
			final Element treeId = treeNode.getChild(XML_NAMESPACE, "TreeId");
			if (treeId != null)
			{
				treeId.setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body)
					{
						newTree.id = body;
					}
				});
			}
			
			//Name
			final Element treeName = treeNode.getChild(XML_NAMESPACE, "Name");
			if (treeName != null)
			{
				treeName.setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body)
					{
						newTree.name = body;
					}
				});
			}
			
			//PersonCount
			final Element personCount = treeNode.getChild(XML_NAMESPACE, "PersonCount");
			if (personCount != null)
			{
				personCount.setEndTextElementListener(new EndTextElementListener() {
					
					@Override
					public void end(String body)
					{
						// Text that is not a whole number turns into the fallback 0 passed here.
						newTree.personCount = Tool.stringToInteger(body, 0);
					}
				});
			}
			
			if (treeNode != null)
			{
				treeNode.setEndElementListener(new EndElementListener() {
					
					@Override
					public void end()
					{
						//加入树木数组列表
						treeArrayList.add(newTree);
					}
				});
			}
			
			try
			{
				SAXParserFactory sf = SAXParserFactory.newInstance();
				XMLReader reader = sf.newSAXParser().getXMLReader();
				reader.setContentHandler(root.getContentHandler());
				// Only a SAXException makes the method return null, and other failures still
				// return "OK" with whatever trees were collected.
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			}
			catch (SAXException e)
			{
				//错误信息
				return null;
			}
			catch (ParserConfigurationException e)
			{
				
			}
			catch (FactoryConfigurationError e)
			{
				
			}
			catch (IOException e)
			{
				
			}
		}
		
		//正常结束，返回"OK"
		return "OK";
	}
	
	
	/**
	 * 自动下载所有人物信息
	 * 
	 * @param updateListener：回调接口
	 */
	protected void loadAllPersonData(final OnUpdateListener updateListener)
	{
		try
		{
			// 显示下载Dialog
			showDownloadDlg();
			
			// 下载所有人物信息
			new Thread(new Runnable() {
				
				@Override
				public void run()
				{
					// 树木ID
					String treeID = "";
					
					// 开始回调
					if (updateListener != null)
					{
						// The tree ID is not known yet, so the start callback gets "", and like
						// every listener call in this method it runs on the worker thread, not
						// through handler.
						updateListener.onUpdateStart(treeID);
					}
					
					// 下载所有树木信息
					String trees = client.getTrees(Tool.loadUserTokenStores(RootAct.this));
					// Progress counts 1 of 2 after the trees request and 2 of 2 after the persons
					// request, then the person loop resets the scale to the person count, so three
					// persons report 1/3, 2/3 and 3/3.
					setProgressForDlg(1, 2);
					if (updateListener != null)
					{
						updateListener.onUpdateRunning(1, 2);
					}
					// An empty trees response skips straight to closing the dialog, and the
					// listener gets no OK call.
					if (!trees.equals(""))
					{
						// 解析树木Xml信息
						String treeres = parseTreesXML(trees);
						
						// 检查解析结果
						if (treeres != null)
						{
							// 保存树木Xml
							Tool.saveTreesXMLStores(RootAct.this, trees);
							
							// 没有树木时，没有人物可下载
							if (treeArrayList.isEmpty())
							{
								// With no trees there are no persons to fetch, so the dialog
								// closes and the method returns without onUpdateOK.
								hideDownloadDlg();
								return;
							}
							
							// 树木ID
							treeID = treeArrayList.get(0).id;
							
							// 下载所有人物信息
							String persons = client.getPersons(treeID, Tool.loadUserTokenStores(RootAct.this));
							// Only the first tree in the list has its persons downloaded.
							setProgressForDlg(2, 2);
							if (updateListener != null)
							{
								updateListener.onUpdateRunning(2, 2);
							}
							// When the persons response is empty, personIDs and iconInfos are not
							// cleared, so the loop below runs over what they held before, which is
							// empty on the first call.
							if (!persons.equals(""))
							{
								// 解析所有人物信息
								String res = parsePersonsXML(persons);
								
								// 检查解析结果
								if (res == null)
								{
									// 错误信息
									final String[] msg = parseErrorXml(persons);
									
									// 显示错误信息，在UI线程上
									handler.post(new Runnable() {
										@Override
										public void run()
										{
											showToastDlg(msg[0], msg[1]);
										}
									});
								}
								else
								{
									// 保存人物Xml内容到SharedPreference
									Tool.savePersonsXMLStores(RootAct.this, treeID, persons);
								}
							}
							
							// 下载每个人物的信息和图像
							for (int i=0; i<personIDs.size(); i ++)
							{
								final int index = i;
								
								// 人物ID，根据人物ID，下载人物数据
								final String personID = personIDs.get(i);
								
								// Each person is fetched one by one, and a non-empty reply is
								// stored under the tree and person IDs.
								String person = client.getPerson(treeID, personID, Tool.loadUserTokenStores(RootAct.this));
								setProgressForDlg(index + 1, personIDs.size());
								if (updateListener != null)
								{
									updateListener.onUpdateRunning(index + 1, personIDs.size());
								}
								if (!person.equals(""))
								{
									// 保存人物Xml信息到SharedPreference
									Tool.savePersonXMLStores(RootAct.this, treeID, personID, person);
								}
								
								// 下载人物图像文件
								// 查询图片信息，根据上面的解析，iconInfos.get(i)中下标：
								// 0：personID，1：AttachmentId，2：PreviewLargUrl
								final String[] iconInfo = iconInfos.get(i);
								// An entry for a Person with no DefaultPhoto has null fields and
								// skips the image step, and it pairs with personIDs by index,
								// which holds when each Person element carries one PersonId.
								if (iconInfo[0] != null && iconInfo[1] != null && iconInfo[2] != null)
								{
									// 先读取本地的JPG图像文件
									Bitmap bitmap = getBitmap(iconInfo[1] + ".jpg", iconInfo[0]);
									
									// 图片不存在
									if (bitmap == null)
									{
										// 下载人物图像文件
										bitmap = client.downloadBitmapFromURL(iconInfo[2]);
										
										// 有新下载的图片，标记人物需要更新
										if (bitmap != null)
										{
											// The flag is only set when an image is actually
											// downloaded, so a local hit leaves it unchanged.
											Tool.saveNeedUpdatePersonsStores(RootAct.this, true);
										}
									}
									
									// 保存图像
									if (bitmap != null)
									{
										// When the bitmap came from the local file, saveBitmap
										// finds the file already there and writes nothing.
										saveBitmap(bitmap, iconInfo[1] + ".jpg", iconInfo[0]);
									}
								}
							}
							
							if (updateListener != null)
							{
								// The listener gets the person count as text, for example "3" for
								// three persons.
								updateListener.onUpdateOK(String.valueOf(personIDs.size()));
							}
						}
						else
						{
							// 错误信息
							final String[] msg = parseErrorXml(trees);
							
							// 显示错误信息，在UI线程上
							handler.post(new Runnable() {
								@Override
								public void run()
								{
									// The error dialog is posted through handler so that it is
									// built on the UI thread and not on this worker.
									showToastDlg(msg[0], msg[1]);
								}
							});
						}
					}
					
					// 取消下载Dialog
					hideDownloadDlg();
				}
			}).start();
		}
		catch (Exception e)
		{}
	}
	
	
	/**
	 * 解析获取人物节点的xml信息
	 * 
	 * @param xml：xml字符串
	 * @return 解析结果（null表示解析出错，"OK"表示正常解析完毕）
	 */
	private String parsePersonsXML(String xml)
	{
		// Both lists are cleared first, so after a parse they describe only this document.
		final RootElement root = new RootElement(XML_NAMESPACE, "ArrayOfPerson");
		if (root != null)
		{
			//清空list
			personIDs.clear();
			iconInfos.clear();
			
			//Person节点
			final Element personNode = root.getChild(XML_NAMESPACE, "Person");
			if (personNode != null)
			{
				//PersonId节点
				final Element personId = personNode.getChild(XML_NAMESPACE, "PersonId");
				if (personId != null)
				{
					// Each PersonId text adds one ID to personIDs and also fills slot 0 of the
					// array for the Person element now open.
					personId.setEndTextElementListener(new EndTextElementListener() {
						
						@Override
						public void end(String body)
						{
							//添加到PersonId列表
							personIDs.add(body);
							
							// 数组：0：personID，1：AttachmentId，2：PreviewLargUrl
							iconInfo[0] = body;
						}
					});
				}
				
				//DefaultPhoto节点
				final Element personDefaultPhoto = personNode.getChild(XML_NAMESPACE, "DefaultPhoto");
				if (personDefaultPhoto != null)
				{
					//节点里面的AttachmentId节点
					final Element dpID = personDefaultPhoto.getChild(XML_NAMESPACE, "AttachmentId");
					if (dpID != null)
					{
						dpID.setEndTextElementListener(new EndTextElementListener() {
							
							@Override
							public void end(String body)
							{
								// 数组：0：personID，1：AttachmentId，2：PreviewLargUrl
								iconInfo[1] = body;
							}
						});
					}
					
					// DefaultPhoto节点里面的Url节点
					final Element previewLargeUrl = personDefaultPhoto.getChild(XML_NAMESPACE, "Url");
					if (previewLargeUrl != null)
					{
						previewLargeUrl.setEndTextElementListener(new EndTextElementListener() {
							
							@Override
							public void end(String body)
							{
								// 数组：0：personID，1：AttachmentId，2：PreviewLargUrl
								iconInfo[2] = body;
							}
						});
					}
					
					//Person节点开始和结束的响应
					personNode.setElementListener(new ElementListener() {
						
						@Override
						public void start(Attributes attributes)
						{
							// A fresh array is created at each Person start, so every person adds
							// one entry to iconInfos, with or without a DefaultPhoto, and PersonId
							// fills its own entry before or after DefaultPhoto. Each entry is a
							// separate object that later writes do not change.
							iconInfo = new String[3];
						}
						
						// Adds the finished array to iconInfos when the Person element closes.
						@Override
						public void end()
						{
							// 加入iconInfos
							iconInfos.add(iconInfo);
						}
					});
				}
			}
			
			try
			{
				SAXParserFactory sf = SAXParserFactory.newInstance();
				XMLReader reader = sf.newSAXParser().getXMLReader();
				reader.setContentHandler(root.getContentHandler());
				// As in parseTreesXML, only a SAXException returns null, and other failures still
				// return "OK".
				reader.parse(new InputSource(Tool.stringToInputStream(xml)));
			}
			catch (SAXException e)
			{
				//错误信息
				return null;
			}
			catch (ParserConfigurationException e)
			{
				
			}
			catch (FactoryConfigurationError e)
			{
				
			}
			catch (IOException e)
			{
				
			}
		}
		
		//正常结束，返回"OK"
		return "OK";
	}
	
	
	/**
	 * 重载onResume()
	 */
	@Override
    protected void onResume()
	{
        super.onResume();
        // The analytics session resumes and pauses together with the activity, and the super calls
        // are required by Activity.
        MobclickAgent.onResume(this);
    }
    
    
    /**
     * 重载onPause()
     */
	@Override
    protected void onPause()
	{
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
