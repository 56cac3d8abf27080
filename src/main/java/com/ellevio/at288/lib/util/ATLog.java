package com.ellevio.at288.lib.util;

import android.util.Log;

public class ATLog
{
	// 포맷 문자열로 에러 로그를 남긴다
	public static void e(String tag, String format, Object... args)
	{
		Log.e(tag, String.format(format, args));
	}
}
