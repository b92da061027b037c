/*
 * Static helpers the app calls from many screens: they format counts, ages, dates and numbers for
 * display, pick random indices, round-trip lists and maps through Java serialization and convert
 * them to org.json trees, and drive the soft keyboard, app launching and location checks. The
 * methods share no state, and none needs to be called before another. Every keyboard helper and
 * most of the parsing helpers catch their own exceptions and fall back to an empty string, null or
 * false instead of throwing. The date helpers format in the default locale and time zone, so
 * results follow the device settings.
 */
package com.galmelin.instamessage.free.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.galmelin.instamessage.free.account.FlurryReporter;
import com.galmelin.instamessage.free.data.sync.model.UserProfile;
import com.galmelin.instamessage.free.activity.IMApplication;
import com.eltevia.events.MainApplication;
import com.tormerio.util.Logger;
import com.tormerio.util.MarketUtils;
import com.tormerio.util.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

	/**
	 * Truncates, never rounds: 999 gives "999", 1999 gives "1K", 2500000 gives "2M". Zero and
	 * negative counts give an empty string, so callers can hide the badge.
	 */
	public static String formatCount(int count) {
		if (count <= 0) {
			return "";
		} else if (count < 1000) {
			return String.valueOf(count);
		} else if (count < 1000000) {
			return String.valueOf(count / 1000) + "K";
		} else if (count < 1000000000) {
			return String.valueOf(count / 1000000) + "M";
		} else {
			return String.valueOf(count / 1000000000) + "B";
		}
	}

	/**
	 * Gives the age in whole years as a string by comparing the year, then the month, then the day
	 * fields of both timestamps. For example, with a year difference of 24, the same month, birth
	 * day 15 and current day 14, the result is "23". If the current year is before the birth year,
	 * the result stays "0".
	 */
	public static String yearsBetween(long birthday, long dateNow) {
		SimpleDateFormat myfmt1 = new SimpleDateFormat("yyyy");
		Date date1 = new Date(birthday);
		String birthYear = myfmt1.format(date1);
		Date date2 = new Date(dateNow);
		String currentYear = myfmt1.format(date2);
		String date = String.valueOf(0);
		if (Long.valueOf(currentYear) >= Long.valueOf(birthYear)) {
			long age = Long.valueOf(currentYear) - Long.valueOf(birthYear);
			// From here on, birthYear and currentYear hold the two month fields, not years.
			myfmt1 = new SimpleDateFormat("MM");
			birthYear = myfmt1.format(date1);
			currentYear = myfmt1.format(date2);
			myfmt1 = new SimpleDateFormat("dd");
			String birthday1 = myfmt1.format(date1);
			String dateNow1 = myfmt1.format(date2);
			if (Long.valueOf(currentYear) > Long.valueOf(birthYear)) {
				date = String.valueOf(age);
			} else {
				if (Long.valueOf(currentYear) == Long.valueOf(birthYear)) {
					if (Long.valueOf(dateNow1) >= Long.valueOf(birthday1)) {
						date = String.valueOf(age);
					} else {
						date = String.valueOf(age - 1);
					}
				} else {
					date = String.valueOf(age - 1);
				}
			}
		}
		return date;
	}

	/**
	 * Reads dob as Unix seconds, not milliseconds. An empty or unparsable dob gives an empty
	 * string. Otherwise the date is formatted as MM-dd-yyyy.
	 */
	public static String formatTimestampDate(UserProfile userProfile) {
		String date = "";

		long lBirtday;
		if (TextUtils.isEmpty(userProfile.dob))
			return "";
		try {
			if (userProfile.dob.contains(".")) {
				Double dBirtday = Double.parseDouble(userProfile.dob);
				// Writes the truncated whole-number form back into the profile, so a value such as
				// "1.5E8" is stored as plain digits after the first call.
				userProfile.dob = String.valueOf(dBirtday.intValue());
				lBirtday = Long.parseLong(userProfile.dob);
			} else {
				lBirtday = Long.parseLong(userProfile.dob);
			}
		} catch (NumberFormatException e) {
			return date;
		}
		// Converts seconds to the milliseconds that Date expects.
		Date d = new Date(lBirtday * 1000);
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
		date = sdf.format(d);
		return date;
	}

	public static String formatNumber(Number num) {
		return num == null ? null : NumberFormat.getNumberInstance(Locale.getDefault()).format(num);
	}

	/**
	 * Always pads or rounds to exactly decPlace digits in the default locale. For example, 2 with
	 * decPlace 2 gives "2.00", and 3.14159 gives "3.14".
	 */
	public static String formatDecimal(Number num, int decPlace) {
		if (num == null) {
			return null;
		}
		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
		numberFormat.setMaximumFractionDigits(decPlace);
		numberFormat.setMinimumFractionDigits(decPlace);
		String result = numberFormat.format(num);
		return result;
	}

	/**
	 * A null or empty str1 falls through to str2, even when str2 is itself null or empty.
	 */
	public static String firstNonEmpty(String str1, String str2) {
		if (!TextUtils.isEmpty(str1)) {
			return str1;
		} else {
			return str2;
		}
	}

	/**
	 * Returns min(indicesNum, maxNum) distinct indices in [0, maxNum) in random order. A zero or
	 * negative indicesNum gives an empty list.
	 */
	public static ArrayList pickRandomIndices(int indicesNum, int maxNum) {
		ArrayList randIndices = new ArrayList();
		Random rand = new Random();
		int[] buf = new int[maxNum];
		for (int i = 0; i < maxNum; i++) {
			buf[i] = i;
		}
		int num;
		if (indicesNum >= maxNum)
			num = maxNum;
		else
			num = indicesNum;
		// Draws until enough unused slots are hit. buf marks taken indices with -1, which keeps
		// the values distinct.
		while (randIndices.size() < num) {
			int rIndex = rand.nextInt(maxNum);
			if (buf[rIndex] != -1) {
				randIndices.add(rIndex);
				buf[rIndex] = -1;
			}
		}

		return randIndices;
	}

	/**
	 * Returns null for null input, and also when writing fails, for example when an object in the
	 * graph is not Serializable.
	 */
	public static byte[] serialize(Object obj) {
		if (obj == null)
			return null;
		ByteArrayOutputStream out = null;
		ObjectOutputStream os = null;
		byte[] result = null;
		try {
			out = new ByteArrayOutputStream();
			os = new ObjectOutputStream(out);
			os.writeObject(obj);
			result = out.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns null when the bytes cannot be read or do not hold an ArrayList, because the cast
	 * failure is caught with the rest.
	 */
	public static ArrayList deserializeList(byte[] sObj) {
		if (sObj == null)
			return null;
		ByteArrayInputStream in = new ByteArrayInputStream(sObj);
		ObjectInputStream os = null;
		ArrayList result = null;
		try {
			os = new ObjectInputStream(in);
			result = (ArrayList) os.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Map deserializeMap(byte[] sObj) {
		if (sObj == null)
			return null;
		ByteArrayInputStream in = new ByteArrayInputStream(sObj);
		ObjectInputStream os = null;
		Map result = null;
		try {
			os = new ObjectInputStream(in);
			result = (Map) os.readObject();
			// Logs the whole decoded map under the tag "ihsmap".
			Logger.log("ihsmap", "map=" + result.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each element must be a Map. Any other element throws ClassCastException, which is not caught
	 * here.
	 */
	public static JSONArray toJsonArray(ArrayList fbres) {
		JSONArray result = new JSONArray();
		for (Iterator iterator = fbres.iterator(); iterator.hasNext(); ) {
			Map map = (Map) iterator.next();
			result.put(toJsonObject(map));
		}
		return result;
	}

	/**
	 * Converts nested Maps and ArrayLists recursively, through toJsonArray, into JSONObject and
	 * JSONArray. Other values go in unchanged. Keys must be Strings. An entry that put rejects
	 * with a JSONException is skipped, and the rest are still added.
	 */
	public static JSONObject toJsonObject(Map origval) {
		JSONObject result = new JSONObject();
		for (Iterator iterator = origval.entrySet().iterator(); iterator
				.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iterator.next();
			try {
				Object value = entry.getValue();
				if (value instanceof Map) {
					value = toJsonObject((Map) value);
				} else if (value instanceof ArrayList) {
					value = toJsonArray((ArrayList) value);
				}
				result.put((String) entry.getKey(), value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * An installed app with no launch intent does nothing. An app that is not installed opens its
	 * store page instead.
	 */
	public static void openApp(Activity activity, String packagename) {
		if (isPackageInstalled(packagename)) {
			Intent intent = activity.getPackageManager()
					.getLaunchIntentForPackage(packagename);
			if (intent != null) {
				activity.startActivity(intent);
			}
		} else {
			MarketUtils.getInstance().openMarket(activity, packagename);// 打开app商店
		}
	}

	public static void showKeyboard(Context context, View view) {
		try {
			// The view needs focus before the input method will attach to it.
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Uses SHOW_IMPLICIT from API 11 up, and SHOW_FORCED below that.
			if (Build.VERSION.SDK_INT >= 11) {
				imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
			} else {
				imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		} catch (Exception e) {
			Logger.log("err:" + e.getMessage());
		}
	}

	/**
	 * 查看当前Facebook是否被封。
	 */
	public static boolean logFacebookBlockState() {
		// 查看当前Facebook是否被封。
		boolean blocked = NetworkUtils.isFacebookBlocked();
		Map<String, String> params = new HashMap<String, String>();
		params.put("IsBlocked", String.valueOf(blocked));
		FlurryReporter.logEvent("FacebookService_Blocked", params);

		return blocked;
	}

	public static boolean isPackageInstalled(String packageName) {
		PackageInfo packageInfo = null;
		try {
			packageInfo = IMApplication.getInstance().getPackageManager()
					.getPackageInfo(packageName, 0);
		} catch (Exception e) {

		}
		if (packageInfo == null) {
			return false;
		} else {
			return true;
		}
	}

	public static void hideKeyboard(Context context, View currFocus) {
		try {
			// When no view is given, context must be an Activity so that its decor view's window
			// token can be used. Otherwise the cast fails and is only logged.
			if (null == currFocus) {
				currFocus = ((Activity) context).getWindow().getDecorView();
			}
			currFocus.clearFocus();

			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (Build.VERSION.SDK_INT >= 11) {
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} else {
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
			}
			imm.hideStatusIcon(currFocus.getWindowToken());
		} catch (Exception e) {
			Logger.log("err:" + e.getMessage());
		}
	}

	/**
	 * Returns true if either the network or the GPS provider is on.
	 */
	public static boolean isLocationEnabled() {
		LocationManager locationManager = (LocationManager) MainApplication
				.getInstance().getSystemService(Context.LOCATION_SERVICE);
		boolean networkProvider = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gpsProvider = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		return networkProvider || gpsProvider;
	}

	/**
	 * Compares the calendar dates of two millisecond timestamps in the default time zone, ignoring
	 * the time of day.
	 */
	public static boolean isSameDay(long t1, long t2) {
		SimpleDateFormat myfmt = new SimpleDateFormat("yyyy-MM-dd");
		String time1 = myfmt.format(t1);
		String time2 = myfmt.format(t2);

		return time1.equalsIgnoreCase(time2);
	}

	/**
	 * Strips trailing spaces and control characters, anything at or below ' '. An all-whitespace
	 * or empty string gives "".
	 */
	public static String trimTrailing(String str) {
		int i = str.length() - 1;

		while (i >= 0 && str.charAt(i) <= ' ') {
			i--;
		}

		return str.substring(0, i + 1);
	}
}
