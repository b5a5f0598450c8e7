/*
 * A fixed-size button showing a tree's name above its count and unit. It swaps to a selected
 * background while pressed, and a click hands "id_name" to the one listener set afterwards.
 */
package scl.android.app.ttg.objs;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.infc.OnTreeItemButtonClickListener;

/**
 * 树木按钮：shows a tree's name and "count unit"; a click hands "treeID_treeName" to its listener.
 */
public class TreeItemButton extends Button
{
	private OnTreeItemButtonClickListener listener = null;

	public TreeItemButton(Context context, final String id, final String name, String count, String unit, int w, int h)
	{
		super(context);
		setWidth(w);
		setHeight(h);
		setText(name + "\n" + count + " " + unit);

		// The pressed state is added first because a StateListDrawable uses the first state set
		// that matches, and the empty set matches every state.
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.treecellbackground8selected));
		bg.addState(new int[]{}, context.getResources().getDrawable(R.drawable.treecellbackground8));
		setBackgroundDrawable(bg);

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Clicks before a listener is set are dropped; id and name are the constructor's
				// final values.
				if (listener != null)
				{
					listener.onTreeItemButtonClick(id + "_" + name);
				}
			}
		});
	}

	public void setOnTreeItemButtonClickListener(OnTreeItemButtonClickListener listener)
	{
		this.listener = listener;
	}
}
