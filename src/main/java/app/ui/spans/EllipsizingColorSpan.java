/*
 * Span that draws its text in a resource color and cuts it off with an ellipsis at the right edge
 * of the line's clip. drawBackground records the canvas clip bounds in clipLeft and clipRight.
 * getSize reports their difference as the span's width, and draw compares the text against
 * clipRight. Both fields start at 0 and change only in drawBackground, so before then getSize
 * returns 0 and draw sees a clip edge of 0.
 */
package app.ui.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.LineBackgroundSpan;
import android.text.style.ReplacementSpan;

import app.sync2.SyncService;
import app.ui.AndroidUtils;

public class EllipsizingColorSpan extends ReplacementSpan implements LineBackgroundSpan {

    public int colorRes;
    public int clipLeft = 0;
    public int clipRight = 0;

    public EllipsizingColorSpan(int colorRes) {
        this.colorRes = colorRes;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textColor = SyncService.getResources().getColor(colorRes);
        paint.setColor(textColor);

        float availableWidth = clipRight - x;
        float textWidth = paint.measureText(text, start, end);

        int ceil = (int) Math.ceil(textWidth);
        // The test is strict. With x 10, a text width of 89.2 rounded up to 90 and clipRight 100,
        // the sum 100 is not below 100, so the text is ellipsized.
        boolean fits = x + ceil < clipRight;
        if (fits) {
            float startX = x;
            if (AndroidUtils.isRtlLayout()) {
                // In right-to-left layouts the text is aligned against clipRight, leaving a gap as
                // wide as two spaces.
                startX = clipRight - (paint.measureText("  ") + textWidth);
            }
            canvas.drawText(text, start, end, startX, y, paint);
        } else {
            // Not enough room: draw as much text as fits, followed by an ellipsis
            String ell = "\u2026";
            float ellipsisWidth = paint.measureText(ell);

            // Room for the text is what remains after the ellipsis and an 8dp margin. With
            // clipRight 100, x 10, an ellipsis width of 6 and 8dp as 16px, that is 90 - 6 - 16 =
            // 68px.
            float limitedWidth = availableWidth - ellipsisWidth - AndroidUtils.dpToPx(8);
            // breakText, measuring forward, returns how many characters from start fit within
            // limitedWidth.
            int nIndex = paint.breakText(text, start, end, true, limitedWidth, null);
            int justifiedEnd = start + nIndex;
            canvas.drawText(text, start, justifiedEnd, x, y, paint);
            // The ellipsis starts exactly where the cut-off text ends.
            float finalX = paint.measureText(text, start, justifiedEnd) + x;
            canvas.drawText(ell, finalX, y, paint);
        }
    }

    @Override
    public void drawBackground(Canvas canvas, Paint paint, int l, int t, int r, int b, int baseline, CharSequence text, int start, int end, int lnum) {
        Rect clipBounds = new Rect();
        canvas.getClipBounds(clipBounds);
        clipLeft = clipBounds.left;
        clipRight = clipBounds.right;
    }

    @Override
    public int getSize(Paint p, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return clipRight - clipLeft;
    }
}
