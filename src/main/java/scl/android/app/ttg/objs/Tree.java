/*
 * Holds a tree's id, name and person count, defaulting to empty strings and zero.
 */
package scl.android.app.ttg.objs;

/**
 * 树木（族谱）
 */
public class Tree
{
	public String id = "";
	public String name = "";
	public int personCount = 0;
}
