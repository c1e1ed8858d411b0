/*
 * Static text helpers: reading streams and raw resources into UTF-8 strings, styling marked or
 * matching parts of text with spans, and formatting numbers. readRawResource builds on
 * readToString, which builds on readBytes. The number formatters share one "0.00" DecimalFormat.
 */
package via.rider.util;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RawRes;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

import via.rider.ViaRiderApplication;
import via.rider.components.CustomTypefaceSpan;

public class TextHelper {
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    public static int[] scaleSteps = new int[] { 90, 90, 90, 90, 90, 80, 70, 60, 50 };
    public static int[] fontSizes = new int[] { 14, 14, 12, 9, 7, 6, 5 };

    public static String readToString(@NonNull InputStream stream) throws IOException {
        return new String(readBytes(stream), "UTF-8");
    }

    /**
     * Copies the stream to its end in 8 KB reads; available() only sizes the first buffer, with a
     * floor of 32 bytes. The caller keeps ownership of the stream, and it is not closed here.
     */
    public static byte[] readBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream(Math.max(32, inputStream.available()));

        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Applies the styles to the text between the first two markers and removes both markers.
     * styles - like StyleSpan(Typeface.BOLD) UnderlineSpan()
     * @return spanned input
     */
    public static CharSequence applyMarkerSpans(CharSequence input, String marker, CharacterStyle... styles) {
        // With "Tap *here* now" and marker "*", the first marker is at 4, so start is 5 and end is
        // 9, and the spans cover "here". If no second marker follows, end is -1 and the input
        // comes back unchanged.
        int start = input.toString().indexOf(marker) + marker.length();
        int end = input.toString().indexOf(marker, start);

        if (start > -1 && end > -1) {
            SpannableStringBuilder sb = new SpannableStringBuilder(input);
            for (CharacterStyle style : styles) {
                sb.setSpan(style, start, end, 0);
            }
            // The closing marker is removed first so that start still points at the text. Deleting
            // the opening marker then shifts the spans back to 4..8, giving "Tap here now".
            sb.delete(end, end + marker.length());
            sb.delete(start - marker.length(), start);
            input = sb;
        }
        return input;
    }

    /**
     * Formats with two decimal places, so 3.5 gives "3.50".
     */
    public static String formatDecimal(double number) {
        return decimalFormat.format(number);
    }

    /**
     * Encodes the UTF-8 bytes of src.toString() without line breaks; any exception, such as a null
     * src, yields null.
     */
    @Nullable
    public static String base64Encode(Object src) {
        String ret = null;
        try {
            ret = Base64.encodeToString(src.toString().getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Returns null when reading fails with an IOException.
     */
    @Nullable
    public static String readRawResource(@RawRes int resourceId) {
        Resources resources = ViaRiderApplication.getInstance().getResources();
        final InputStream inputStream = resources.openRawResource(resourceId);
        String content = null;
        try {
            content = TextHelper.readToString(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Sets the regular typeface over the whole text, then the bold one over only the first
     * occurrence of each non-empty link text; link texts that are not found are ignored.
     */
    public static SpannableStringBuilder applyTypefaces(@NonNull Context context,
                                                        String text,
                                                        List<String> linkTexts,
                                                        String typefaceRegular,
                                                        String typefaceBold) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
        spannableStringBuilder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(context, typefaceRegular)), 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        if (linkTexts != null && !linkTexts.isEmpty()){
            for (String linkText : linkTexts) {
                if (!TextUtils.isEmpty(linkText)) {
                    int termsIndex = text.indexOf(linkText);
                    if (termsIndex > -1) {
                        spannableStringBuilder.setSpan(new CustomTypefaceSpan(TypefaceCache.getTypeface(context, typefaceBold)), termsIndex, (termsIndex + linkText.length()), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        return spannableStringBuilder;
    }

    /**
     * False for a null or empty src; both sides are lowercased in the default locale.
     */
    public static boolean containsIgnoreCase(@Nullable String src, @NonNull String what) {
        return !TextUtils.isEmpty(src) && src.toLowerCase().contains(what.toLowerCase());
    }

    /**
     * Converts hundredths to units: 1500 gives "15", 1250 gives "12.50", and zero or any negative
     * value gives "0".
     */
    public static String formatHundredths(int currencyRate) {
        Integer value = currencyRate;
        Object result;
        if (value>0) {
            if (value%100 == 0) {
                result = (value / 100);
            } else {
                result = decimalFormat.format(currencyRate / 100.0);
            }
        } else {
            result = String.valueOf(0);
        }
        return String.valueOf(result);
    }

}
