// Stand-in for a device fix Robolectric needs to report an APK file's signers at SDK 35: Robolectric's
// SigningInfo shadow only answers signers that a test set, so this one falls back to the signatures
// the package parser really read (the SigningInfo's SigningDetails).
package io.github.solvolor.glucose.host;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = SigningInfo.class, minSdk = 28)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
    @RealObject private SigningInfo real;

    @Implementation
    @Override
    protected Signature[] getApkContentsSigners() {
        Signature[] set = super.getApkContentsSigners();
        if (set != null) return set;
        Object details = ReflectionHelpers.getField(real, "mSigningDetails");
        return details == null ? null : ReflectionHelpers.callInstanceMethod(details, "getSignatures");
    }
}
