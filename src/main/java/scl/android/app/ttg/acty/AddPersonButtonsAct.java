/*
 * Runs as a small picker screen: onCreate binds the panel and buttons, hides the panel, then
 * starts the slide-up animation whose listener makes it visible. Each relation button stores its
 * fixed English name as the result and then starts the slide-down animation, and the listener for
 * that animation is what finishes the activity.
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

/**
 * Overlay of relation choices. A pick is returned to the caller in the ACTIVITY_RESULT extra with
 * RESULT_OK. Every exit path slides the panel down and finishes only when that animation ends.
 */
public class AddPersonButtonsAct extends RootAct {
	
	private RelativeLayout rlAddPersonButtonsContext = null;
	private Button bAddFather = null;
	private Button bAddMother = null;
	private Button bAddChild = null;
	private Button bAddSpouse = null;
	private Button bCancel = null;
	
	/**
	 * The panel is made visible only when the slide-up animation ends, so it is never drawn at
	 * rest before the animation has played.
	 */
	private Animation.AnimationListener showAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			rlAddPersonButtonsContext.setVisibility(View.VISIBLE);
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {}
	};
	/**
	 * Hides the panel as the slide-down starts and finishes the activity when it ends, so any
	 * result has to be set before this animation is started.
	 */
	private Animation.AnimationListener hideAnimationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			AddPersonButtonsAct.this.finish();
		}
		public void onAnimationRepeat(Animation animation) {}
		public void onAnimationStart(Animation animation) {
			rlAddPersonButtonsContext.setVisibility(View.INVISIBLE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addpersonbuttons); 
		
		loadSet();
		
		showHideButtons(true);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result = true;
		
		switch (keyCode) {
			// Back is consumed (result stays true) and sent through the hide animation instead of
			// the default immediate finish; every other key goes to the superclass.
			case KeyEvent.KEYCODE_BACK:
				showHideButtons(false);
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		
		return result;
    }
	
	private void loadSet() {
		rlAddPersonButtonsContext = (RelativeLayout) findViewById(R.id.RelativeLayoutAddPersonButtonsContext);
		bAddFather = (Button) findViewById(R.id.ButtonAddPersonButtonsAddFather);
		bAddMother = (Button) findViewById(R.id.ButtonAddPersonButtonsAddMother);
		bAddChild = (Button) findViewById(R.id.ButtonAddPersonButtonsAddChild);
		bAddSpouse = (Button) findViewById(R.id.ButtonAddPersonButtonsAddSpouse);
		bCancel = (Button) findViewById(R.id.ButtonAddPersonButtonsCancel);		
		
		// Starts hidden so the panel does not flash at its resting place before the slide-up runs.
		rlAddPersonButtonsContext.setVisibility(View.INVISIBLE);
		setButtonClickBackground(bAddFather, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bAddMother, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bAddChild, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bAddSpouse, R.drawable.button, R.drawable.button_b);
		setButtonClickBackground(bCancel, R.drawable.z_button_1, R.drawable.z_button_1_b);
		
		bAddFather.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRelation("Father");
			}
		});
		bAddMother.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRelation("Mother");
			}
		});
		bAddChild.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRelation("Child");
			}
		});
		bAddSpouse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addRelation("Spouse");
			}
		});
		// Cancel sets no result, so the caller receives the default cancelled result when the
		// activity finishes.
		bCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHideButtons(false);
			}
		});
	}
	
	/**
	 * setResult runs before the hide animation starts, so the value is already in place when
	 * hideAnimationListener calls finish.
	 */
	private void addRelation(String type) {
		Intent intent = new Intent();
		intent.putExtra(ACTIVITY_RESULT, type);
		setResult(RESULT_OK, intent);
		
		showHideButtons(false);
	}
	
	/**
	 * Loads a fresh animation on each call and runs it on the panel: true gives the slide-up with
	 * the show listener, false gives the slide-down with the hide listener.
	 */
	private void showHideButtons(boolean isShow) {
		Animation anim = null;

		if (isShow) {
			anim = AnimationUtils.loadAnimation(this, R.anim.view_up_show);
			anim.setAnimationListener(showAnimationListener);
		}
		else {
			anim = AnimationUtils.loadAnimation(this, R.anim.view_down_hide);
			anim.setAnimationListener(hideAnimationListener);
		}
		rlAddPersonButtonsContext.startAnimation(anim);
	}
	
	
}
