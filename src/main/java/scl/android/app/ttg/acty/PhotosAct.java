/*
 * Shows the jpg and jpeg photos stored for one person, or for Common, in a grid, and opens a
 * tapped photo in ShowPhotoAct. The photos are decoded on a worker thread. The tree id, person id
 * and person name come from a three-element string array in the intent; otherwise personID stays
 * Common. The take button captures a picture, which is saved locally and uploaded. Finishing the
 * screen stops an unfinished decode loop through isRunning.
 */
package scl.android.app.ttg.acty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;

import scl.android.app.ttg.adap.PhotosAdapter;
import scl.android.app.ttg.infc.OnUpdateListener;

public class PhotosAct extends RootAct {
	
	private TextView tvTitle = null;
	private Button bBack = null;
	private Button bTake = null;
	private Button bLeft = null;
	private Button bRight = null;
	private Button bPathsList = null;
	private GridView gvPhotos = null;
	
	private String treeID = "";
	/**
	 * Folder and upload target used when the intent does not carry three values.
	 */
	private String personID = "Common";
	private String personName = "";
	
	private PhotosAdapter photosAdapter = null;
	/**
	 * Cleared by finish so the decoding thread stops before its next file.
	 */
	private boolean isRunning = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.photos);
		
		loadSet();
		
		update();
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
		
		bLeft.setVisibility(View.INVISIBLE);
		bRight.setVisibility(View.INVISIBLE);		
		bPathsList.setVisibility(View.INVISIBLE);
		rlProgress.setVisibility(View.INVISIBLE);
		
		String[] titles = getIntent().getStringArrayExtra(ACTIVITY_GOTO_PHOTOS_INFO);
		if (titles.length == 3) {
			treeID = titles[0];
			personID = titles[1];
			personName = titles[2];
			
			tvTitle.setText(personName);
		}	
		
		photosAdapter = new PhotosAdapter(this);
		// The grid is hidden while the adapter holds no photos; update shows it once any are
		// added.
		if (photosAdapter.getCount() <= 0) {
			gvPhotos.setVisibility(View.INVISIBLE);
		}
		else {
			gvPhotos.setVisibility(View.VISIBLE);
		}
		gvPhotos.setAdapter(photosAdapter);	
		
		setButtonClickBackground(bBack, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bTake, R.drawable.z_button_3, R.drawable.z_button_3_b);
		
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
				
		gvPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {				 
				select(pos, photosAdapter);
			}
		});
	}
	
	public void update() {		
		// Lists photos in IMAGES_PATH plus the person id. When that folder is missing, nothing is
		// loaded and only the grid visibility is refreshed.
		File file = new File(IMAGES_PATH+personID+"/");
		if (file.exists()) {
			FilenameFilter namefilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {				
					// Matching is by file name suffix and is case-sensitive, so a name ending in
					// .JPG is skipped.
					if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {												
						return true;
					}					
					return false;
				}
			};
			
			String[] filenames = file.list(namefilter);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes every fourth pixel in each direction, so a 2048 by 1536 photo becomes 512 by
			// 384, a sixteenth of the pixels.
			options.inSampleSize = 4;
								
			// Emptied before the thread starts so a repeated update does not append the same
			// photos twice.
			photosAdapter.clear();
			gvPhotos.invalidateViews();
			
			showHideUpdateProgress(rlProgress, true);	
			
			// Decode the photos off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					String filename = "";
					// isRunning is checked before each file, so finishing the screen ends the loop
					// after the current decode.
					for (int i = 0; isRunning && (i < filenames.length); ++i) {						
						filename = IMAGES_PATH+personID+"/"+filenames[i];
						photosAdapter.add(BitmapFactory.decodeFile(filename, options), filename);						
						System.gc();
					}
					// View changes are posted to handler because this code runs on the worker
					// thread. The grid is shown only if at least one photo was added.
					handler.post(new Runnable() {						
						@Override
						public void run() {
							gvPhotos.invalidateViews();							
							if (photosAdapter.getCount() <= 0) {
								gvPhotos.setVisibility(View.INVISIBLE);
							}
							else {
								gvPhotos.setVisibility(View.VISIBLE);
							}
							showHideUpdateProgress(rlProgress, false);
						}
					});
				}
			}).start();						
		}	
		else {						
			if (photosAdapter.getCount() <= 0) {
				gvPhotos.setVisibility(View.INVISIBLE);
			}
			else {
				gvPhotos.setVisibility(View.VISIBLE);
			}		
		}
	}
	
	private void select(int index, PhotosAdapter photosAdapter) {
		if (photosAdapter != null) {
			Intent intent = new Intent(this, ShowPhotoAct.class);
			intent.putExtra("TREEID", treeID);
			intent.putExtra("PERSONID", personID);
			intent.putExtra("ISPHOTO", true);
			intent.putExtra("INDEX", index);
			// ShowPhotoAct gets the adapter's file names and the tapped index, so the index must
			// match the order of names in the adapter.
			intent.putStringArrayListExtra(ACTIVITY_GOTO_SHOWPHOTO_INFO, photosAdapter.getNames());
			startActivityForResult(intent, REQUEST_ACT_SHOWPHOTO);
		}
	}
	
	@Override
	public void finish() {
		isRunning = false;
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_ACT_IMAGECAPTURE:
			switch (resultCode) {
			case RESULT_OK:    	        		
	    		if (data != null) {
	    			Bitmap b = (Bitmap) data.getExtras().get("data");	    			
	    			if (b != null) {	    				
	    				String newfilename = getNewFileName();
	    				saveBitmap(b, newfilename, personID);
	    				uploadBitmap(IMAGES_PATH+personID+"/"+newfilename, treeID, personID, new OnUpdateListener() {							
    						@Override
    						public void onUpdateStart(String key) {}
    						@Override
    						public void onUpdateRunning(int val, int max) {}
    						@Override
    						public void onUpdateOK(String key) {
    							// After a successful upload, the local copy is kept only in the
    							// Common folder and a person's copy is deleted. This screen then
    							// closes with RESULT_OK.
    							if (!personID.equals("Common")) {
    								try {
	    								File file = new File(key);
	    								if (file.exists()) {
	    									file.delete();
	    								}
    								}
    								catch (Exception e) {								
    								}
    							}
    							showToast(getString(R.string.upload_bitmap_ok));
    							
    							setResult(RESULT_OK);
    							finish();
    						}
    						@Override
    						public void onUpdateNO(String key) {    							
    							// A failed upload removes the saved file so it is not listed, and
    							// the screen stays open.
    							try {
    								File file = new File(key);
    								if (file.exists()) {
    									file.delete();
    								}
    							}
    							catch (Exception e) {								
    							}		    							
    							showToast(getString(R.string.upload_bitmap_no));    	
    						}
    					});
	    			}
	    		}    	    		
	    		break;           
	        case RESULT_CANCELED:    	        
	        	break;
			}
			break;
		default:
			break;
		}
	}
}
