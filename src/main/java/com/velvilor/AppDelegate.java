/*
 * Gives helpers a user agent part, a log tag and an Android context.
 */
package com.velvilor;

import android.content.Context;

public interface AppDelegate {

	String getAgent();
	String tag();
	Context getContext();

}
