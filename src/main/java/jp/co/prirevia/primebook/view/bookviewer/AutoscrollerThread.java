/*
 * Scrolls a TextView's text downward while a MediaPlayer plays, paced so the text crosses its
 * overflow over the media's duration. The loop sleeps, posts a Runnable to the view's thread that
 * computes and applies one scroll step, then blocks on the view's monitor until that Runnable
 * signals. The stop flag is shared between loop and Runnable under this thread object's lock.
 */
package jp.co.prirevia.primebook.view.bookviewer;

import android.media.MediaPlayer;
import android.text.Layout;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * TextView に代入されたテキストをスクロールさせるスレッド。
 * <br/>
 * ただし、これは音声が流れていることを前提としている。
 */

public
class AutoscrollerThread extends Thread
{
	/**
	 * While the view sits at the top, a step first waits this many milliseconds, so the text stays
	 * still before scrolling starts.
	 */
	private final static int TIME_BEFORE_SCROLLING = 3000;
	private final static int TIME_AFTER_SCROLLING = 3000;
	/**
	 * Milliseconds between scroll steps once scrolling has begun.
	 */
	private final static int UPDATE_INTERVAL = 100;

	// The TextView scrolled by this thread
	final TextView subtitleView;
	final MediaPlayer voiceMediaPlayer;

	/**
	 * null を渡すと NullPointerException を投げる
	 */
	public
	AutoscrollerThread(TextView subtitleView, MediaPlayer voiceMediaPlayer)
	{
		super("Autoscroll Thread");

		if(subtitleView == null || voiceMediaPlayer == null)
		{
			throw new NullPointerException("Please do not give me null!");
		}
		this.subtitleView = subtitleView;
		this.voiceMediaPlayer = voiceMediaPlayer;
	}

	/**
	 * Fraction of a pixel carried between steps, since only whole pixels are applied: 0.4 per step
	 * gives 0.4, 0.8, then 1.2, which scrolls 1 pixel and keeps 0.2.
	 */
	float scrollCount = 0;

	@Override
	public
	void run()
	{
		final AtomicBoolean stop = new AtomicBoolean(false);
		while(!stop.get() && !isInterrupted())
		{
			final int scrollY = subtitleView.getScrollY();
			// A scroll position of 0 or 1 counts as the start, and the first step moves to 2 so
			// later iterations use the short interval.
			final boolean isFirstTime = scrollY <= 1;
			long sleepTime = isFirstTime ?
					TIME_BEFORE_SCROLLING : UPDATE_INTERVAL;

			try
			{ Thread.sleep(sleepTime); }
			catch(final InterruptedException e)
			{
				// The interrupt() can be called
				// from another thread!
				synchronized(AutoscrollerThread.this) {stop.set(true);}
			}

			// Cleared under the view's lock and checked before wait(), so a Runnable that already
			// ran cannot leave this thread waiting.
			final AtomicBoolean waiting = new AtomicBoolean(true);
			subtitleView.post(new Runnable() {
				@Override
				public void run()
				{
					synchronized(AutoscrollerThread.this)
					{
						final Layout layout = subtitleView.getLayout();
						if(!stop.get() && voiceMediaPlayer.isPlaying() && layout != null)
						{
							// Top of the line after the last one, which is the full text height.
							final int lastLineTop = layout.getLineTop(
									subtitleView.getLineCount());
							final int maximumScrollY = lastLineTop
							                         - subtitleView.getHeight()
							                         + subtitleView.getPaddingBottom()
							                         + subtitleView.getPaddingTop();

							// Pixels per step: maxScrollY 600 and duration 60000 ms give (60000 +
							// 6000) / 60000 = 1.1.
							float scrollAmount = (float)
								(100 * maximumScrollY + 2 * TIME_BEFORE_SCROLLING)
							  / voiceMediaPlayer.getDuration();
							scrollCount += scrollAmount;
							if(isFirstTime)
							{
								// Moving to 2 leaves the 0 to 1 start range and resets the carried
								// fraction.
								subtitleView.scrollTo(0, 2);
								scrollCount = 0;
							}
							else if(scrollY < maximumScrollY)
							{
								subtitleView.scrollBy(0, (int) scrollCount);
								scrollCount -= (int) scrollCount;
							}
						}

						// set done, also when playback has stopped or there is no layout yet
						synchronized(subtitleView)
						{
							subtitleView.notifyAll();
							waiting.set(false);
						}
					}
				}
			});

			// wait until finished.
			if(!stop.get())
			{
				synchronized(subtitleView)
				{
					try
					{
						if(waiting.get())
							subtitleView.wait();
					}
					catch(final InterruptedException e)
					{
						// The interrupt() can be called
						// from another thread!
						synchronized(AutoscrollerThread.this) {stop.set(true);}
					}
				}
			}
		}

		// Wakes threads waiting on this thread object once the loop has ended.
		synchronized(this) { notifyAll(); }
	}
}
