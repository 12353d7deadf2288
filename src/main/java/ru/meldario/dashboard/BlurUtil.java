/*
 * Makes a blurred copy of a bitmap. It shrinks the source to a quarter of each side, runs
 * RenderScript's intrinsic blur into a new ARGB_8888 bitmap and returns that smaller bitmap, so it
 * returns null for null inputs or any failure.
 */
package ru.meldario.dashboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class BlurUtil {
    private BlurUtil() {}

    public static Bitmap blur(Context context, Bitmap source, float radius) {
        if (context == null || source == null) return null;
        RenderScript rs = null;
        Bitmap small = null;
        Bitmap output = null;
        try {
            // Dividing by four cuts the pixels to blur sixteenfold, e.g. 1080x1920 becomes
            // 270x480; max(1, …) keeps a side from becoming zero when the source is under four
            // pixels.
            int width = Math.max(1, source.getWidth() / 4);
            int height = Math.max(1, source.getHeight() / 4);
            small = Bitmap.createScaledBitmap(source, width, height, true);
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            rs = RenderScript.create(context);
            Allocation input = Allocation.createFromBitmap(rs, small);
            Allocation result = Allocation.createFromBitmap(rs, output);
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // The intrinsic accepts radii only up to 25, so a request of 40 becomes 25 and 0.5
            // becomes 1.
            script.setRadius(Math.max(1f, Math.min(25f, radius)));
            script.setInput(input);
            script.forEach(result);
            result.copyTo(output);
            return output;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (rs != null) {
                try { rs.destroy(); } catch (Throwable ignored) {}
            }
            if (small != null) small.recycle();
        }
    }
}
