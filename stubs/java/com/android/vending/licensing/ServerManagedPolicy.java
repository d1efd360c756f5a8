/*
 * Stand-in for the Android licence library (com.android.vending.licensing): the policy that a
 * licence check is made with. The stand-in's server refuses every check, so it keeps nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	/**
	 * Both arguments are ignored, unlike the library, which keeps licence state through them.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
