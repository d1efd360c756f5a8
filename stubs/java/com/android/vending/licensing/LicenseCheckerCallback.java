/*
 * Stand-in for the Android licence library (com.android.vending.licensing): the answer of a licence check.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	public void allow();

	public void dontAllow();

	public void applicationError(ApplicationErrorCode errorCode);

	/**
	 * No constants here, unlike the library's error codes.
	 */
	public enum ApplicationErrorCode
	{
	}
}
