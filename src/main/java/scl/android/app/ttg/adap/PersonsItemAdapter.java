/*
 * Lists people with a portrait, a birthday marker, the full name and a birth line. The list
 * reference comes from the constructor or updatePersonArrayList and is read directly by getCount,
 * getItem and getView. For each row, getView prefers the person's default photo file and falls
 * back to a gender drawable. It then picks the birthday marker from the birth date and builds the
 * info text.
 */
package scl.android.app.ttg.adap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.RootAct;
import scl.android.app.ttg.objs.Person;
import scl.android.app.ttg.tool.Tool;

public class PersonsItemAdapter extends BaseAdapter
{

	private Context context = null;
	private LayoutInflater lif = null;
	private ArrayList<Person> personArrayList = null;

	public class Views
	{
		public ImageView ivIcon = null;
		public ImageView ivBirthIcon = null;
		public TextView tvName = null;
		public TextView tvInfo = null;
	}

	public PersonsItemAdapter(Context context, ArrayList<Person> personArrayList)
	{
		this.context = context;
		this.lif = LayoutInflater.from(context);
		this.updatePersonArrayList(personArrayList);
	}

	/**
	 * Only swaps the reference, without copying and without notifying the list; a null argument
	 * becomes an empty list so getCount never sees null.
	 */
	public void updatePersonArrayList(ArrayList<Person> personArrayList)
	{
		if (personArrayList == null)
		{
			this.personArrayList = new ArrayList<Person>();
		}
		else
		{
			this.personArrayList = personArrayList;
		}
	}

	@Override
	public int getCount()
	{
		return personArrayList.size();
	}

	@Override
	public Person getItem(int position)
	{
		return personArrayList.get(position);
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
			convertView = lif.inflate(R.layout.persons_item, null);
			views.ivIcon = (ImageView) convertView.findViewById(R.id.ImageViewPersonsItemIcon);
			views.ivBirthIcon = (ImageView) convertView.findViewById(R.id.ImageViewPersonsItemBirthIcon);
			views.tvName = (TextView) convertView.findViewById(R.id.TextViewPersonsItemName);
			views.tvInfo = (TextView) convertView.findViewById(R.id.TextViewPersonsItemInfo);
			convertView.setTag(views);
		}
		else
		{
			views = (Views) convertView.getTag();
		}
		Person person = personArrayList.get(position);

		// With a blank photo id no file is read and the icon comes from gender; a gender outside
		// "", "Unknown", "Male" and "Female" sets no image, so a reused row keeps its previous
		// picture.
		if (person.defaultPhoto.id.trim().equals(""))
		{
			// icon
			if (person.gender.equals("") || person.gender.equals("Unknown"))
			{
				// unknown
				views.ivIcon.setImageResource(R.drawable.mugunknown);
			}
			else if (person.gender.equals("Male"))
			{
				views.ivIcon.setImageResource(R.drawable.mugmaledetail);
			}
			else if (person.gender.equals("Female"))
			{
				// female
				views.ivIcon.setImageResource(R.drawable.mugfemaledetail);
			}
		}
		else
		{

			// photo
			Bitmap photoBitmap = BitmapFactory.decodeFile(RootAct.IMAGES_PATH + person.id + "/" + person.defaultPhoto.id + ".jpg");
			// The path is IMAGES_PATH, the person id as a folder, then the photo id plus .jpg,
			// e.g. person "p1" with photo "a" reads IMAGES_PATH + "p1/a.jpg". decodeFile returns
			// null for a missing or undecodable file, which falls back to the gender icon.
			if (photoBitmap == null)
			{
				// icon
				if (person.gender.equals("") || person.gender.equals("Unknown"))
				{
					// unknown
					views.ivIcon.setImageResource(R.drawable.mugunknown);
				}
				else if (person.gender.equals("Male"))
				{
					views.ivIcon.setImageResource(R.drawable.mugmaledetail);
				}
				else if (person.gender.equals("Female"))
				{
					// female
					views.ivIcon.setImageResource(R.drawable.mugfemaledetail);
				}
			}
			else
			{
				views.ivIcon.setImageBitmap(photoBitmap);
			}
		}
		// birth icon
		if (Tool.isTomorrowBirth(person.birth.date))
		{ // 明日要过生日的人
			views.ivBirthIcon.setImageResource(R.drawable.birth_icon_ming);
		}
		else if (Tool.isTodayBirth(person.birth.date))
		{ // 今日过生日的人
			views.ivBirthIcon.setImageResource(R.drawable.birth_icon);
		}
		else
		{
			// The blank drawable is set explicitly so a reused row drops an earlier birthday
			// marker.
			views.ivBirthIcon.setImageResource(R.drawable.icon_kong);
		}
		// name
		views.tvName.setText(person.surname + person.name);
		// info
		if (person.birth.date.trim().equals(""))
		{
			views.tvInfo.setText("");
		}
		else
		{
			// Reads as the birth label, the date, two spaces, then the place name; a blank date
			// empties the line instead.
			views.tvInfo.setText(context.getString(R.string.person_infos_birth) + person.birth.date + "  " + person.birth.place.name);
		}
		return convertView;
	}

}
