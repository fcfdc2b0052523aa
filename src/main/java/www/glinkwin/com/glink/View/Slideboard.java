/*
 * Horizontal time board, twice the screen width, that a finger drags left and right under a fixed
 * centre cursor. Touch moves shift x_l and x_r and request a redraw. onDraw paints the board,
 * shaded bands beyond both ends, tick marks and time labels at the current offset. width is read
 * only in onDraw, so boardMove clamps using the last drawn width.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import www.glinkwin.com.glink.Utils.FileController;
import www.vscomm.net.AudioCam.R;

public class Slideboard extends View {
    private Paint mPaint,shadowPaint,curPaint,uPaint,textPaint;
    private float x_l;
    private float y_l;
    private float x_r;
    private float y_r;
    private float boardWidth;
    private float width;
    private float screenWidth;
    private float temp_x;
    private  FileController fileC =FileController.getInstance();

    public Slideboard(Context context) {
        this(context, null);
    }

    public Slideboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        screenWidth= fileC.ScreenWidth(context.getApplicationContext());
        // FileController supplies the screen width; the board spans two of them.
        boardWidth=screenWidth*2;
        Log.i("screenWidth ",""+screenWidth);

        x_l=0;
        Log.i(" x_ l",""+x_l);

        y_l=0;

        x_r=x_l+boardWidth;
        Log.i(" x_r",""+x_r);

        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(getResources().getColor(R.color.slide_board));

        curPaint = new Paint();
        curPaint.setColor(getResources().getColor(R.color.color_cursor));

        uPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        uPaint.setColor(getResources().getColor(R.color.unit_line));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.SANS_SERIF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(50);
        textPaint.setColor(getResources().getColor(R.color.textColor));

        shadowPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(getResources().getColor(R.color.shadow_board));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        y_r=getHeight();
        width = getWidth();
        canvas.drawRect(x_l,y_l,x_r,y_r,mPaint);
        // Shaded bands, half the view wide, mark the areas past each end of the board.
        canvas.drawRect(x_l-width/2,0,x_l,y_r,shadowPaint);
        canvas.drawRect(x_r,0,x_r+width/2,y_r,shadowPaint);
        // Cursor 20 px wide, fixed at the horizontal centre.
        canvas.drawRect(width/2-10,0,width/2+10,y_r,curPaint);

        float m = 1f ;
        // getWidth()/5 is integer division before /5f. A 1000 px view gives 40 px ticks, so a 2000
        // px board has 50 ticks.
        float unitWidth = getWidth()/5 /5f;
        float unitCount = boardWidth/unitWidth;

        for(int i=0; i<unitCount;i++){
            float up_h =y_r/3*2;
            // Every fifth tick is taller, starting at a third of the height, and gets a time
            // label.
            if(i%5==0){
                up_h = y_r/3;
                // each unit is six minutes, starting at 4:30
                int minutes= (i+45)*6 ;
               // Example: tick 0 gives 270 minutes, "4:30"; tick 5 gives 300, "5:0" plus "0", so
               // "5:00".
               String label = minutes/60%24+":"+minutes%60+(minutes%60!=0? "":"0");
                canvas.drawText(label,x_l+unitWidth*i,50,textPaint);
            }

            canvas.drawRect(x_l+unitWidth*i,up_h,x_l+unitWidth*i+m*5, y_r,uPaint);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x= event.getX();
        // Only down and move are handled; each down resets the reference x, so a new drag never
        // jumps.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                temp_x=x;
                break;

            case MotionEvent.ACTION_MOVE:
                    boardMove(temp_x,x);
                    temp_x=x;
                break;
        }

        return true;

    }

    /**
     * Limits x_l to the range from -(boardWidth - width/2) to width/2, so either end can reach the
     * centre cursor but not pass it. Example: width 1000 and board 2000 give a range of -1500 to
     * 500.
     */
    private void boardMove(float temp_x, float x) {
        x_l +=x -temp_x;
        if(x_l < -(boardWidth-width/2))
            x_l= -(boardWidth-width/2);
        if(x_l >width/2) x_l =width/2;

        x_r=x_l+boardWidth;
        invalidate();

    }


}
