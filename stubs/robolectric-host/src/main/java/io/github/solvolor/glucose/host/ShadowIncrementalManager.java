// Stand-in for a device fix Robolectric needs to read an APK file at SDK 35: the package parser asks
// IncrementalManager (native) whether a file lives on an incremental file system. Answering yes makes it
// read the file plainly instead of through a memory map that Robolectric's file descriptors lack.
package io.github.solvolor.glucose.host;

import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
