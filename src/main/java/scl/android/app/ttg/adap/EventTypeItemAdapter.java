/*
 * Feeds a list of event types into rows of event_type_list_item, each a display name paired with a
 * drawable resource id. add appends in display order, and getView binds name and icon by position.
 * A row view is inflated only when the list passes no view to reuse, and its child lookups are
 * cached in the view's tag.
 */
package scl.android.app.ttg.adap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import scl.android.app.ttg.acty.R;

public class EventTypeItemAdapter extends BaseAdapter
{

	private LayoutInflater lif = null;
	private ArrayList<Item> items = null;

	public class Views
	{
		public TextView tvName = null;
		public ImageView ivIcon = null;
	}

	public class Item
	{
		public String name = null;
		public int icon = 0;
	}

	public EventTypeItemAdapter(Context context)
	{
		this.lif = LayoutInflater.from(context);
		this.items = new ArrayList<Item>();
	}

	public void add(String name, int icon)
	{
		Item item = new Item();
		item.name = name;
		item.icon = icon;
		items.add(item);
	}

	public void clear()
	{
		items.clear();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Item getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so the same id can point to a different item after clear
		// and refill.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Views views = null;
		if (convertView == null)
		{
			views = new Views();
			convertView = lif.inflate(R.layout.event_type_list_item, null);
			views.tvName = (TextView) convertView.findViewById(R.id.TextViewEventTypeListItemName);
			views.ivIcon = (ImageView) convertView.findViewById(R.id.ImageViewEventTypeListItemIcon);
			convertView.setTag(views);
		}
		else
		{
			// A reused row carries the Views stored in its tag when it was inflated, so
			// findViewById is skipped.
			views = (Views) convertView.getTag();
		}
		Item item = items.get(position);
		views.tvName.setText(item.name);
		views.ivIcon.setImageResource(item.icon);
		return convertView;
	}

}
