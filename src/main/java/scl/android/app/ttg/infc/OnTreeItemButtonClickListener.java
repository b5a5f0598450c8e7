package scl.android.app.ttg.infc;

/**
 * 树木按钮点击回调接口
 */
public interface OnTreeItemButtonClickListener
{
	/**
	 * @param treeInfo："treeID_treeName"
	 */
	public void onTreeItemButtonClick(String treeInfo);
}
