package ch.sbb.prail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: the start command): opens the app from its launcher,
 * lets each screen run as a user waiting would, prints each screen reached and saves a picture of
 * the last one to target/last-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws IOException {
		Activity screen = Driver.launch();
		Activity last = screen;
		while (screen != null) {
			System.out.println("Screen reached: " + screen.getClass().getName());
			last = screen;
			Driver.pass(5000);
			screen = Driver.next(screen);
		}
		View view = last.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/last-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the last screen: " + file.getAbsolutePath());
	}
}
