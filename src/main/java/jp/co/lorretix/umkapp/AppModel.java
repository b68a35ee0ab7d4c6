/*
 * Keeps shared state for the app and a few static helpers. An instance holds the pref and city
 * lists, which are set and read as plain references, and an EnpDb handle that stays null until
 * initDB runs, so initDB must come first. The helpers format dates, check mail addresses, test
 * connectivity and cast without a type check.
 */
package jp.co.lorretix.umkapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Calendar;

import mylib.EnpDb;

public class AppModel {

	static final boolean DEBUG = false;
	static final String TAG = "AppModel";

	public static final int PEDOMETER_NOTIFICATION_ID = 1;
	public static final int BADGE_NOTIFICATION_ID = 101;

	public static final String DEFAULT_WEATHER_CITY_CODE = "4520100";
	static final String DEFAULT_PREF_CODE = "45";

	public EnpDb mDb;

	private ArrayList<String[]> mPrefList;
	private ArrayList<String[]> mCityList;

	private final CustomApplication mApp;

	AppModel(CustomApplication app) {
		mApp = app;
	}

	public ArrayList<String[]> getPrefList() {
		return mPrefList;
	}

	public void setPrefList(ArrayList<String[]> prefList) {
		mPrefList = prefList;
	}

	public ArrayList<String[]> getCityList() {
		return mCityList;
	}

	public void setCityList(ArrayList<String[]> citiesList) {
		mCityList = citiesList;
	}

	/**
	 * Calendar months are zero-based, hence the +1: MONTH 2, DATE 5 and DAY_OF_WEEK 1 give
	 * "03/05(日)".
	 */
	public static String formatMDW(Calendar cl) {
		return String.format("%1$02d", cl.get(Calendar.MONTH) + 1) + "/"
				+ String.format("%1$02d", cl.get(Calendar.DATE))
				+ getWeekDay(cl.get(Calendar.DAY_OF_WEEK));
	}

	public static String getWeekDay(int dayOfWeek) {
		String[] weekDays = new String[]{"(日)", "(月)", "(火)", "(水)", "(木)", "(金)", "(土)"};
		// dayOfWeek is a Calendar.DAY_OF_WEEK value, 1 for SUNDAY to 7 for SATURDAY. Any value
		// outside 1..7 throws ArrayIndexOutOfBoundsException.
		return weekDays[dayOfWeek - 1];
	}

	/**
	 * Stops at the first failed check and writes its message to errMsg[0]; on success errMsg is
	 * left untouched.
	 */
	public static boolean isValidMailAddress(String mailAddress, String[] errMsg) {
		// Only printable ASCII from space to tilde is allowed, and an empty string also fails
		// here.
		if (!mailAddress.matches("[ -~]+")) {
			errMsg[0] = "メールアドレスに使用できない文字が含まれています。全角文字が入力されていないかご確認ください。";
			return false;
		}

		int len = mailAddress.length();
		if (len < 3) {
			errMsg[0] = "メールアドレスが短すぎます。";
			return false;
		}

		// The @ must sit strictly inside the address: "a@b" passes, while "@ab" fails.
		if (mailAddress.substring(1, len - 1).indexOf("@") == -1) {
			errMsg[0] = "メールアドレスに@が含まれていないか正しい位置にありません。";
			return false;
		}

		return true;
	}

	public static boolean checkNetwork(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public void initDB() {
		// Created at most once; later calls keep the existing handle.
		if (mDb == null) {
			mDb = new EnpDb(CustomApplication.getInstance());
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T autoCast(Object value){
		return (T) value;
	}
}
