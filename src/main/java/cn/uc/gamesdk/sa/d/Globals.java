package cn.uc.gamesdk.sa.d;

import android.content.Context;

/**
 * The application context that init sets, for the parts of the shell that have none of their own.
 */
public class Globals {
	public static volatile Context appContext = null;
}
