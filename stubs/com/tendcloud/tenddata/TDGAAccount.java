// Stand-in for the TalkingData analytics SDK's account (an outside service, not rebuilt here).
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {

	public static void setAccount(String accountId) {
		Log.i("TalkingData", "account " + accountId);
	}
}
