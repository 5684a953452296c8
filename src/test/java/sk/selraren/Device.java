package sk.selraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sk.selraren.app.GCMManager;
import sk.selraren.ui.ChatActivity;
import sk.selraren.utils.Storage;

/**
 * Drives the app as Android and the push service do on a device: opens screens from their intents
 * through the manifest, and runs the app's background work, broadcasts and started services until
 * all is idle. The stand-in backend must be up (bash stubs/serve.sh ...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {

	protected Application app;
	private final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void newProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// the sandbox keeps the app's statics from test to test; a new process starts without them
		Field storage = Storage.class.getDeclaredField("instance");
		storage.setAccessible(true);
		storage.set(null, null);
		GCMManager.regId = null;
		ChatActivity.IS_ON_TOP = false;
	}

	/** Runs the main looper, the services' loopers, the app's AsyncTasks and started services until idle. */
	protected void settle() throws Exception {
		int done;
		do {
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			done = background.runAll();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; done++) {
				String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
				Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent)
						.create().startCommand(0, done);
			}
		} while (done > 0);
	}

	protected <T extends Activity> T open(Intent intent) throws Exception {
		String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		@SuppressWarnings("unchecked")
		T activity = (T) Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
		settle();
		return activity;
	}

	/** Opens the screen that the app asked for last. */
	protected <T extends Activity> T next() throws Exception {
		return open(shadowOf(app).getNextStartedActivity());
	}

	/** Starts the app from the launcher. */
	protected <T extends Activity> T launch() throws Exception {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}
}
