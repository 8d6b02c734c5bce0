package voiceapp.toonify;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;

/**
 * The host's part: Robolectric's legacy ImageDecoder shadow lacks SDK 35's
 * nCreate(FileDescriptor, long, ...), which decoding a content Uri takes, so this decodes that
 * file's stream as the shadow does for an InputStream source. ToonifyTest's @Config gives it.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class ImageDecoderFdShadow extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source source) {
        return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16384], preferAnimation, source);
    }
}
