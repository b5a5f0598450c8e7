/*
 * Lets the user pick an existing image file from external storage for a given tree and person. On
 * creation, if storage is mounted, a worker thread walks the storage tree and collects every
 * directory that directly holds .png, .jpg or .jpeg files into paths. Back on the UI thread, those
 * directories are copied to sPaths and offered in a dialog that cannot be cancelled. Choosing one
 * fills names with that directory's image paths, and page() decodes thumbnails for the current
 * page of twelve into photosAdapter on another worker thread. The left and right buttons change
 * nowPage and reload. Tapping a thumbnail opens ShowPhotoAct with the IDs, the tapped index and
 * the adapter's file names.
 */
package scl.android.app.ttg.acty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;

import scl.android.app.ttg.adap.PhotosAdapter;

/**
 * 现存照片界面
 */
public class ExistPhotosAct extends RootAct {
	/**
	 * Thumbnails per page; page() uses it both to count pages and to slice names.
	 */
	private static final int PHOTOS_PER_PAGE = 12;
	
	private TextView tvTitle = null;
	private Button bBack = null, bTake = null, bLeft = null, bRight = null, bPathsList = null;
	private GridView gvPhotos = null;
	
	private PhotosAdapter photosAdapter = null;
	
	/**
	 * paths holds directory paths in scan order, so dialog index i picks paths.get(i). names holds
	 * the full file paths of the chosen directory.
	 */
	private ArrayList<String> paths = null, names = null;
	
	private String[] sPaths = null;
	
	/**
	 * nowPage is zero-based; pages is the total page count, set by page().
	 */
	private int nowPage = 0, pages = 0;
	
