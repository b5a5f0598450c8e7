/*
 * Callbacks for an update: its start, its progress out of max, and an OK or NO outcome.
 */
package scl.android.app.ttg.infc;

/**
 * 更新回调接口
 */
public interface OnUpdateListener
{
	public void onUpdateStart(String info);

	public void onUpdateRunning(int progress, int max);

	public void onUpdateOK(String info);

	public void onUpdateNO(String info);
}
