/*
 * Shows a panel of take, choose and cancel buttons that slides up when the activity opens and
 * slides down before it closes. Take and choose set RESULT_OK with "TAKE" or "CHOOSE" under
 * ACTIVITY_RESULT; cancel and back set no result here. Every close path goes through
 * showHideButtons(false), whose listener finishes the activity only after the hide animation ends.
 */
package scl.android.app.ttg.acty;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;

public class TakePhotoButtonsAct extends RootAct
{
	private RelativeLayout rlTakePhotoButtonsContext = null;

	private Button bTake = null;
	private Button bChoose = null;
	private Button bCancel = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takephotobuttons);
		loadSet();
		showHideButtons(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			// Back is consumed so that it plays the hide animation instead of finishing at once.
			case KeyEvent.KEYCODE_BACK:
				showHideButtons(false);
			return true;
			default:
		}

		return super.onKeyDown(keyCode, event);
	}

	private void loadSet()
	{
		rlTakePhotoButtonsContext = (RelativeLayout) findViewById(R.id.RelativeLayoutTakePhotoButtonsContext);

		bTake = (Button) findViewById(R.id.ButtonTakePhotoButtonsTakePhoto);
		bChoose = (Button) findViewById(R.id.ButtonTakePhotoButtonsChoose);
		bCancel = (Button) findViewById(R.id.ButtonTakePhotoButtonsCancel);

		// Starts invisible so the panel appears only once the show animation ends.
		rlTakePhotoButtonsContext.setVisibility(View.INVISIBLE);

		setButtonClickBackground(bTake, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bChoose, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bCancel, R.drawable.z_button_1, R.drawable.z_button_1_b);

		bTake.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					// The result is set before the hide animation starts; the later finish()
					// delivers it.
					intent.putExtra(ACTIVITY_RESULT, "TAKE");
					setResult(RESULT_OK, intent);
					showHideButtons(false);
				}
			});

		bChoose.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent();
					intent.putExtra(ACTIVITY_RESULT, "CHOOSE");
					setResult(RESULT_OK, intent);
					showHideButtons(false);
				}
			});

		bCancel.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					showHideButtons(false);
				}
			});
	}

	private void showHideButtons(boolean isShow)
	{
		Animation anim = AnimationUtils.loadAnimation(this, isShow ? R.anim.view_up_show : R.anim.view_down_hide);

		// Visibility changes only in these listeners: the panel is shown at the end of the show
		// animation and hidden at the start of the hide one.
		anim.setAnimationListener(isShow ? showAnimationListener : hideAnimationListener);

		rlTakePhotoButtonsContext.startAnimation(anim);
	}

	private Animation.AnimationListener showAnimationListener = 
		new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				rlTakePhotoButtonsContext.setVisibility(View.VISIBLE);
			}
		};

	private Animation.AnimationListener hideAnimationListener = 
		new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				rlTakePhotoButtonsContext.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation)
			{}

			public void onAnimationEnd(Animation animation)
			{
				// Finishing here rather than in the click handlers lets the slide-down play out
				// first.
				finish();
			}
		};
}
