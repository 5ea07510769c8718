/*
 * Runs as a Robolectric test. It sets the weather query address from YqlServer.start, copies the
 * kept files into the app's files directory, launches MainActivity, prints each visible text,
 * draws the window into a PNG, and then copies the app's files back. Copying in before the launch
 * and out at the end is what lets one start see what the previous one saved.
 */
package com.ixrero;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ixrero.voicealarm.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import yql.YqlServer;

/**
 * The start command (README), not a test: launches the app as the launcher does, with the weather
 * stand-in, prints the texts of the first screen and writes its picture to target/start.png. The
 * app's files are kept in target/app-files between starts, so a fresh checkout is a first run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		System.setProperty("yql.address", YqlServer.start());
		File kept = new File("target/app-files"), files = RuntimeEnvironment.getApplication().getFilesDir();
		copy(kept, files);
		MainActivity activity = AppTestSupport.launch();

		View screen = activity.getWindow().getDecorView();
		System.out.println("MainActivity shows page " + activity.mViewPager.getCurrentItem() + " of 4, tabs "
				+ (activity.mTabLayout.isShown() ? "shown" : "hidden") + "; on screen:");
		print(screen);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Moves state drawables to their final state, so the picture does not catch them
		// mid-animation.
		screen.jumpDrawablesToCurrentState();
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: target/start.png");
		copy(files, kept);
	}

	private static void print(View view) {
		// Skips views that are hidden or off screen, such as the pages the pager keeps beside the
		// current one, together with all their children.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field shows its hint in parentheses, so it can be told apart from typed
			// text.
			String shown = text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : text.getText().toString();
			boolean checked = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
			System.out.println("  " + view.getClass().getSimpleName() + ": " + shown + (checked ? " [checked]" : ""));
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		// Only entries directly inside from are copied, replacing same-named ones; a missing from
		// gives null here, so nothing is copied and the app starts as a first run.
		File[] list = from.listFiles();
		if (list != null)
			for (File f : list)
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
