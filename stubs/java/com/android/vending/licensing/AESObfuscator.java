/*
 * Stand-in for the Android licence library (com.android.vending.licensing): obfuscates the stored
 * licence answer. The stand-in's server refuses every check, so nothing is stored.
 */
package com.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Ignores its arguments, unlike the library, which builds a cipher.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
