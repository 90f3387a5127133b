package com.fentetor.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * The host's part of the update job, not the app's: Robolectric's installed app has no signer and
 * may not install, and its parser cannot read an APK's signers on the JVM. These fill that in.
 */
final class UpdateHost {
    /** Gives the installed package the certificate that signs the stand-in's release APK, and lets it install. */
    static void prepare() throws Exception {
        Signature signer = new Signature(Files.readAllBytes(Path.of("stubs", "media", "release-signer.der")));
        PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID);
        installed.signatures = new Signature[] {signer};
        installed.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(installed.signingInfo)).setSignatures(new Signature[] {signer});
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Passes on the signers that the framework's parser sets, where Robolectric's shadow drops them. */
    @Implements(value = SigningInfo.class, minSdk = 28)
    public static class PassThroughSigningInfo extends ShadowSigningInfo {
        @RealObject private SigningInfo real;

        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            return set != null || real.getSigningDetails() == null ? set : real.getSigningDetails().getSignatures();
        }
    }

    /** Reads the APK through a file channel; the framework's memory mapping needs Android's DirectByteBuffer. */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class FileChannelDataSource {
        private FileDescriptor descriptor;
        private long position, size;

        @Implementation
        protected void __constructor__(FileDescriptor descriptor, long position, long size) {
            this.descriptor = descriptor;
            this.position = position;
            this.size = size;
        }

        @Implementation
        protected long size() { return size; }

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int length) throws Exception {
            ByteBuffer buffer = ByteBuffer.allocate(length);
            FileInputStream input = new FileInputStream(descriptor);
            while (buffer.hasRemaining() && input.getChannel().read(buffer, position + offset + buffer.position()) > 0) { }
            buffer.flip();
            java.lang.reflect.Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }
    }
}
