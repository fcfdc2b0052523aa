/*
 * Image button that paints a text label centred over its image, using the colour and size from its
 * setters (white and 100 by default).
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ImageButtonEx extends ImageButton {
    public String text = "";
    private int _color = 0xFFFFFFFF;
    private float _textsize=100;

    public ImageButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    /**
     * The setters only store values and do not redraw; changes show on the next draw.
     */
    public void setText(String text) {
        this.text = text;
    }

    public void setColor(int _color) {
        this._color = _color;
    }

    public void setTextSize(float textsize) {
        this._textsize= textsize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(_color);
        paint.setTextSize(_textsize);
        // Centre alignment makes x the label's midpoint; the baseline sits 12 px below the
        // vertical centre.
        canvas.drawText(text, canvas.getWidth()/2, canvas.getHeight()/2+12, paint);

    }
}
