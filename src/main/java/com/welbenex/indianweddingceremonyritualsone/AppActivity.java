/*
 * Shows a remote promotional image over the activity, and gives static helpers for sharing,
 * opening store pages and confirming exit. onCreate sets up the shared image loader. If a network
 * connection is up, it starts CallWebServiceTask after 4 seconds, which fills a request template
 * from assets and sends it through an HTTPOST kept in the static mHttpPost. When that object holds
 * a non-null jsonobject, showImage builds the overlay views on the UI thread. The static methods
 * reach the activity through app, so they need onCreate to have run first.
 */
package com.welbenex.indianweddingceremonyritualsone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import sonar.systems.framework.SonarFrameworkActivity;

public class AppActivity extends SonarFrameworkActivity {
	/**
	 * The overlay views are static so that showWebServiceImage can find and remove the ones from
	 * the previous call before building new ones.
	 */
	public static ImageView image1, image2;
	private static ImageLoader imgLoader;
	static AppActivity app = null;
	String strParsedValue = null;
	/**
	 * Endpoint that callwebservice sends both of its requests to.
	 */
	public static String URL = "http://api.vendor.example/service.asmx";
	static HTTPOST mHttpPost;
	/**
	 * Holds the last formatted request body, kept after callwebservice returns.
	 */
	public static String request;
	/**
	 * Shared by every showImage load: the loader drawable is shown while loading, and results are
	 * cached in memory and on disk.
	 */
	static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loader).cacheInMemory(true)
			.cacheOnDisk(true).bitmapConfig(Bitmap.Config.ARGB_8888).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static handle used by every static helper, and by showImage, to create views and start
		// activities.
		app = this;
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCacheExtraOptions(480, 800)
				.diskCacheExtraOptions(480, 800, null)
				.memoryCacheSize(2 * 1024 * 1024).memoryCacheSizePercentage(13)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs().build();

		// The singleton must be initialised before any load; imgLoader below is the same instance.
		ImageLoader.getInstance().init(config);

		imgLoader = ImageLoader.getInstance();

		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active or connected network, the web call is never scheduled, so mHttpPost stays
		// null.
		if (networkInfo != null && networkInfo.isConnected()) {
			// Do network operations
			Handler handler = new Handler();

			// The Handler is created on the main thread, so the Runnable runs there after 4000 ms,
			// and AsyncTask.execute is called from the UI thread as it requires.
			handler.postDelayed(new Runnable() {

				public void run() {
					new CallWebServiceTask().execute();
				}
			}, 4000);
		}		
	}

	/**
	 * Runs on the background thread of CallWebServiceTask, so blocking network calls are allowed
	 * here.
	 */
	public void callwebservice() {
		String strlocalpackage = "com.welbenex.indianweddingceremonyritualsone";
		String page_no = "1";
		String parid = "0";

		String xml = null;
		try {
			xml = convertStreamToString(getAssets().open( "request.xml"));
			Log.d("xml", xml);

		} catch (Exception e)

		{
			e.printStackTrace();
		}

		// The three values fill the template's format specifiers in order: package name, page
		// number "1", parent id "0".
		request = String.format(xml, strlocalpackage, page_no, parid);
		HTTPOST httpPost = new HTTPOST();
		httpPost.getResponseByXML(URL, request);
		httpPost.getResponseByFile(URL);
		// Assigned before the task's onPostExecute reads mHttpPost, so that check never sees a
		// stale object from before this call.
		mHttpPost = httpPost;

		if (httpPost.jsonobject != null) {
			Log.e("API response", httpPost.jsonobject.toString());
		}
	}

	/**
	 * Must run on the UI thread because it adds views to the activity, and it needs mHttpPost to
	 * be set.
	 */
	private static void showImage() {

		image1 = new ImageView(app);
		image1.setImageResource(R.drawable.loader);
		image1.setScaleType(ImageView.ScaleType.FIT_XY);

		LinearLayout.LayoutParams branchimg = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

		ScreenResolution screenres = app.deviceDimensions();

		image1.setLayoutParams(branchimg);
		// On a 1080x1920 screen: height = 1920 / 1.10 - 150 = 1595 (truncated), width = 1080 - 150
		// = 930.
		image1.getLayoutParams().height = (int) (screenres.height / 1.10 - 150);
		image1.getLayoutParams().width = screenres.width - 150;

		image1.setX(70);
		image1.setY(50);
		// The view is added with the LayoutParams object that was just resized, so the reduced
		// size takes effect.
		app.addContentView(image1, branchimg);

		// value2 is used as the image URI and attr1 as the click target, both from the last web
		// response.
		String image_url = mHttpPost.value2;

		imgLoader.loadImage(image_url, options, new ImageLoadingListener() {

			public void onLoadingStarted(String imageUri, View view) {

			}

			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {

			}

			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {

				image1.setImageBitmap(loadedImage);

				// image2 is created even when no close icon is added, so the click handlers below
				// can call it without a null check.
				image2 = new ImageView(app);

				if (mHttpPost.strJSONValue != null) {
					image2.setImageResource(R.drawable.close_icon);

					LinearLayout.LayoutParams closebtn = new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
							android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

					ScreenResolution screenres = app.deviceDimensions();
					image2.setLayoutParams(closebtn);
					image2.getLayoutParams().height = screenres.height / 16;
					image2.getLayoutParams().width = screenres.width / 16;
					// The close icon sits 20 px right of the image's width; with the 1080x1920
					// example, x = 930 + 20 = 950, and its size is 67x120.
					image2.setX(image1.getLayoutParams().width + 20);
					image2.setY(30);
					app.addContentView(image2, closebtn);

					// Closing only hides and disables both views, so showWebServiceImage later
					// removes them from their parents.
					image2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View v) {

							image1.setClickable(false);
							image2.setClickable(false);

							image1.setEnabled(false);
							image2.setEnabled(false);

							image1.setVisibility(View.INVISIBLE);
							image2.setVisibility(View.INVISIBLE);
						}

					});
				}

				final String openpage = mHttpPost.attr1;
				image1.setTag(openpage);
				image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent urlintent = new Intent(Intent.ACTION_VIEW);
						// The URL comes back out of the tag, which was set from attr1 just above.
						urlintent.setData(Uri.parse((String) image1.getTag()));
						app.startActivity(urlintent);

						image1.setClickable(false);
						image2.setClickable(false);

						image1.setEnabled(false);
						image2.setEnabled(false);

						image1.setVisibility(View.INVISIBLE);
						image2.setVisibility(View.INVISIBLE);

					}
				});

			}

			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

	}

	@SuppressLint("NewApi")
	ScreenResolution deviceDimensions() {

		ScreenResolution screenres = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenres = new ScreenResolution(size.x, size.y);
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			screenres = new ScreenResolution(display.getWidth(),
					display.getHeight());
		}
		return screenres;
	}

	class ScreenResolution {
		int width, height;

		public ScreenResolution(int x, int y) {
			this.width = x;
			this.height = y;
		}
	}

	/**
	 * Each line gets "\n" appended, so non-empty input always ends with a newline and an empty
	 * stream gives "". The stream is closed even if reading throws.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} finally {
			is.close();
		}
		return sb.toString();
	}

	public static void callShare(String imagename) {
		ContextWrapper cw = new ContextWrapper(app);
		// No separator is inserted, so imagename must start with "/" to name a file inside the
		// app's files directory.
		String filePath = cw.getFilesDir().getPath() + imagename;
		File imgFile = new File(filePath);
		Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		ArrayList<Uri> imageUris = new ArrayList<Uri>();

		imageUris.add(Uri.parse(filePath));
		File filepath = Environment.getExternalStorageDirectory();
		File dir = new File(filepath.getAbsolutePath()
				+ "/ChristmasSalonMakeoverDressup/");
		dir.mkdirs();
		File file = new File(dir, imagename);
		// The bitmap is written again as PNG at quality 100 into a shared folder on external
		// storage, so the chooser gets a file URI outside private storage. If the write fails, no
		// share happens.
		try (OutputStream fOut = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Uri uri = Uri.fromFile(file);

		shareIntent.setType("image/*");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Now download Christmas Salon Makeover and Dressup Girls Game a free app for beautiful girls. \n https://play.google.com/store/apps/details?id=com.welbenex.indianweddingceremonyritualsone");

		app.startActivity(Intent.createChooser(shareIntent, "Share Via"));
	}

	/**
	 * Does the network call off the UI thread, then builds the overlay from onPostExecute, which
	 * runs on the UI thread.
	 */
	class CallWebServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			callwebservice();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Shows the overlay only when the response gave a jsonobject.
			if (mHttpPost.jsonobject != null) {
				showImage();
			}
		}
	}

	/**
	 * These three helpers open fixed store pages through any app that handles ACTION_VIEW.
	 */
	public static void OpenUrl() {
		Intent urlintent = new Intent(Intent.ACTION_VIEW);
		urlintent
				.setData(Uri
						.parse("https://play.google.com/store/apps/developer?id=Sample+Studio&hl=en"));
		app.startActivity(urlintent);
	}

	public static void DownloadPart2() {
		Intent urlintent = new Intent(Intent.ACTION_VIEW);
		urlintent
				.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.welbenex.indianweddingceremonyritualstwo"));
		app.startActivity(urlintent);
	}

	public static void DownloadPart3() {
		Intent urlintent = new Intent(Intent.ACTION_VIEW);
		urlintent
				.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.welbenex.indianweddingceremonyritualsthree"));
		app.startActivity(urlintent);
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread. setCancelable(false) means only
	 * the two buttons close the dialog, and "Yes" finishes the activity.
	 */
	public static void showAlertDialog() {
		app.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				// Add the buttons
				builder.setCancelable(false);
				builder.setMessage("Are you sure do you want to Exit?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								app.finish();
							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Rebuilds the overlay from the stored response after calling randomApiData. It does nothing
	 * when the web call never ran or gave no jsonobject.
	 */
	public static void showWebServiceImage() {
		Log.e("AppActivity", "showWebServiceImage()");
		app.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mHttpPost != null && mHttpPost.jsonobject != null) {
					mHttpPost.randomApiData();
					Log.d("showWebServiceImage()",
							mHttpPost.jsonobject.toString());
					// Removes the old views first so repeated calls don't stack overlays; image2
					// is removed only if it was attached.
					if (image1 != null && image2 != null) {
						((ViewGroup) image1.getParent()).removeView(image1);
						if (image2.getParent() != null)
							((ViewGroup) image2.getParent())
									.removeView(image2);
					}
					if (mHttpPost.jsonobject != null) {
						showImage();
					}
				}
			}
		});
	}
}
