/*
 * Polls the API for the Play With Us state, starting immediately and then every five minutes,
 * using a Handler. It keeps the latest result and posts a change event only when the active flag
 * flips. The badge flag is raised whenever the state becomes active. Only the task stored in task
 * may schedule the next poll, which is how stopUpdating and repeated starts end older chains.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.common.eventbus.EventBus;
import com.dralanor.valritra.controller.event.PlayWithUsBadgeVisibilityEvent;
import com.dralanor.valritra.controller.event.PlayWithUsChangedEvent;
import com.dralanor.valritra.model.PlayWithUs;
import com.dralanor.valritra.technical.network.NetworkCallback;
import com.dralanor.valritra.technical.network.VApi;

import java.util.concurrent.TimeUnit;

public class PlayWithUsHelper {

	/**
	 * A delay of zero milliseconds, used for the first poll.
	 */
	public static final int NOW = 0;

	private static String TAG = PlayWithUsHelper.class.getSimpleName();

	private final Context context;
	private final VApi api;
	private final EventBus bus;
	private PlayWithUs playWithUs;
	private boolean shouldDisplayBadge;
	/**
	 * Bound to the Looper of the thread that constructs this helper, so the polling tasks are
	 * posted to that thread.
	 */
	private Handler handler = new Handler();
	private Runnable task;

	public PlayWithUsHelper(final Context context, final VApi api,
			final EventBus bus) {
		super();
		this.context = context;
		this.api = api;
		this.bus = bus;
		// Gives updatePlayWithUs a value to compare against before the first reply arrives.
		this.playWithUs = new PlayWithUs();
	}

	public void startUpdating() {
		// Calling this twice runs the earlier task once more if it is pending; only the latest
		// task's reply schedules the next poll.
		scheduleNewTask(NOW);
	}

	public void stopUpdating() {
		// Removes a pending post; a request already in flight no longer schedules the next task.
		handler.removeCallbacks(task);
		task = null;
	}

	public PlayWithUs getPlayWithUs() {
		return playWithUs;
	}

	private void scheduleNewTask(final long millis) {
		task = new Runnable() {
			@Override
			public void run() {
				// Captured so the reply can tell whether this task is still the current one. A
				// stale task does not schedule another poll.
				final Runnable current = this;
				api.getPlayWithUs(new NetworkCallback<PlayWithUs>() {
					@Override
					public void onSuccess(PlayWithUs result) {
						updatePlayWithUs(result);
						if (task == current) {
							scheduleNewTask(TimeUnit.MINUTES.toMillis(5));
						}
					}

					@Override
					public void onException(Exception e) {
						Log.e(TAG,
								"an error occured while retrieving the play with us",
								e);
						if (task == current) {
							scheduleNewTask(TimeUnit.MINUTES.toMillis(5));
						}
					}
				});
			}

		};
		handler.postDelayed(task, millis);
	}

	/**
	 * A result whose active flag matches the stored one is discarded, even if its other fields
	 * differ. Turning inactive leaves the badge flag unchanged, and setting it here posts no badge
	 * event.
	 */
	private void updatePlayWithUs(PlayWithUs result) {
		if (playWithUs.isActive() != result.isActive()) {
			playWithUs = result;
			if (playWithUs.isActive()) {
				shouldDisplayBadge = true;
			}
			bus.post(new PlayWithUsChangedEvent(playWithUs));
		}
	}

	public boolean shouldDisplayBadge() {
		return shouldDisplayBadge;
	}

	/**
	 * Posts a badge event only when the value actually changes.
	 */
	public void setShouldDisplayBadge(boolean shouldDisplayBadge) {
		if (shouldDisplayBadge != this.shouldDisplayBadge) {
			this.shouldDisplayBadge = shouldDisplayBadge;
			bus.post(new PlayWithUsBadgeVisibilityEvent());
		}
	}

}
