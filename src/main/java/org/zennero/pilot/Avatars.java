/*
 * Produces, checks and shows small profile pictures. `prepare` turns a chosen image into a 64×64
 * JPEG of at most 4096 bytes, Base64-encoded. `receive` enforces the same limits before storing a
 * peer's picture in the `avatars` table. `add` reads that table to draw a 36-dp avatar, or the
 * first letter of the name when no picture is stored.
 */
package org.zennero.pilot;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Local 64-px avatar copies. */
final class Avatars {
    /** A bounded square JPEG, Base64-encoded. */
    static String prepare(Context context, Uri source) throws Exception {
        byte[] original = Social.photo(context, source);
        Bitmap decoded = BitmapFactory.decodeByteArray(original, 0, original.length);
        // `extractThumbnail` center-crops to a square before scaling, so any aspect ratio gives
        // exactly 64×64.
        Bitmap cropped = ThumbnailUtils.extractThumbnail(decoded, 64, 64);
        try {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            cropped.compress(Bitmap.CompressFormat.JPEG, 72, jpeg);
            if (jpeg.size() > 4096) throw new IOException("Choose a simpler profile picture");
            return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
        } finally {
            // The thumbnail can be the same object as the decoded bitmap; recycling it only once
            // avoids freeing it twice.
            if (decoded != cropped) decoded.recycle();
            cropped.recycle();
        }
    }

    /** Validates a received picture before storing it; an empty value removes the stored one. */
    static void receive(Mail mail, String peer, String encoded) throws Exception {
        if (encoded.isEmpty()) {
            mail.getWritableDatabase().delete("avatars", "peer=?", new String[]{peer});
            return;
        }
        // Bound the encoded text before decoding, then the decoded bytes.
        if (encoded.length() > 5464) throw new IOException("Invalid profile picture");
        byte[] jpeg = Base64.decode(encoded, Base64.NO_WRAP);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read, so size and type are checked without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (jpeg.length > 4096 || bounds.outWidth != 64 || bounds.outHeight != 64
                || !"image/jpeg".equals(bounds.outMimeType)) throw new IOException("Invalid profile picture");
        mail.getWritableDatabase().execSQL("INSERT OR REPLACE INTO avatars VALUES(?,?)", new Object[]{peer, jpeg});
    }

    static void add(Main main, LinearLayout row, String peer, String name) {
        Bitmap picture = null;
        try (Cursor found = main.mail.getReadableDatabase().rawQuery(
                "SELECT jpeg FROM avatars WHERE peer=?", new String[]{peer})) {
            if (found.moveToFirst()) {
                byte[] jpeg = found.getBlob(0);
                picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            }
        }
        LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(main.dp(36), main.dp(36));
        size.rightMargin = main.dp(10);
        View view;
        if (picture != null) {
            ImageView image = new ImageView(main);
            image.setImageBitmap(picture);
            view = image;
        } else {
            String trimmed = name.trim();
            // Taking one code point instead of one `char` keeps a surrogate-pair character, such
            // as an emoji, whole.
            TextView initial = main.label(trimmed.isEmpty() ? "?" : trimmed.substring(0,
                    trimmed.offsetByCodePoints(0, 1)), 16, main.accent);
            initial.setGravity(Gravity.CENTER);
            view = initial;
        }
        view.setBackground(main.shape(main.raised, 18));
        // Clipping makes both the picture and the letter follow the rounded background's outline.
        view.setClipToOutline(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(view, size);
    }
}
