package scl.android.app.ttg.objs;

/**
 * 人物关系：the related person's id and that person's role (Father, Mother, Husband, Wife, Child).
 */
public class Relationship
{
	public String relatedPersonId = "";
	public String relation = "";
}