	private String treeID = "", personID = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photos);
		
		loadSet();
		
		// Without mounted storage, only the toast is shown: nothing is scanned and no dialog
		// appears.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			showWaitDlg();
			new Thread(new Runnable() {
				@Override
				public void run() {
					String path = Environment.getExternalStorageDirectory().getAbsolutePath();
					
					// Reset before the scan, which runs off the UI thread because it walks the
					// whole storage tree recursively.
					nowPage = 0;
					paths.clear();
					findAllPhotos(path);
					
					handler.post(new Runnable() {
						@Override
						public void run() {
							// With no directories found, the list button and grid are hidden, and
							// showSelectPathDlg then does nothing because sPaths is empty.
							if (paths.size() <= 0) {
								bPathsList.setVisibility(View.INVISIBLE);
								gvPhotos.setVisibility(View.INVISIBLE);
							} else {
								bPathsList.setVisibility(View.VISIBLE);
								gvPhotos.setVisibility(View.VISIBLE);
							}
							
							hideWaitDlg();
							sPaths = new String[paths.size()];
							for(int i = 0; i < sPaths.length; i++) {
								sPaths[i] = paths.get(i);
							}
							
							showSelectPathDlg();
						}
					});
				}
			}).start();
		} else {
			showToastDlg(getString(R.string.toast_dlg_alarm_title), getString(R.string.toast_nosdcard_msg));
		}
	}
	
	private void showSelectPathDlg() {
		// Paging restarts at zero for every selection. The dialog cannot be cancelled, so it stays
		// open until a directory is chosen.
		if (sPaths != null && sPaths.length > 0) {
			nowPage = 0;
			pages = 0;
			AlertDialog dlg = new AlertDialog.Builder(ExistPhotosAct.this).setTitle(R.string.select_image_path_title)
					.setItems(sPaths, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	findAllPhotosByPath(paths.get(which));
					    	
					    	page();
					    }
					}).create();
			dlg.setCancelable(false);
			dlg.show();
		}
	}
	
	
	private void loadSet() {
		rlProgress = (RelativeLayout)findViewById(R.id.RelativeLayoutProgress);
		
		tvTitle = (TextView)findViewById(R.id.TextViewPhotoTitle);
		bBack = (Button)findViewById(R.id.ButtonPhotoTitleBack);
		bTake = (Button)findViewById(R.id.ButtonPhotoTitleTake);
		bLeft = (Button)findViewById(R.id.ButtonPhotoStatusLeft);
		bRight = (Button)findViewById(R.id.ButtonPhotoStatusRight);
		bPathsList = (Button)findViewById(R.id.ButtonPhotoStatusPathsList);
		gvPhotos = (GridView)findViewById(R.id.GridViewPhotos);
		
		// Expects exactly two strings, tree ID then person ID; any other length leaves both empty.
		String[] ids = getIntent().getStringArrayExtra(ACTIVITY_GOTO_EXISTPHOTOS_INFO);
		if (ids.length == 2) {
			treeID = ids[0];
			personID = ids[1];
		}
		
		paths = new ArrayList<String>();
		names = new ArrayList<String>();
		
		tvTitle.setText(getString(R.string.existphotos_title));
		// The take button stays hidden on this screen; the arrows and list button stay hidden
		// until a scan or page() shows them.
		bTake.setVisibility(View.INVISIBLE);
		bLeft.setVisibility(View.INVISIBLE);
		bRight.setVisibility(View.INVISIBLE);
		bPathsList.setVisibility(View.INVISIBLE);
		rlProgress.setVisibility(View.INVISIBLE);
		
		if (photosAdapter == null) {
			photosAdapter = new PhotosAdapter(this);
		} else if (photosAdapter.getCount() <= 0) {
			gvPhotos.setVisibility(View.INVISIBLE);
		} else {
			gvPhotos.setVisibility(View.VISIBLE);
		}
		gvPhotos.setAdapter(photosAdapter);

		setButtonClickBackground(bBack, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bTake, R.drawable.z_button_3, R.drawable.z_button_3_b);
		setButtonClickBackground(bLeft, R.drawable.photo_left, R.drawable.photo_left_b);
		setButtonClickBackground(bRight, R.drawable.photo_right, R.drawable.photo_right_b);
		setButtonClickBackground(bPathsList, R.drawable.list_icon, R.drawable.list_icon_b);
		
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		
		bTake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoImageCapture();
			}
		});
		
		bLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowPage--;
				
				page();
			}
		});
		
		bRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nowPage++;
				
				page();
			}
		});
		
		bPathsList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSelectPathDlg();
			}
		});
		
		gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos,
					long id) {
				select(pos, photosAdapter);
			}
		});
	}
	
	
	private void page() {
		showWaitDlg();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// pages is the number of names divided by PHOTOS_PER_PAGE, rounded up. For example, 25
				// names give 2 + 1 = 3 pages, numbered 0 to 2.
				pages = names.size() / PHOTOS_PER_PAGE;
				
				if (names.size() % PHOTOS_PER_PAGE > 0) pages++;
				
				// A nowPage outside 0 to names.size() / PHOTOS_PER_PAGE loads nothing, but the
				// wait dialog is still hidden afterwards.
				if (nowPage >= 0 && nowPage <= names.size() / PHOTOS_PER_PAGE) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							bLeft.setVisibility(View.INVISIBLE);
							bRight.setVisibility(View.INVISIBLE);
							
							// With 3 pages, page 0 shows only the right arrow, page 1 shows both
							// arrows and page 2 shows only the left one. With a single page, both
							// arrows stay hidden.
							if (nowPage == 0) {
								if (pages > 1) {
									bRight.setVisibility(View.VISIBLE);
								}
							} else if (nowPage == pages - 1) {
								if (pages > 1) {
									bLeft.setVisibility(View.VISIBLE);
								}
							} else {
								bLeft.setVisibility(View.VISIBLE);
								bRight.setVisibility(View.VISIBLE);
							}
						}
					});
					
					// Page 1 covers indexes 12 to 23; the loop below also stops at the end of
					// names.
					int start = nowPage * PHOTOS_PER_PAGE;
					int end = start + PHOTOS_PER_PAGE;
					
					photosAdapter.clear();
					
					for (int i = start; i < end && i < names.size(); i++) {
						Bitmap bitSrc = BitmapFactory.decodeFile(names.get(i));
						Bitmap bitDst = null;
						
						// Files that cannot be decoded are skipped, so a page can hold fewer than
						// PHOTOS_PER_PAGE thumbnails.
						if (bitSrc == null) {
							continue;
						}
						
						int w = bitSrc.getWidth();
						int h = bitSrc.getHeight();

						// scale the thumbnail so its longer side is 80 pixels
						if (w >= h) {
							// For example, 1600x1200 becomes 80x60. Integer division rounds down,
							// but not below one pixel.
							h = Math.max(1, h * 80 / w);
							w = 80;
						} else {
							w = Math.max(1, w * 80 / h);
							h = 80;
						}
						
						// Passing true makes the scaling use bilinear filtering.
						bitDst = Bitmap.createScaledBitmap(bitSrc, w, h, true);
						photosAdapter.add(bitDst, names.get(i));
						
						// A source already 80 pixels long is returned as the thumbnail itself.
						if (bitSrc != null && bitSrc != bitDst) {
							bitSrc.recycle();
						}
						
						// The grid is redrawn after each thumbnail, so thumbnails appear one at a
						// time.
						handler.post(new Runnable() {
							@Override
							public void run() {
								gvPhotos.invalidateViews();
							}
						});
						
						try {
							// Pauses half a second after each thumbnail, so a full page of 12
							// takes at least six seconds.
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						
						System.gc();
					}
				}
				
				hideWaitDlg();
				System.gc();
			}
		}).start();
	}
	
	
	/**
	 * The index is a position in the adapter, whose names list holds only files that decoded, so
	 * it matches that list rather than names.
	 */
	private void select(int index, PhotosAdapter photosAdapter) {
		if (photosAdapter != null) {
			Intent intent = new Intent(this, ShowPhotoAct.class);
			intent.putExtra("TREEID", treeID);
			intent.putExtra("PERSONID", personID);
			intent.putExtra("ISPHOTO", false);
			intent.putExtra("INDEX", index);
			intent.putStringArrayListExtra(ACTIVITY_GOTO_SHOWPHOTO_INFO, photosAdapter.getNames());
			startActivityForResult(intent, REQUEST_ACT_SHOWPHOTO);
		}
	}
	
	
	
	/**
	 * Recursive scan: adds path if it directly contains a matching file, then descends into
	 * subdirectories. It skips any path ending in /treetogo/photo and any path containing "/.",
	 * which also excludes everything below a hidden directory. Extension matching is
	 * case-sensitive, so ".JPG" is not found.
	 */
	private void findAllPhotos(String path) {
		File file = new File(path);
		
		if (file.exists() && file.isDirectory()) {
			FilenameFilter namefilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						return true;
					}
					
					return false;
				}
			};
			
			String[] files = file.list(namefilter);
			if (files != null && files.length > 0) {
				paths.add(path);
			}
		}
		
		
		// Listing subdirectories is independent of the check above, so directories with no images
		// of their own are still searched.
		File[] files = new File(path).listFiles(new FileFilter(){
			@Override
			public boolean accept(File file) {
				if(file.isDirectory()
					&& file.getAbsoluteFile().toString().endsWith("/treetogo/photo") == false
					&& file.getAbsoluteFile().toString().contains("/.") == false){
				    return true;
				}
				return false;
			}
		});
		
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				findAllPhotos(files[i].getAbsolutePath());
			}
		}
		
		System.gc();
	}
	
	/**
	 * Non-recursive: replaces names only when the listing succeeds, in the order File.list
	 * returns, which is not sorted.
	 */
	private void findAllPhotosByPath(String path) {
		File file = new File(path);
		
		if (file.exists() && file.isDirectory()) {
			FilenameFilter namefilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
						return true;
					}
					
					return false;
				}
			};
			
			String[] files = file.list(namefilter);
			
			if (files != null) {
				names.clear();
				
				for (int i = 0; i < files.length; i++) {
					String filename = path + "/" + files[i];
					
					names.add(filename);
				}
			}
		}
		
		System.gc();
	}
}
