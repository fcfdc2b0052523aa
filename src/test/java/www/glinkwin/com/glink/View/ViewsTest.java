/*
 * Builds the app's custom views as a caller would, lays them out at a fixed size, and draws them
 * onto a recording canvas to check what was drawn. Touch events go straight to onTouchEvent, and
 * the views are drawn again to see what the touch changed.
 */
package www.glinkwin.com.glink.View;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own views, each built as a caller would, laid out and drawn. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A canvas that notes the texts (with their x) and paths drawn on it. */
    static class Sheet extends Canvas {
        /**
         * Texts and their x positions are stored at matching indexes.
         */
        final List<String> texts = new ArrayList<String>();
        final List<Float> textX = new ArrayList<Float>();
        int textColor;
        Path path;

        Sheet(int w, int h) {
            super(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
        }
        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            textX.add(x);
            textColor = paint.getColor();
            super.drawText(text, x, y, paint);
        }
        @Override public void drawPath(Path p, Paint paint) {
            // The path is copied because the view may reset or reuse its own Path after drawing.
            path = new Path(p);
            super.drawPath(p, paint);
        }
    }

    private static Sheet draw(View v, int w, int h) {
        // EXACTLY specs force the given size whatever the view would ask for.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Sheet s = new Sheet(w, h);
        v.draw(s);
        return s;
    }

    private static void touch(View v, int action, float x, float y) {
        // The event goes straight to onTouchEvent, with no dispatch or touch slop in between.
        v.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void imageButtonExDrawsItsText() {
        ImageButtonEx b = new ImageButtonEx(ctx, Robolectric.buildAttributeSet().build());
        b.setText("Cam 1");
        Sheet s = draw(b, 200, 100);
        assertEquals(List.of("Cam 1"), s.texts);
        // The top byte is the alpha, so 0xFF means fully opaque.
        assertEquals(0xFF, s.textColor >>> 24);   // no colour set: the text is opaque
    }

    @Test
    public void bodyDetectionCornerDraggedWithinTheView() {
        BodyDetection d = new BodyDetection(ctx);
        RectF r = new RectF();
        draw(d, 800, 480).path.computeBounds(r, true);
        // The rectangle starts inset by an eighth of each side: 800/8=100, 480/8=60, giving 100,60
        // to 700,420.
        assertEquals(new RectF(100, 60, 700, 420), r);

        touch(d, MotionEvent.ACTION_DOWN, 110, 70); // nearest corner: top-left
        // The down at (110,70) picks the top-left corner; the move shifts it by (−510,−40), so
        // left becomes 100−510, held at 0, and top becomes 60−40=20.
        touch(d, MotionEvent.ACTION_MOVE, -400, 30); // past the left edge: held at 0
        draw(d, 800, 480).path.computeBounds(r, true);
        assertEquals(new RectF(0, 20, 700, 420), r);
    }

    @Test
    public void slideboardBuiltInCodeDrawsItsTimeline() {
        Slideboard s = new Slideboard(ctx);
        List<String> labels = draw(s, 1080, 200).texts;
        // Labels start at 4:30 and go up in half-hour steps.
        assertEquals("4:30", labels.get(0));
        assertEquals("5:00", labels.get(1));

        touch(s, MotionEvent.ACTION_DOWN, 500, 100);
        // A drag this far left pushes the board past its end, so it stops there.
        touch(s, MotionEvent.ACTION_MOVE, -5000, 100); // dragged far left: the board's end stays at the cursor
        Sheet again = draw(s, 1080, 200);
        // The board is twice the display width.
        float board = ctx.getResources().getDisplayMetrics().widthPixels * 2;
        // The first label sits one board width left of 540, the centre of the 1080-pixel view.
        assertEquals(540 - board, again.textX.get(0), 0.01f);
    }
}
