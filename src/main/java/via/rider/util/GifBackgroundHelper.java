/*
 * Loads a GIF resource through the application's resources and sets it as an image view's
 * background with the given loop count.
 */
package via.rider.util;

import android.support.annotation.NonNull;
import android.widget.ImageView;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

import via.rider.ViaRiderApplication;

public final class GifBackgroundHelper {

    public static void setGifBackground(@NonNull ImageView targetImageView,
                                        final int gifRes,
                                        int allowMultiplier) {
        try {
            final GifDrawable gif = new GifDrawable(ViaRiderApplication.getInstance().getResources(), gifRes);
            // allowMultiplier is used directly as the GIF's loop count.
            gif.setLoopCount(allowMultiplier);
            targetImageView.setBackground(gif);
        } catch (IOException e) {
            // On a read failure the trace is printed and the background is left unchanged.
            e.printStackTrace();
        }
    }

}
