/*
 * Holds shared constants: lookup keys, configuration field names, notification names, a default
 * version string and small integer sentinels. Every field is public static but not final, so any
 * code can reassign one at runtime and all later readers see the new value. Only the declarations
 * are here. Nothing in these files reads them.
 */
package com.tormerio.config;

public class VersionControlKeys {
	
	public static String firstLaunchVersionKey = "iHandySoftVersionControlFirstLaunchVersion";
	
	public static String lastLaunchVersionKey = "iHandySoftVersionControlLastLaunchVersion";
	
	public static String firstLaunchOsVersionKey = "iHandySoftVersionControlFirstLaunchOSVersion";
	
	public static String lastLaunchOsVersionKey = "iHandySoftVersionControlLastLaunchOSVersion";
	
	public static String rateAlertFirstLaunchDateKey = "iHSRateAlertFirstLaunchDate";
	
	public static String lastExitDateKey = "iHandySoftVersionControlLastExitDate";
	
	public static String accumulatedUseTimeKey = "iHSRateAlertAccumulatedUseTime";
	
	public static String useCountKey = "iHSRateAlertUseCount";
	
	public static String testUserTokenKey = "iHandySoftVersionControlTestUserToken";
	
	/**
	 * A three-part dotted version whose parts are all zero.
	 */
	public static String defaultVersion = "0.0.0";
	
	/**
	 * "CFBundleVersion"
	 * */
	public static String bundleVersionKey = "CFBundleVersion";
	
	/**
	 * "-1"
	 * */
	public static int noValue = -1;
	
	/**
	 * Integer sentinels kept beside noValue: zero and one.
	 */
	public static int zeroValue = 0;
	
	public static int oneValue = 1;
	
	public static String remoteConfigName = "HSRemoteConfig";

	/**
	 * "HSRemoteConfigDidFinishLoadingNotification"
	 * */
	public static String remoteConfigLoadedNotification = "HSRemoteConfigDidFinishLoadingNotification";
	
	/**
	 * "HSRemoteConfigDidFailWithErrorNotification"
	 * */
	public static String remoteConfigFailedNotification = "HSRemoteConfigDidFailWithErrorNotification";
	
	/**
	 * "Data"
	 * */
	public static String dataKey = "Data";
	
	/**
	 * "MinimumUpdateInterval"
	 * */
	public static String minimumUpdateIntervalKey = "MinimumUpdateInterval";
	
	/**
	 * "Plists"
	 * */
	public static String plistsKey = "Plists";
	
	/**
	 * "plist"
	 * */
	public static String plistExtension = "plist";
	
	/**
	 * "pa"
	 * */
	public static String paKey = "pa";
	
	/**
	 * "HSURLErrorDomain"
	 * */
	public static String urlErrorDomain = "HSURLErrorDomain";
	
	/**
	 * Error text for a market.plist in the assets directory that is missing or broken. The text
	 * states that the file is required.
	 */
	public static String missingMarketPlistMessage = "工程下assets目录下的market.plist文件不存在或者有问题，请检查！ market.plist文件属于必需文件。";

}
