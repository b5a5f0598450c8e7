// Stand-in for the analytics service's client library, which no registry serves: the four calls the app makes, doing nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent
{
	public static void setReportPolicy(int policy)
	{
	}

	public static void onEvent(Context context, String event)
	{
	}

	public static void onResume(Context context)
	{
	}

	public static void onPause(Context context)
	{
	}
}
