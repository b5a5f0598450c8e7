/*
 * Splash screen that plays the show animation on one image, pauses for one second, plays the hide
 * animation and then calls exit(). Each step starts from the end callback of the one before it.
 */
package scl.android.app.ttg.acty;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

public class FirstAct extends RootAct {
	private ImageView ivFirst = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first);
		
		loadSet();
	}

	private void loadSet() {
		ivFirst = (ImageView)findViewById(R.id.ImageViewFirst);
		
		Animation animShow = AnimationUtils.loadAnimation(this, R.anim.show);
		animShow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				try {
					// Sleeps for one second on the thread that delivers animation callbacks before
					// the hide animation begins.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				
				Animation animHide = AnimationUtils.loadAnimation(FirstAct.this, R.anim.hide);
				animHide.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The screen leaves only after the hide animation has finished.
						exit();
					}
				});
				ivFirst.startAnimation(animHide);
			}
		});
		ivFirst.startAnimation(animShow);
	}
}
