/*
 * Backs a list of people where each row shows the joined surname and name with a check or blank
 * icon taken from the person's checked flag. check(position) rewrites the flags. With canMultiple
 * false, one row is checked at a time. With it true, the first row excludes all others. In both
 * modes, the first row is checked whenever nothing else is. getView reads the flags on each call,
 * so the list needs redrawing after check or clearCheck.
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
import scl.android.app.ttg.objs.Person;

public class AddPersonRelationAdapter extends BaseAdapter
{

	private LayoutInflater lif = null;
	private ArrayList<Person> items = null;

	public boolean canMultiple = false;

	public class Views
	{
		public TextView tvName = null;
		public ImageView ivIcon = null;
	}

	public AddPersonRelationAdapter(Context context)
	{
		this.lif = LayoutInflater.from(context);
		this.items = new ArrayList<Person>();
	}

	public void add(String surname, String name, boolean check)
	{
		Person person = new Person();
		person.surname = surname;
		person.name = name;
		person.checked = check;
		this.add(person);
	}

	public void add(Person person)
	{
		this.items.add(person);
	}

	/**
	 * Requires a non-empty list and a valid position, since items.get throws otherwise. Example
	 * with canMultiple true and row 2 checked: check(2) unchecks row 0, toggles row 2 off, finds
	 * nothing checked and so checks row 0.
	 */
	public void check(int position)
	{
		if (canMultiple)
		{
			if (position == 0)
			{
				for (Person person : items)
					person.checked = false;
			}
			else
			{
				items.get(0).checked = false;
			}
		}
		else
		{
			// Single mode clears every flag first, so the toggle below always leaves exactly the
			// chosen row checked.
			for (Person person : items)
				person.checked = false;
		}
		Person person = items.get(position);
		person.checked = !person.checked;
		// fall back to the first item when nothing is checked
		for (Person bean : items)
		{
			if (bean.checked)
				return;
		}
		items.get(0).checked = true;
	}

	public void clearCheck()
	{
		for (Person person : items)
			person.checked = false;
	}

	public void clear()
	{
		this.items.clear();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Person getItem(int position)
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
			convertView = lif.inflate(R.layout.addpersonrelation_item, null);
			views.tvName = (TextView) convertView.findViewById(R.id.TextViewAddPersonRelationItemName);
			views.ivIcon = (ImageView) convertView.findViewById(R.id.ImageViewAddPersonRelationItemIcon);
			convertView.setTag(views);
		}
		else
		{
			views = (Views) convertView.getTag();
		}
		Person person = items.get(position);
		// Surname and name are joined with no separator between them.
		views.tvName.setText(person.surname + person.name);
		if (person.checked)
		{
			views.ivIcon.setBackgroundResource(R.drawable.checked);
		}
		else
		{
			views.ivIcon.setBackgroundResource(R.drawable.icon_kong);
		}
		return convertView;
	}

}
