/*
 * Shows recorded events as rows of type, date and place. Items hold string fields filled by add.
 * getView turns the stored type key into a localized label through the app's string resources and
 * writes date and place as stored. The id and description fields are kept on each Item and
 * returned by getItem but are not displayed.
 */
package scl.android.app.ttg.adap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import scl.android.app.ttg.acty.R;

public class EventsItemAdapter extends BaseAdapter
{

	/**
	 * Kept for getString when the type label is resolved in getView.
	 */
	private Context context = null;
	private LayoutInflater lif = null;
	private ArrayList<Item> items = null;

	public class Item
	{
		/**
		 * Fields start as empty strings, so getView's equals calls work on Items whose fields were
		 * never assigned.
		 */
		public String id = "";
		public String type = "";
		public String date = "";
		public String place = "";
		public String description = "";
	}

	public class Views
	{
		public TextView tvType = null;
		public TextView tvDate = null;
		public TextView tvPlace = null;
	}

	public EventsItemAdapter(Context context)
	{
		this.context = context;
		this.items = new ArrayList<Item>();
		this.lif = LayoutInflater.from(context);
	}

	/**
	 * The given list is used as is, not copied, so add and clear here change the caller's list
	 * too; null yields a fresh empty list.
	 */
	public EventsItemAdapter(Context context, ArrayList<Item> items)
	{
		this.context = context;
		this.items = items;
		if (this.items == null)
			this.items = new ArrayList<Item>();
		this.lif = LayoutInflater.from(context);
	}

	public void add(String id, String type, String date, String place, String description)
	{
		Item item = new Item();
		item.id = id;
		item.type = type;
		item.date = date;
		item.place = place;
		item.description = description;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Views views = null;
		if (convertView == null)
		{
			views = new Views();
			convertView = lif.inflate(R.layout.events_item, null);
			views.tvType = (TextView) convertView.findViewById(R.id.TextViewEventsItemType);
			views.tvDate = (TextView) convertView.findViewById(R.id.TextViewEventsItemDate);
			views.tvPlace = (TextView) convertView.findViewById(R.id.TextViewEventsItemPlace);
			convertView.setTag(views);
		}
		else
		{
			views = (Views) convertView.getTag();
		}
		Item item = items.get(position);
		// Type keys are matched exactly and case-sensitively, e.g. "Birth" gives
		// eventtype_text_birth. A key outside the nine listed sets no text, so tvType keeps what
		// it showed before, which for a reused row is the earlier row's label.
		if (item.type.equals("Birth"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_birth));
		}
		else if (item.type.equals("Death"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_death));
		}
		else if (item.type.equals("Marriage"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_marriage));
		}
		else if (item.type.equals("Relocate"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_relocate));
		}
		else if (item.type.equals("BuyHouse"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_buyhouse));
		}
		else if (item.type.equals("Travel"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_travel));
		}
		else if (item.type.equals("Graduation"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_graduation));
		}
		else if (item.type.equals("Divorce"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_divorce));
		}
		else if (item.type.equals("JoinArmy"))
		{
			views.tvType.setText(context.getString(R.string.eventtype_text_joinarmy));
		}
		// Date and place are shown raw, with no formatting.
		views.tvDate.setText(item.date);
		views.tvPlace.setText(item.place);
		return convertView;
	}

}
