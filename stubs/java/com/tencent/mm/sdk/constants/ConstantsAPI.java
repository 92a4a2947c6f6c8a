/*
 * Stand-in for the old WeChat SDK (com.tencent.mm.sdk, libammsdk), which no Maven registry
 * serves (Maven Central only has the later com.tencent.mm.opensdk, a different package); only
 * the members the app calls. Command types of the requests WeChat sends; compile-time ints,
 * since the app switches on them.
 */
package com.tencent.mm.sdk.constants;

public interface ConstantsAPI {

	int COMMAND_SENDMESSAGE_TO_WX = 2;
	int COMMAND_GETMESSAGE_FROM_WX = 3;
	int COMMAND_SHOWMESSAGE_FROM_WX = 4;
	int COMMAND_PAY_BY_WX = 5;
}
