/*
 * Shows a list of image files full screen one at a time, moving between them with swipes and
 * offering a menu item to upload the current one. loadSet() reads the list, starting position and
 * upload target from the starting intent. onTouchEvent() changes index with wrap-around, and
 * show() decodes and displays names.get(index) with a position counter. The menu action passes the
 * current path, treeID and personID to the inherited uploadBitmap(); on success it sets two update
 * flags through Tool and shows a toast.
 */
package scl.android.app.ttg.acty;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import scl.android.app.ttg.infc.OnUpdateListener;
import scl.android.app.ttg.tool.Tool;

public class ShowPhotoAct extends RootAct
{
	/**
	 * Id of the single menu item added in onCreateOptionsMenu() and matched in
	 * onOptionsItemSelected().
	 */
	public static final int MENU_ITEM_ID = 108869;

	private TextView tvIndex = null;

	private ImageView ivShowPhoto = null;

	// 路径
	private ArrayList<String> names = null;

	private String treeID = "";

	private String personID = "";

	/**
	 * When true, the file named in each upload callback is deleted afterwards, whether the upload
	 * succeeded or not.
	 */
	private boolean isPhoto = false;

	private int count = 0;

	private int index = 0;

	// 坐标
	private int dx = 0;

	/**
	 * dx and dy hold the ACTION_DOWN point that ACTION_UP measures the swipe against.
	 */
	private int dy = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.showphoto);

		loadSet();
		show();
	}

	public void loadSet()
	{
		tvIndex = (TextView) findViewById(R.id.TextViewShowPhotoIndex);
		ivShowPhoto = (ImageView) findViewById(R.id.ImageViewShowPhoto);

		treeID = getIntent().getStringExtra("TREEID");
		personID = getIntent().getStringExtra("PERSONID");
		isPhoto = getIntent().getBooleanExtra("ISPHOTO", false);

		names = getIntent().getStringArrayListExtra(ACTIVITY_GOTO_SHOWPHOTO_INFO);

		// show() needs at least one name and an index from 0 to count - 1. count is fixed here and
		// drives the wrap-around.
		count = names.size();

		index = getIntent().getIntExtra("INDEX", 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				dx = (int) event.getX();
				dy = (int) event.getY();
			break;
			// A swipe must move at least 60 pixels, and horizontal movement is tested before
			// vertical. Right or down steps back; left or up steps forward. Both directions wrap,
			// so with 5 images stepping back from 0 gives 4.
			case MotionEvent.ACTION_UP:
				if (((int) event.getX() - dx) >= 60)
				{
					--index;

					if (index == -1)
					{
						index = count - 1;
					}

					show();
				}
				else if ((dx - (int) event.getX()) >= 60)
				{
					++index;

					if (index == count)
					{
						index = 0;
					}

					show();
				}
				else if (((int) event.getY() - dy) >= 60)
				{
					--index;

					if (index == -1)
					{
						index = count - 1;
					}

					show();
				}
				else if ((dy - (int) event.getY()) >= 60)
				{
					++index;

					if (index == count)
					{
						index = 0;
					}

					show();
				}
			break;
		}

		return super.onTouchEvent(event);
	}

	private void show()
	{
		String name = names.get(index);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// The drawable built from the path gives the full-size dimensions used to pick the sample
		// size and rotation.
		BitmapDrawable bd = new BitmapDrawable(name);

		Matrix matrix = new Matrix();

		int w = bd.getIntrinsicWidth();
		int h = bd.getIntrinsicHeight();

		// Landscape images get a 90-degree rotation about the centre of the full-size bounds.
		if (w > h)
		{
			matrix.setRotate(90, w / 2, h / 2);
		}
		// Up to 800 px on both sides decodes at full size, up to 1600 at half size, and larger at
		// a quarter. w and h are scaled to match the decoded bitmap, so 1200x900 gives
		// inSampleSize 2 and 600x450.
		if (w <= 1600 && h <= 1600)
		{
			if (w <= 800 && h <= 800)
			{
				options.inSampleSize = 1;
			}
			else
			{
				options.inSampleSize = 2;
				
				w = w / 2;
				h = h / 2;
			}
		}
		else
		{
			options.inSampleSize = 4;
			
			w = w / 4;
			h = h / 4;
		}
		
		// The crop covers the whole decoded bitmap and applies the rotation matrix while copying.
		Bitmap bitmap = Bitmap.createBitmap(
			BitmapFactory.decodeFile(name, options),
			0, 0, w, h, matrix, false);

		// 展示
		ivShowPhoto.setImageBitmap(bitmap);

		// 张数
		tvIndex.setText((index + 1) + "/" + count);

		System.gc();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The label depends on whether personID is "Common".
		menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, 
				personID.equals("Common") ? R.string.showphoto_button_ok1 
						: R.string.showphoto_button_ok);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_ITEM_ID)
		{
			// Both branches upload the same path. They differ only in deleting the file named by
			// res afterwards, with any error from the deletion ignored.
			if (isPhoto)
			{
				uploadBitmap(names.get(index), treeID, personID, 
					new OnUpdateListener(){

						@Override
						public void onUpdateOK(String res)
						{
							try
							{
								File file = new File(res);
								
								if (file.exists())
								{
									file.delete();
								}
							}
							catch (Exception e)
							{}
							
							Tool.saveNeedUpdatePersonStores(ShowPhotoAct.this, true);
							Tool.saveNeedUpdatePersonsStores(ShowPhotoAct.this, true);
							showToast(getString(R.string.upload_bitmap_ok));
						}

						@Override
						public void onUpdateNO(String res)
						{
							try
							{
								File file = new File(res);
								
								if (file.exists())
								{
									file.delete();
								}
							}
							catch (Exception e)
							{}
							
							showToast(getString(R.string.upload_bitmap_no));
						}

						@Override
						public void onUpdateRunning(int index, int count)
						{}

						@Override
						public void onUpdateStart(String info)
						{}
					});
			}
			else
			{
				uploadBitmap(names.get(index), treeID, personID, 
					new OnUpdateListener(){

						@Override
						public void onUpdateOK(String res)
						{
							Tool.saveNeedUpdatePersonStores(ShowPhotoAct.this, true);
							Tool.saveNeedUpdatePersonsStores(ShowPhotoAct.this, true);
							showToast(getString(R.string.upload_bitmap_ok));
						}

						@Override
						public void onUpdateNO(String res)
						{
							showToast(getString(R.string.upload_bitmap_no));
						}

						@Override
						public void onUpdateRunning(int index, int count)
						{}

						@Override
						public void onUpdateStart(String info)
						{}
					});
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
