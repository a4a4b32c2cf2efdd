/*
 * Draws small stroked line icons, chosen by the name given at construction. Unknown names fall
 * back to a right-pointing chevron. draw maps the bounds onto a 24-by-24 grid, so all coordinates
 * below are in grid units. One Paint and one Path are shared by every shape, and line resets the
 * path before each use.
 */
package org.zennero.pilot;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class Glyph extends Drawable {
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  final Path path = new Path();
  final String icon;

  Glyph(String icon, int color) {
    this.icon = icon;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    // The width is in grid units: 48-pixel bounds give a 3.4-pixel stroke.
    paint.setStrokeWidth(1.7f);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
  }

  /**
   * point must hold x,y pairs: the first pair is the start and each later pair adds a segment.
   */
  void line(Canvas canvas, float... point) {
    path.reset();
    path.moveTo(point[0], point[1]);
    for (int i = 2; i < point.length; i += 2)
      path.lineTo(point[i], point[i + 1]);
    canvas.drawPath(path, paint);
  }

  // Icons are drawn on a 24x24 grid scaled to the bounds.
  @Override public void draw(Canvas canvas) {
    var bounds = getBounds();
    canvas.save();
    canvas.translate(bounds.left, bounds.top);
    // 48 by 48 bounds give a factor of 2 on both axes; bounds that are not square stretch the
    // icon.
    canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
    switch (icon) {
      case "Messages", "Comment" ->
        line(canvas, 4, 4, 20, 4, 20, 16, 10, 16, 5, 20, 5, 16, 3, 16, 3, 5, 4, 4);
      case "Create" -> {
        canvas.drawRoundRect(3, 3, 21, 21, 5, 5, paint);
        line(canvas, 7, 12, 17, 12);
        line(canvas, 12, 7, 12, 17);
      }
      case "Home" -> line(canvas, 3, 10, 12, 3, 21, 10, 21, 20, 15, 20, 15, 14,
          9, 14, 9, 20, 3, 20, 3, 10);
      case "Observations" -> {
        canvas.drawRoundRect(5, 3, 20, 21, 3, 3, paint);
        line(canvas, 8, 3, 8, 21);
        line(canvas, 11, 9, 16, 9);
        line(canvas, 11, 13, 15, 13);
      }
      case "Profile" -> {
        canvas.drawCircle(12, 8, 3.7f, paint);
        // The oval extends below the grid, and sweeping 170 degrees from 185 draws only its upper
        // curve, which forms the shoulders.
        canvas.drawArc(4, 14, 20, 26, 185, 170, false, paint);
      }
      case "More" -> { for (int x : new int[]{5, 12, 19}) canvas.drawCircle(x, 12, 1, paint); }
      case "Save" -> line(canvas, 6, 3, 18, 3, 18, 21, 12, 17, 6, 21, 6, 3);
      case "Share" -> {
        line(canvas, 5, 14, 5, 20, 19, 20, 19, 14);
        line(canvas, 12, 15, 12, 3);
        line(canvas, 7, 8, 12, 3, 17, 8);
      }
      case "React" -> {
        path.reset();
        path.moveTo(12, 20);
        // Two cubic curves form a heart; some control points lie outside the grid to give the
        // lobes their round shape.
        path.cubicTo(-5, 10, 5, -1, 12, 7);
        path.cubicTo(19, -1, 29, 10, 12, 20);
        canvas.drawPath(path, paint);
      }
      case "Photo" -> {
        canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
        canvas.drawCircle(8, 9, 1.3f, paint);
        line(canvas, 4, 18, 10, 12, 13, 15, 16, 11, 20, 16);
      }
      case "mark" -> {
        // This changes the shared paint, so the wider stroke stays in effect after this draw.
        paint.setStrokeWidth(2.5f);
        line(canvas, 5, 20, 5, 6);
        line(canvas, 5, 14, 17, 4, 20, 4);
        line(canvas, 10, 10, 19, 20);
      }
      default -> line(canvas, 9, 6, 15, 12, 9, 18);
    }
    canvas.restore();
  }

  /**
   * Anti-aliased strokes leave most of the bounds transparent, so the result is reported as
   * translucent.
   */
  @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
  @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
  @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
}
