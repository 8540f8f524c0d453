package com.galvomex.vais;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Robolectric's package parser reads no signing certificates from any archive (getPackageArchiveInfo
 * with GET_SIGNING_CERTIFICATES returns null, signed or not). This shadow reads the archive without
 * them, so that signingInfo is null as for an unsigned archive and AppUpdater's signer comparison
 * is not reached; the package and version checks run as on a device.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchiveReader extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        return super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
    }
}
