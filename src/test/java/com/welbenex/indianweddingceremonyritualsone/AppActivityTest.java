/*
 * Robolectric tests that run AppActivity against a local AdServiceStandIn and check the promo
 * flow: the timed web service call, the promo and close views it adds, their clicks, reloading and
 * failures, plus sharing, store links and the exit dialog. AppActivity keeps URL, mHttpPost,
 * image1 and image2 in static fields, so setUp points URL at a fresh server and clears the rest
 * before each test. start and await drive the main looper by hand, because delayed work runs only
 * when the test idles it and the service reply arrives some time later.
 */
package com.welbenex.indianweddingceremonyritualsone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adservice.AdServiceStandIn;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	static final String APP = "com.welbenex.indianweddingceremonyritualsone";
	static final String STORE = "https://play.google.com/store/apps/details?id=";
	AdServiceStandIn service;

	@Before
	public void setUp() throws Exception {
		service = new AdServiceStandIn(APP, APP.replace("one", "two"), APP.replace("one", "three"));
		AppActivity.URL = service.url();
		// Static fields outlive each activity, so a previous test's promo would otherwise satisfy
		// the waits below at once.
		AppActivity.mHttpPost = null;
		AppActivity.image1 = AppActivity.image2 = null;
	}

	@After
	public void tearDown() {
		service.stop();
	}

	// Sets AppActivity up, lets its 4 s delay pass and waits for the web service call to finish.
	static AppActivity start(boolean online) {
		ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
		// Network state is shadowed before setup runs the activity's lifecycle, so the activity
		// sees no active network from the start.
		if (!online) {
			shadowOf(controller.get().getSystemService(ConnectivityManager.class))
					.setActiveNetworkInfo(null);
		}
		AppActivity app = controller.setup().get();
		// 3.9 s then 0.1 s: mHttpPost must still be null just short of 4 s, which shows the call
		// waits for the full delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
		assertNull(AppActivity.mHttpPost);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		if (online) {
			await(() -> AppActivity.mHttpPost != null);
		}
		return app;
	}

	/**
	 * Polls up to 1000 times, sleeping 10 ms and idling the main looper each round, so it gives up
	 * after roughly 10 s and then fails on the final check.
	 */
	static void await(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static AppActivity showPromo() {
		AppActivity app = start(true);
		await(() -> AppActivity.image2 != null);
		return app;
	}

	@Test
	public void startCallsTheWebServiceAfterFourSeconds() {
		showPromo();
		System.out.println("request sent: " + AppActivity.request);
		assertTrue(AppActivity.request.contains("<package>" + APP + "</package>"));
		assertTrue(AppActivity.request.contains("<page_no>1</page_no>"));
		assertTrue(AppActivity.request.contains("<parid>0</parid>"));
	}

	@Test
	public void promoShowsOverTheGameWithItsCloseIcon() {
		AppActivity app = showPromo();
		HTTPOST promo = AppActivity.mHttpPost;
		System.out.println("promo shown: " + promo.value2 + " opens " + promo.attr1);
		assertTrue(promo.value2.startsWith(service.base()));
		assertTrue(promo.attr1.startsWith(STORE) && !promo.attr1.endsWith(APP));
		assertNotNull(AppActivity.image1.getParent());
		assertNotNull(AppActivity.image2.getParent());
		assertEquals(120, ((BitmapDrawable) AppActivity.image1.getDrawable()).getBitmap().getWidth());
		// The promo view is as wide as the screen less 150, for example 930 on a 1080-pixel-wide
		// device.
		assertEquals(app.deviceDimensions().width - 150, AppActivity.image1.getLayoutParams().width);
	}

	@Test
	public void closeHidesAndDisablesBoth() {
		showPromo();
		AppActivity.image2.performClick();
		for (View image : new View[] {AppActivity.image1, AppActivity.image2}) {
			assertEquals(View.INVISIBLE, image.getVisibility());
			assertFalse(image.isEnabled());
		}
	}

	@Test
	public void tapOpensThePromoPageAndHidesBoth() {
		AppActivity app = showPromo();
		AppActivity.image1.performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse(AppActivity.mHttpPost.attr1), opened.getData());
		assertEquals(View.INVISIBLE, AppActivity.image1.getVisibility());
		assertEquals(View.INVISIBLE, AppActivity.image2.getVisibility());
	}

	@Test
	public void showWebServiceImageShowsAPromoAgain() {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		// When called before any fetch has finished, it shows nothing at once: image1 stays null
		// until the 4 s pass and the reply arrives.
		AppActivity.showWebServiceImage();
		assertNull(AppActivity.image1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		await(() -> AppActivity.image2 != null);
		View shown = AppActivity.image1, close = AppActivity.image2;
		// A second call must swap in new views, detaching the previous promo and close icon from
		// their parent.
		AppActivity.showWebServiceImage();
		await(() -> AppActivity.image2 != close);
		assertNull(shown.getParent());
		assertNull(close.getParent());
		assertNotNull(AppActivity.image1.getParent());
		assertNotNull(AppActivity.image2.getParent());

		// With the image host gone the next promo never loads, so its close icon is never attached.
		service.stop();
		// Both ImageLoader caches are cleared so the promo image cannot come from a cached copy
		// now that the server is down.
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		AppActivity.showWebServiceImage();
		AppActivity.showWebServiceImage();
		assertSame(app.findViewById(android.R.id.content), AppActivity.image1.getParent());
	}

	@Test
	public void noNetworkUnreachableServiceOrNoJsonShowNoPromo() {
		for (String url : new String[] {"http://127.0.0.1:1/service.asmx", service.base() + "/promo.png"}) {
			AppActivity.URL = url;
			AppActivity.mHttpPost = null;
			start(true);
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(AppActivity.mHttpPost.jsonobject);
			assertNull(AppActivity.image1);
		}

		AppActivity.mHttpPost = null;
		start(false);
		// Offline, start does not wait for mHttpPost, and even a further 5 s leaves it null, so no
		// web call is made.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(AppActivity.mHttpPost);
	}

	@Test
	public void callShareCopiesThePictureAndOffersIt() throws Exception {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		Files.copy(Paths.get("stubs/promo.png"), new File(app.getFilesDir(), "shot.png").toPath());
		AppActivity.callShare("/shot.png");
		// The file named by callShare is read from the app's files folder and copied to a folder
		// on external storage. The share intent's stream must point at that copy.
		File copy = new File(Environment.getExternalStorageDirectory(), "ChristmasSalonMakeoverDressup/shot.png");
		assertTrue(copy.length() > 0);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE + APP));
	}

	@Test
	public void storePagesOpen() {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		Runnable[] calls = {AppActivity::OpenUrl, AppActivity::DownloadPart2, AppActivity::DownloadPart3};
		// Each call is paired by index with the page it must open: the developer page, then the
		// two sibling apps.
		String[] pages = {"https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en",
				STORE + APP.replace("one", "two"), STORE + APP.replace("one", "three")};
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(pages[i], opened.getDataString());
		}
	}

	@Test
	public void exitDialogNoGoesOnYesFinishes() {
		AppActivity app = Robolectric.setupActivity(AppActivity.class);
		AppActivity.showAlertDialog();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure do you want to Exit?", shadowOf(dialog).getMessage().toString());
		// The dialog is not cancelable, so only its buttons close it. No dismisses it and leaves
		// the activity running.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(app.isFinishing());

		AppActivity.showAlertDialog();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}
}
