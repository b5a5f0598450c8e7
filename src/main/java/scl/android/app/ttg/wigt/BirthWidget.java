/*
 * Home-screen widget provider that keeps a single static Timer running for all of its widgets.
 * Each onUpdate replaces the timer with a task that runs at once and then repeatedly, pushing a
 * RemoteViews whose three text views and icon all open TreesAct.
 */
package scl.android.app.ttg.wigt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Timer;
import java.util.TimerTask;

import scl.android.app.ttg.acty.R;
import scl.android.app.ttg.acty.TreesAct;

public class BirthWidget extends AppWidgetProvider {
	private static Timer timer = new Timer();
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (timer != null) {
			timer.cancel();
		}
		// A cancelled Timer accepts no new tasks, so a fresh one is built; cancelling first keeps
		// only one repeating task alive.
		timer = null;
		timer = new Timer();
		// refresh the widget every 30 minutes
		timer.schedule(new TT(context, appWidgetManager), 0, 30 * 60 * 1000);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
	/**
	 * Called when the last widget is removed: the timer serves all of them, so it stops only then.
	 */
	@Override
	public void onDisabled(Context context) {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		super.onDisabled(context);
	}

	/**
	 * Built once per onUpdate; its RemoteViews, component and intent are reused on every run.
	 */
	private class TT extends TimerTask {
		private RemoteViews remoteViews;
		private AppWidgetManager appWidgetManager;
		private ComponentName thisComponent;
		private PendingIntent pIntent;
		
		public TT(Context context, AppWidgetManager appWidgetManager) {
			this.appWidgetManager = appWidgetManager;
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.birthwidget);
			thisComponent = new ComponentName(context, BirthWidget.class);
			pIntent = PendingIntent.getActivity(context, 0, new Intent(context, TreesAct.class), 0);
		}
		
		@Override
		public void run() {
			remoteViews.setOnClickPendingIntent(R.id.TextViewBirthWidgetInfo01, pIntent);
			remoteViews.setOnClickPendingIntent(R.id.TextViewBirthWidgetInfo02, pIntent);
			remoteViews.setOnClickPendingIntent(R.id.TextViewBirthWidgetInfo03, pIntent);
			remoteViews.setOnClickPendingIntent(R.id.ImageViewBirthWidgetIcon, pIntent);
			// Updating by ComponentName applies the views to every placed instance of this
			// provider, not only the ids passed to onUpdate.
			appWidgetManager.updateAppWidget(thisComponent, remoteViews);
		}

	}
}
