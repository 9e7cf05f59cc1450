/*
 * Runs AlarmReceiver.onReceive under Robolectric and checks both what the local BackEnd receives
 * and what stays in the events table. Each test gets a fresh server, sets appid and ANDROID_ID,
 * and creates the table through DBAdapter, then writes and reads rows through its own handle on
 * the same database file.
 */
package com.galvovex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private BackEnd backEnd;
	private SQLiteDatabase db;

	@Before
	public void setUp() throws IOException {
		// Port 0 lets the system pick a free port, and url() reads back the one that was bound.
		backEnd = new BackEnd(0);
		UrlContents.batchcommit = backEnd.url();
		DataAnalySdkInit.appid = "app1";
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
		// Opening and closing a DBAdapter once runs onCreate, so the table exists before store
		// inserts into it directly.
		new DBAdapter(context).open().close();
		db = context.openOrCreateDatabase(DBAdapter.DATABASE_NAME, 0, null);
	}

	@After
	public void tearDown() {
		db.close();
		backEnd.stop();
	}

	/**
	 * bid is expected back as the record's eid, and the text "3" in row is expected back as a JSON
	 * integer.
	 */
	private void store(String urlsign, String cname, String attrs) {
		ContentValues values = new ContentValues();
		values.put("urlsign", urlsign);
		values.put("uid", "u1");
		values.put("cname", cname);
		values.put("bid", "e-" + urlsign);
		values.put("row", "3");
		values.put("etime", "1700000000000");
		values.put("attrs", attrs);
		db.insert(DBAdapter.DATABASE_TABLE, null, values);
	}

	@Test
	public void sendsStoredEventsGroupedByTypeAndDeletesThem() {
		// Of six rows, four are expected to be sent: pageview is not an AppEvents name and the
		// last nofavarticle holds incomplete JSON, so those two should stay.
		store("articleclick", "news", "a|b");
		store("pageview", "news", "");
		store("appinit", "news", "");
		store("nofavarticle", "news", "{\"tag\":\"sport\"}");
		store("nofavarticle", "news", "{\"tag\":");
		store("articleclick", "", "");

		AlarmReceiver.onReceive(context);

		assertEquals(1, backEnd.batches.size());
		JSONObject batch = backEnd.batches.get(0);
		assertEquals("app1", batch.getString("appid"));
		assertEquals("dev1", batch.getString("dev"));
		assertEquals("4", batch.getString("count"));
		JSONObject data = batch.getJSONObject("data");
		// Group keys are in camel case, for example articleClick, while the stored urlsign is all
		// lower case.
		assertEquals(new HashSet<String>(Arrays.asList("articleClick", "appInit", "nofavArticle")), data.keySet());
		JSONArray clicks = data.getJSONArray("articleClick");
		assertEquals(2, clicks.size());
		JSONObject click = clicks.getJSONObject(0);
		assertEquals("u1", click.getString("uid"));
		assertEquals("news", click.getString("cname"));
		assertEquals(3, click.get("row"));
		assertEquals("a|b", click.getString("attrs"));
		assertEquals("1700000000000", click.getString("etime"));
		assertEquals("e-articleclick", click.getString("eid"));
		// The second click stored an empty cname, which is expected to be left out rather than
		// sent empty.
		assertFalse(clicks.getJSONObject(1).containsKey("cname"));
		assertEquals("e-appinit", data.getJSONArray("appInit").getJSONObject(0).getString("eid"));
		JSONObject nofav = data.getJSONArray("nofavArticle").getJSONObject(0);
		// The valid attrs JSON of a nofavarticle row is expected as a keywords object that
		// replaces attrs.
		assertEquals("sport", nofav.getJSONObject("keywords").getString("tag"));
		assertFalse(nofav.containsKey("attrs"));

		Cursor left = db.query(DBAdapter.DATABASE_TABLE, new String[]{"urlsign", "attrs"}, null, null, null, null, null);
		assertEquals(2, left.getCount());
		// This relies on the query returning rows in insertion order.
		assertTrue(left.moveToFirst());
		assertEquals("pageview", left.getString(0));
		assertTrue(left.moveToNext());
		assertEquals("{\"tag\":", left.getString(1));
		left.close();
	}

	@Test
	public void postsNothingWhenNoEventIsStored() {
		AlarmReceiver.onReceive(context);

		assertTrue(backEnd.batches.isEmpty());
	}

	@Test
	public void keepsTheEventsWhenTheBackEndIsNotReachable() {
		// With the server stopped the POST cannot connect, and the row must survive.
		backEnd.stop();
		store("appinit", "news", "");

		AlarmReceiver.onReceive(context);

		Cursor left = db.query(DBAdapter.DATABASE_TABLE, null, null, null, null, null, null);
		assertEquals(1, left.getCount());
		left.close();
	}
}
