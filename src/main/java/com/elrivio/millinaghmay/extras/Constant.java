package com.elrivio.millinaghmay.extras;

/**
 * App-wide values used by both player fragments. application_name is also the folder under
 * external storage where downloads are saved and where the offline player reads them.
 */
public class Constant
{
	public static final String interestital_id = "interstitial-ad-unit-id";
	public static final String package_name = "com.elrivio.millinaghmay";
	public static final String application_name = "Milli Naghmay";
	public static final String email = "elrivio@example.com";
	public static final String developer_name = "Elrivio";
}
