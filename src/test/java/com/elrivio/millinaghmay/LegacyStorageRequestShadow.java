package com.elrivio.millinaghmay;

import android.app.DownloadManager;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does in setDestinationInExternalPublicDir for a legacy-storage app (targetSdk 28):
 * any folder under external storage, made when missing. Robolectric's own shadow rejects
 * non-standard folders from SDK 29 on, whatever the targetSdk.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequestShadow extends ShadowDownloadManager.ShadowRequest
{
	@Implementation
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
	{
		File folder = new File(Environment.getExternalStorageDirectory(), dirType);
		folder.mkdirs();
		setDestinationFromBase(folder, subPath);
		return ReflectionHelpers.getField(this, "realObject");
	}
}
