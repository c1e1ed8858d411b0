/*
 * Robolectric shadows for the native entry points of android-gif-drawable: loading the native
 * library does nothing, and the decoding handle reports a 1x1 image with a single frame whose
 * animation is already complete. GifDrawable's Java code then runs against a handle value of 1,
 * and no frame is ever drawn into its bitmap.
 */
package via.rider;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;

/**
 * The native part of android-gif-drawable (libpl_droidsonroids_gif.so), which the Robolectric device (a JVM) cannot
 * load: without it every {@code new GifDrawable(..)} throws (the waiting-for-driver screen sets one as its
 * background). These shadows let the library's Java part run with a decoder that has a single 1x1 frame: the
 * drawable is built and shown, and no frames are rendered. Register with {@code @Config(shadows = ...)} or in
 * robolectric.properties.
 */
public final class GifLibrary {

    private GifLibrary() {
    }

    @Implements(className = "pl.droidsonroids.gif.LibraryLoader")
    public static class ShadowLibraryLoader {
        @Implementation
        protected static void loadLibrary() {
        }
    }

    @Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
    public static class ShadowGifInfoHandle {
        /** Opening from a resource: nothing to decode, and the descriptor is left to the resources (closing it
         * under Robolectric on Java 17 needs java.io opened to it). */
        @Implementation
        protected void __constructor__(AssetFileDescriptor afd) {
        }

        @Implementation
        protected static long openFd(FileDescriptor fd, long offset) {
            // The value 1 comes back as ptr in the calls below, all of which ignore it.
            return 1L;
        }

        @Implementation
        protected static int getWidth(long ptr) {
            return 1;
        }

        @Implementation
        protected static int getHeight(long ptr) {
            return 1;
        }

        @Implementation
        protected static int getNumberOfFrames(long ptr) {
            return 1;
        }

        @Implementation
        protected static boolean isAnimationCompleted(long ptr) {
            // With one frame and the animation complete, there is nothing left to advance to.
            return true;
        }

        @Implementation
        protected static long renderFrame(long ptr, Bitmap frameBuffer) {
            // Every frame request answers -1 and leaves frameBuffer untouched.
            return -1L;
        }
    }
}
