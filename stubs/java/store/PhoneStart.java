/*
 * Stand-in for the phone that runs the app: starts the store stand-in, launches RootActivity as
 * the launcher does, delivers the connectivity broadcast that a phone sends at registration, lets
 * the galleries load, prints what the home screen shows and saves a screenshot of it in
 * target/home.png. Run it with the README's start command.
 */
package store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Gallery;

import com.norvavel.ebook.uxbook.R;
import com.norvavel.ebook.uxbook.RootActivity;
import com.norvavel.ebook.uxbook.data.Book;
import com.norvavel.ebook.uxbook.xml.XmlParse;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Before the activity is built, the test points XmlParse.baseurl at a StoreServer created with the
 * app's own versionName and sets the IMEI. It then idles the main looper every 50 ms until all
 * three galleries have adapters, failing after 30 seconds. Each gallery item is named by clicking
 * it and reading the "book" extra of the activity that the click starts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class PhoneStart {

	/** The phone's IMEI, which the app sends to the store as its user. */
	public static final String IMEI = "860000000000001";

	@Test
	public void start() throws Exception {
		StoreServer store = new StoreServer(RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionName);
		XmlParse.baseurl = store.baseUrl();
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		RootActivity home = Robolectric.buildActivity(RootActivity.class, launcher).setup().get();
		home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		int[] galleries = { R.id.zuixinlist, R.id.zuirelist, R.id.mianfeilist };
		String[] names = { "最新上架", "最热图书", "免费专区" };
		long deadline = System.currentTimeMillis() + 30000;
		while (((Gallery) home.findViewById(galleries[2])).getAdapter() == null
				|| ((Gallery) home.findViewById(galleries[0])).getAdapter() == null
				|| ((Gallery) home.findViewById(galleries[1])).getAdapter() == null) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("the galleries did not load from " + store.baseUrl());
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (int g = 0; g < galleries.length; g++) {
			Gallery gallery = home.findViewById(galleries[g]);
			StringBuilder line = new StringBuilder(names[g] + ":");
			for (int i = 0; i < gallery.getAdapter().getCount(); i++) {
				gallery.performItemClick(null, i, i);
				Book book = (Book) shadowOf(home).getNextStartedActivity().getSerializableExtra("book");
				line.append(" ").append(book.name);
			}
			System.out.println(line);
		}
		View screen = home.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/home.png");
		store.stop();
	}
}
