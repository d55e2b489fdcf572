/*
 * Runs keyed background jobs for a FragmentActivity so that they outlive configuration changes.
 * The constructor finds or adds a retained fragment with no UI, tagged with the activity's class
 * name; that fragment owns a map of running tasks and a map of arbitrary values. Each task calls
 * Callbacks.executeTask on a pool thread, passes the result to onTaskFinished on the main thread,
 * and then unregisters itself. Starting a key that is already running only swaps in new args and
 * callbacks, so a recreated activity reattaches to the same job.
 */
package torvito.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

	/**
	 * Names threads "BackgroundWorker #1", "#2" and so on, from a shared counter.
	 */
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);
	/**
	 * The first 9 threads take tasks directly and the next 128 tasks wait in the queue. Only when
	 * the queue is full are extra threads added, up to 17 in all, and those end after 1 second
	 * idle. A task arriving while 17 are running and 128 are queued is rejected by the default
	 * policy with RejectedExecutionException.
	 */
	private static final Executor executor = new ThreadPoolExecutor(9, 17, 1, TimeUnit.SECONDS, workQueue, threadFactory);

	public static interface Callbacks {
		Result executeTask(String taskKey, Bundle args);
		void onTaskFinished(String taskKey, Result result);
	}

	public static class HeadlessFragment extends Fragment {

		private Map<String, Object> values = new HashMap<String, Object>();
		private Map<String, BackgroundTask> tasks = new HashMap<String, BackgroundTask>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps both maps and the running tasks across activity
			// recreation.
			setRetainInstance(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// cancel only flags the task. Its onCancelled runs later on the main thread, so the
			// release it triggers does not modify the map during this loop.
			for (Map.Entry<String, BackgroundTask> entry : tasks.entrySet()) {
				entry.getValue().cancel(true);
			}
			tasks.clear();
			values.clear();
		}

		public void putValue(String key, Object data) {
			values.put(key, data);
		}

		public void removeValue(String key) {
			values.remove(key);
		}

		public Object getValue(String key) {
			return values.get(key);
		}

		/**
		 * If the key already has a task, that task is not started again; only its args and
		 * callbacks are replaced, so the result goes to the latest callbacks. Otherwise a new task
		 * is registered and run. Above API 10 it runs on the shared pool; otherwise it falls back
		 * to AsyncTask.execute.
		 */
		public void startTask(String taskKey, Bundle args, Callbacks callbacks) {
			BackgroundTask task = tasks.get(taskKey);
			if (task != null) {
				task.update(args, callbacks);
			} else {
				task = new BackgroundTask(this, taskKey, args, callbacks);
				tasks.put(taskKey, task);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					task.executeOnExecutor(executor, new Void[0]);
				} else {
					task.execute(new Void[0]);
				}
			}
		}

		public void restartTask(String taskKey, Bundle args, Callbacks callbacks) {
			// The old task is removed before it is cancelled, so its release finds no task or a
			// different one under the key and leaves it alone. startTask then always creates a
			// fresh task.
			BackgroundTask task = tasks.remove(taskKey);
			if (task != null) {
				task.cancel(true);
			}
			startTask(taskKey, args, callbacks);
		}

		public void removeTask(String taskKey) {
			tasks.remove(taskKey);
		}
	}

	public static class BackgroundTask extends AsyncTask<Void, Void, Result> {

		private HeadlessFragment owner;
		private String taskKey;
		private Bundle args;
		private Callbacks callbacks;

		public BackgroundTask(HeadlessFragment owner, String taskKey, Bundle args, Callbacks callbacks) {
			this.owner = owner;
			this.taskKey = taskKey;
			this.args = args;
			this.callbacks = callbacks;
		}

		@Override
		protected Result doInBackground(Void... params) {
			return runTask(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			// AsyncTask calls this on the main thread, and only when the task was not cancelled.
			deliverResult(result);
		}

		protected Result runTask(Void... params) {
			return callbacks.executeTask(taskKey, args);
		}

		protected void deliverResult(Result result) {
			if (callbacks != null) {
				callbacks.onTaskFinished(taskKey, result);
			}
			release();
		}

		@Override
		protected void onCancelled() {
			release();
		}

		/**
		 * New args matter only if the background step has not read them yet; callbacks are read at
		 * delivery, so a later swap still receives the result.
		 */
		public void update(Bundle args, Callbacks callbacks) {
			this.args = args;
			this.callbacks = callbacks;
		}

		/**
		 * Unlinks the task from the fragment so the key can start a new task, unless a restart has
		 * already put a newer task under the key. It also drops the owner and callbacks references
		 * so the finished task no longer holds them.
		 */
		private void release() {
			if (owner.tasks.get(taskKey) == this)
				owner.removeTask(taskKey);
			owner = null;
			callbacks = null;
		}

	}

	private HeadlessFragment fragment;

	/**
	 * One fragment exists per activity class name. None is added while the activity is finishing,
	 * and then every method of this worker does nothing and getValue returns null. If commit
	 * throws IllegalStateException, the exception is ignored and the new fragment is still kept.
	 */
	public BackgroundWorker(FragmentActivity appFragmentActivity) {
		String tag = appFragmentActivity.getClass().getName();
		FragmentManager fm = appFragmentActivity.getSupportFragmentManager();
		HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
		if (fragment == null && !appFragmentActivity.isFinishing()) {
			fragment = new HeadlessFragment();
			try {
                fm.beginTransaction().add(fragment, tag).commit();
			} catch (IllegalStateException e) {
			}
		}
		this.fragment = fragment;
	}

	public void execute(String taskKey, Bundle args, Callbacks callbacks) {
		if (fragment != null) {
			fragment.startTask(taskKey, args, callbacks);
		}
	}
	
	public void restart(String taskKey, Bundle args, Callbacks callbacks) {
		if (fragment != null) {
			fragment.restartTask(taskKey, args, callbacks);
		}
	}

	public void putValue(String taskKey, Object data) {
        if (fragment != null) {
            fragment.putValue(taskKey, data);
        }
    }
	
	public void removeValue(String taskKey) {
        if (fragment != null) {
            fragment.removeValue(taskKey);
        }
    }
	
	public Object getValue(String taskKey) {
        if (fragment != null) {
			return fragment.getValue(taskKey);
		}
        return null;

	}
}
