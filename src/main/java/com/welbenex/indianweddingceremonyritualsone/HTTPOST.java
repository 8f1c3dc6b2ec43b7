/*
 * Posts an XML request to a web service and saves the raw reply to a temp file named after the
 * URL. getResponseByFile later reads that file and takes the JSON text of the first element whose
 * name ends in Result. randomApiData then copies value2 and attr1 from a random entry of that
 * JSON's data array.
 */
package com.welbenex.indianweddingceremonyritualsone;

import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class HTTPOST {
	public JSONObject jsonobject;
	public String strJSONValue;
	public String value2, attr1;

	// The last reply for url, kept in the cache folder.
	private static File replyFile(String url) {
		return new File(System.getProperty("java.io.tmpdir"),
				url.replaceAll("\\W", "_") + ".xml");
	}

	public void getResponseByXML(String url, String request) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// setDoOutput makes HttpURLConnection send a POST. Any failure is only printed, and an
			// earlier reply file for this URL stays in place for getResponseByFile to read.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"text/xml; charset=utf-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes("UTF-8"));
			}
			String reply = AppActivity.convertStreamToString(connection
					.getInputStream());
			try (FileWriter writer = new FileWriter(replyFile(url))) {
				writer.write(reply);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getResponseByFile(String url) {
		try (FileInputStream in = new FileInputStream(replyFile(url))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG
						&& parser.getName().endsWith("Result")) {
					strJSONValue = parser.nextText();
					jsonobject = new JSONObject(strJSONValue);
					randomApiData();
					return;
				}
			}
		} catch (Exception e) {
			// Also reached when randomApiData throws on a missing or empty data array, so a
			// jsonobject that was already assigned is cleared again.
			jsonobject = null;
			e.printStackTrace();
		}
	}

	public void randomApiData() {
		JSONArray data = jsonobject.optJSONArray("data");
		JSONObject promo = data.optJSONObject(new Random().nextInt(data
				.length()));
		value2 = promo.optString("value2");
		attr1 = promo.optString("attr1");
	}
}
