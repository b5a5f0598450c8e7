package scl.android.app.ttg.adap;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Grid adapter of photos: each item is a decoded bitmap and the file it came from. add may be
 * called from a worker thread, so the lists are guarded.
 */
public class PhotosAdapter extends BaseAdapter
{
	private Context context = null;
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private ArrayList<String> names = new ArrayList<String>();

	public PhotosAdapter(Context context)
	{
		this.context = context;
	}

	public synchronized void add(Bitmap bitmap, String fileName)
	{
		bitmaps.add(bitmap);
		names.add(fileName);
	}

	public synchronized void clear()
	{
		bitmaps.clear();
		names.clear();
	}

	/**
	 * A copy of the file names, in grid order.
	 */
	public synchronized ArrayList<String> getNames()
	{
		return new ArrayList<String>(names);
	}

	@Override
	public synchronized int getCount()
	{
		return bitmaps.size();
	}

	@Override
	public synchronized Bitmap getItem(int position)
	{
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView iv = (ImageView) convertView;
		if (iv == null)
		{
			iv = new ImageView(context);
			iv.setLayoutParams(new AbsListView.LayoutParams(90, 90));
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		iv.setImageBitmap(getItem(position));
		return iv;
	}
}
