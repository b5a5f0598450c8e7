package scl.android.app.ttg.objs;

import java.util.ArrayList;

/**
 * 人物：the fields the person parsers fill and the screens read. Strings start as "" since callers
 * call equals and trim on them.
 */
public class Person
{
	public String id = "";
	public String name = "";
	public String surname = "";
	public String gender = "";
	public Event birth = new Event();
	public Event death = new Event();
	public Relationship father = new Relationship();
	public Relationship mother = new Relationship();
	public Relationship spouse = new Relationship();
	public ArrayList<Relationship> spouses = new ArrayList<Relationship>();
	public ArrayList<Relationship> children = new ArrayList<Relationship>();
	public Photo defaultPhoto = new Photo();
	/** 选中标记，AddPersonRelationAdapter用 */
	public boolean checked = false;

	/** Birth or Death */
	public static class Event
	{
		public String date = "";
		public String dateNormalized = "";
		public Place place = new Place();
	}

	public static class Place
	{
		public String name = "";
	}

	public static class Photo
	{
		public String id = "";
		public String previewIconUrl = "";
		public String previewSmallUrl = "";
		public String previewLargeUrl = "";
	}
}
