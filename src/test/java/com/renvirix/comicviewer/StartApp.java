/*
 * Runs the app once the way a user would, for a manual look, driven by system properties. It fills
 * the book folder, restarts the app and launches whatever activity the manifest names for the
 * launcher. It can then hand that same activity a VIEW intent for one book, print its bottom bar
 * and latest toast, and draw its window to a PNG. After launching and again after opening a book,
 * settle waits for the splash and loading views to hide and for background work to land.
 */
package com.renvirix.comicviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Starts the app as the launcher does (README): -Dcomics=DIR is copied into the phone's Comicbook
 * folder, -Dopen=NAME then opens that book through a VIEW intent, -Dpng=FILE gets the window.
 * Not part of the test run.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		// Without -Dcomics the current directory is used. Only plain files directly inside it are
		// copied, and files already present are overwritten.
		File source = new File(System.getProperty("comics", "."));
		File[] files = source.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					Files.copy(file.toPath(), new File(mComics, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The app restarts after copying, and the splash flag is cleared so this launch goes
		// through the splash again.
		restartApp();
		ComicViewerApplication.setLoadedSplash(false);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolving the launcher intent finds the entry activity from the manifest rather than
		// naming it in code.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		ActivityController<? extends Activity> controller = Robolectric
				.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();
		Activity activity = controller.get();
		settle(activity);
		String open = System.getProperty("open");
		if (open != null) {
			// The book arrives through onNewIntent of the running activity, not through a new
			// activity.
			controller.newIntent(viewIntent(new File(mComics, open)));
			settle(activity);
		}

		// These lookups assume the launcher activity holds the viewer's bottom bar.
		System.out.println("title: " + ((TextView) activity.findViewById(R.id.view_bottom_title)).getText());
		System.out.println("page: " + ((TextView) activity.findViewById(R.id.view_bottom_page)).getText());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		String png = System.getProperty("png");
		if (png != null) {
			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and PNG compression ignores the
			// quality value.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png);
		}
	}

	/** Lets the splash, the book's opening and its page loads run to their end. */
	private static void settle(Activity activity) throws InterruptedException {
		View splash = activity.findViewById(R.id.splashContainer);
		View loading = activity.findViewById(R.id.loading_progress);
		idleUntil(() -> splash.getVisibility() != View.VISIBLE && loading.getVisibility() != View.VISIBLE);
		// The visibility checks see only the main thread's state. The real sleep lets background
		// work finish, and idleFor then runs whatever it posted, including tasks delayed up to
		// half a second.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
