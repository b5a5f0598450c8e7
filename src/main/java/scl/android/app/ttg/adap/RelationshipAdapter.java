/*
 * Shows a person's relatives as a list mixing section headings and relative rows, appended with
 * add in display order. An item whose trimmed type is "TITLE" becomes a heading showing its name.
 * Any other item becomes a row with a portrait, a localized relation label and the name. The
 * portrait is a photo file under the relative's id folder, or a gender drawable when there is no
 * photo name or the file cannot be decoded.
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

public class RelationshipAdapter extends BaseAdapter
{

	private Context context = null;
	private LayoutInflater lif = null;
	private ArrayList<Item> items = null;

	public class ContextViews
	{
		public ImageView ivIcon = null;
		public TextView tvType = null;
		public TextView tvName = null;
	}

	public class TitleViews
	{
		public TextView tvTitle = null;
	}

	public class Item
	{
		public String iconname = "";
		public String iconurl = "";
		public String type = "";
		public String name = "";
		/**
		 * Unknown is the default gender, giving the unknown portrait and, for Child rows, the
		 * unknown-gender label.
		 */
		public String gender = "Unknown";
		public String personID = "";
	}

	/**
	 * Each getView overwrites these holders with the views of the row it just inflated.
	 */
	private ContextViews contextViews = null;
	/**
	 * Both holders are created once, on first need, and reused for every later row of their kind.
	 */
	private TitleViews titleViews = null;

	public RelationshipAdapter(Context context)
	{
		this.context = context;
		this.lif = LayoutInflater.from(context);
		this.items = new ArrayList<Item>();
	}

	public void add(Item item)
	{
		items.add(item);
	}

	public void add(String iconname, String iconurl, String type, String name, String gender, String personID)
	{
		Item item = new Item();
		item.iconname = iconname;
		item.iconurl = iconurl;
		item.type = type;
		item.name = name;
		item.gender = gender;
		item.personID = personID;
		this.add(item);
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
		// Returns the stored Item itself, so changes made to it show on the next redraw.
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
		Item item = items.get(position);
		// Only this check trims, e.g. "TITLE " still makes a heading, while the relation keys
		// below must match exactly.
		if (item.type.trim().equals("TITLE"))
		{
			if (titleViews == null)
			{
				titleViews = new TitleViews();
			}
			// A fresh row is inflated on every call whatever convertView holds, so a heading
			// layout is never handed to a relative row or the reverse.
			convertView = lif.inflate(R.layout.relationship_item_title, null);
			titleViews.tvTitle = (TextView) convertView.findViewById(R.id.TextViewRelationshipItemTitle);
			// The four leading spaces indent the heading text.
			titleViews.tvTitle.setText("    " + item.name);
		}
		else
		{
			if (contextViews == null)
			{
				contextViews = new ContextViews();
			}
			convertView = lif.inflate(R.layout.relationship_item_context, null);
			contextViews.ivIcon = (ImageView) convertView.findViewById(R.id.ImageViewRelationshipIcon);
			contextViews.tvType = (TextView) convertView.findViewById(R.id.TextViewRelationshipType);
			contextViews.tvName = (TextView) convertView.findViewById(R.id.TextViewRelationshipName);
			// photo
			if (item.iconname.trim().equals(""))
			{
				// icon
				if (item.gender.equals("") || item.gender.equals("Unknown"))
				{
					// unknown
					contextViews.ivIcon.setImageResource(R.drawable.mugunknown);
				}
				else if (item.gender.equals("Male"))
				{
					// A gender other than "", "Unknown", "Male" or "Female" sets no image, leaving
					// whatever the freshly inflated layout shows.
					contextViews.ivIcon.setImageResource(R.drawable.mugmaledetail);
				}
				else if (item.gender.equals("Female"))
				{
					// female
					contextViews.ivIcon.setImageResource(R.drawable.mugfemaledetail);
				}
			}
			else
			{
				// The path is IMAGES_PATH + personID + "/" + iconname + ".jpg"; a missing or
				// undecodable file makes decodeFile return null and the gender drawable is used.
				Bitmap photoBitmap = BitmapFactory.decodeFile(RootAct.IMAGES_PATH + item.personID + "/" + item.iconname + ".jpg");
				if (photoBitmap == null)
				{
					// icon
					if (item.gender.equals("") || item.gender.equals("Unknown"))
					{
						// unknown
						contextViews.ivIcon.setImageResource(R.drawable.mugunknown);
					}
					else if (item.gender.equals("Male"))
					{
						contextViews.ivIcon.setImageResource(R.drawable.mugmaledetail);
					}
					else if (item.gender.equals("Female"))
					{
						// female
						contextViews.ivIcon.setImageResource(R.drawable.mugfemaledetail);
					}
				}
				else
				{
					contextViews.ivIcon.setImageBitmap(photoBitmap);
				}
			}
			// Relation keys match exactly, e.g. "Child" with gender "Female" shows the daughter
			// label, and a key not listed, such as "Sibling", shows the unknown-relation label.
			if (item.type.equals("Father"))
			{
				contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_father));
			}
			else if (item.type.equals("Mother"))
			{
				contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_mother));
			}
			else if (item.type.equals("Child"))
			{
				// Child is the only relation whose label also depends on gender; any gender but
				// Male or Female gives the unknown-gender label.
				if (item.gender.equals("Male"))
				{
					contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_son));
				}
				else if (item.gender.equals("Female"))
				{
					contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_daughter));
				}
				else
				{
					contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_unknown_gender));
				}
			}
			else if (item.type.equals("Husband"))
			{
				contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_husband));
			}
			else if (item.type.equals("Wife"))
			{
				contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_wife));
			}
			else
			{
				contextViews.tvType.setText(context.getString(R.string.relationshipitem_relation_unknown_relation));
			}
			contextViews.tvName.setText(item.name);
		}
		return convertView;
	}

}
