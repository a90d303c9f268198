/*
 * Stand-in for the crash SDK's version record (the crash SDK is not served).
 */
package com.uc.crashsdk.export;

public class VersionInfo {
	public String mVersion;
	public String mSubVersion;
	public String mBuildSeq;
}
