package sk.selraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sk.selraren.app.GCMManager;
import sk.selraren.ui.ChatActivity;
import sk.selraren.utils.LmLruCache;
import sk.selraren.utils.Storage;

/**
 * Drives the app as Android and the push service do on a device: opens screens from their intents
 * through the manifest, and runs the app's background work, broadcasts and started services until
 * all is idle. The stand-in backend must be up (bash stubs/serve.sh ...).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Device {

	protected Application app;
	/** The controller of the screen opened last, for its lifecycle (pause, stop, rotation). */
	protected ActivityController<? extends Activity> last;
	private final PausedExecutorService background = new PausedExecutorService();
	private int served;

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
		LmLruCache.getInstance().evictAll();
		newRequests();
	}

	/** From here on, request() sees only what reaches the backend later. */
	protected void newRequests() throws Exception {
		served = served().size();
	}

	private static List<String> served() throws Exception {
		return Files.readAllLines(Paths.get(System.getenv("STUBS_RUN"), "server.log"));
	}

	/** The last request of this test that reached the stand-in backend and contains part, decoded. */
	protected String request(String part) throws Exception {
		String found = null;
		List<String> lines = served();
		for (String line : lines.subList(served, lines.size())) {
			line = URLDecoder.decode(line, "UTF-8");
			found = line.contains(part) ? line : found;
		}
		return found;
	}

	protected SharedPreferences userPrefs() {
		return app.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
	}

	/** Where SettingsActivity saves. */
	protected SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Asks the stand-in backend directly, as the app does. */
	protected static String ask(String query) throws Exception {
		try (Scanner in = new Scanner(new URL("http://tours.example/_app/do.php?" + query).openStream(), "UTF-8")) {
			return in.useDelimiter("\\A").hasNext() ? in.next() : "";
		}
	}

	/** Runs the main looper, the services' loopers, the app's AsyncTasks and started services until all are idle. */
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
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				done += shadowOf(looper).isIdle() ? 0 : 1; // e.g. a broadcast that a service's looper sent to the main one
			}
		} while (done > 0);
	}

	protected <T extends Activity> T open(Intent intent) throws Exception {
		String name = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		@SuppressWarnings("unchecked")
		T activity = (T) (last = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup()).get();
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
