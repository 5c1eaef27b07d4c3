package com.nordanix.realfishing2;

import android.app.Activity;
import android.os.Bundle;

// The launcher activity. The game's Unity scripts set the public fields below; the other classes
// reach them through mMainActivity.
public class UnityPlayerNativeActivity extends Activity {
	public static UnityPlayerNativeActivity mMainActivity;

	// Store product id of each item, in the order of New_NetworkMgr's itemPriceName
	public static String[] product_id = {
		"bucks_100",
		"bucks_200",
		"bucks_480",
		"bucks_750",
		"bucks_1330",
		"bucks_3300"
	};

	public int userIndex = 0;
	public int gameVersion = 0;
	public int gameID = 0;
	public String faceBookID = "";
	public String idfa = "";

	// Purchase to report: item index, store purchase data and signature with their lengths
	public int purchaseItem = 0;
	public String purData = "";
	public int purLen = 0;
	public String signData = "";
	public int signLen = 0;
	public int purchaseState = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainActivity = this;
	}
}
