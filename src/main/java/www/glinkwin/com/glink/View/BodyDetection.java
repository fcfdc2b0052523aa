/*
 * Draws a translucent filled quadrilateral whose four corners the user drags with one finger. The
 * first onDraw places the corners on an inset rectangle and creates the paint, so touch handling
 * only works on corners that exist after that first draw. On touch down the nearest corner is
 * picked. Each move shifts it by the finger's delta, keeps it on its side of the other corners,
 * clamps it to the view and triggers a redraw.
 */
package www.glinkwin.com.glink.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import www.vscomm.net.AudioCam.R;

public class BodyDetection extends View {
    /**
     * Corners in path order: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left.
     */
    private MyPoint[] points = new MyPoint[4];
    private boolean drawPending = true;
    /**
     * Index of the corner being dragged, set on each touch down; -1 until the first touch.
     */
    int selectedPoint = -1;
    private Paint paint ;
    /**
     * Last finger position, so each move applies only the distance travelled since the previous
     * event.
     */
    private float x,y;
    private boolean touchActive=false;

    public BodyDetection(Context context) {
        super(context);
    }


    public BodyDetection(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("ondraw  ...","on Draw.........");

        // Runs at most once, because drawPending is cleared inside. On an 800x400 view the corners
        // start at (100,50), (700,50), (700,350) and (100,350).
        while (drawPending){
            points[0]=new MyPoint(getWidth()/8, getHeight()/8);
            points[1]=new MyPoint(getWidth()*7/8, getHeight()/8);
            points[2]=new MyPoint(getWidth()*7/8, getHeight()*7/8);
            points[3]=new MyPoint(getWidth()/8, getHeight()*7/8);

            paint = new Paint();
            paint.setColor(getResources().getColor(R.color.colordraw));
            // 155 of 255 makes the fill partly see-through.
            paint.setAlpha(155);

            drawPending=false;
        }

        // The path is left open; the paint's default fill style closes it when filling.
        Path path= new Path();
        path.moveTo(points[0].x,points[0].y);
        path.lineTo(points[1].x,points[1].y);
        path.lineTo(points[2].x,points[2].y);
        path.lineTo(points[3].x,points[3].y);

        canvas.drawPath(path,paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x_t =event.getX();
        float y_t = event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                selectedPoint = getNearestPoint(x_t,y_t);
                touchActive=true;
                x=x_t;
                y=y_t;
                break;

            case MotionEvent.ACTION_MOVE:
                if(touchActive){
                    // Example: previous x 200 and new x 215 move the corner 15 px right.
                    movePoint(selectedPoint,x_t,y_t,x,y);
                    x=x_t;
                    y=y_t;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchActive=false;
                break;
        }

        return true;

    }

    /**
     * Applies the delta to the chosen corner, then pushes it back 10 px past any corner it
     * crossed. This keeps left corners left of right ones and top corners above bottom ones.
     * Example: dragging corner 0 to x=720 with corner 1 at 700 sets it to 690. Other indices, such
     * as -1, change nothing.
     */
    private void movePoint(int selectedPoint, float x_t, float y_t, float x, float y) {
        switch (selectedPoint){
            case 0:
                points[0].x +=x_t-x;
                points[0].y +=y_t-y;
                if(points[0].x>=points[1].x) points[0].x =points[1].x-10;
                if(points[0].x>=points[2].x) points[0].x =points[2].x-10;
                if(points[0].y>=points[2].y) points[0].y =points[2].y-10;
                if(points[0].y>=points[3].y) points[0].y =points[3].y-10;
                clampToView(points[0]);
                invalidate();
                break;
            case 1:
                points[1].x += x_t-x;
                points[1].y += y_t-y;
                if(points[1].x<=points[0].x) points[1].x =points[0].x+10;
                if(points[1].x<=points[3].x) points[1].x =points[3].x+10;
                if(points[1].y>=points[2].y) points[1].y =points[2].y-10;
                if(points[1].y>=points[3].y) points[1].y =points[3].y-10;
                clampToView(points[1]);
                invalidate();
                break;
            case 2:
                points[2].x += x_t-x;
                points[2].y += y_t-y;
                if(points[2].x<=points[0].x) points[2].x =points[0].x+10;
                if(points[2].x<=points[3].x) points[2].x =points[3].x+10;
                if(points[2].y<=points[0].y) points[2].y =points[0].y+10;
                if(points[2].y<=points[1].y) points[2].y =points[1].y+10;
                clampToView(points[2]);
                invalidate();
                break;
            case 3:
                points[3].x += x_t-x;
                points[3].y += y_t-y;
                if(points[3].x>=points[1].x) points[3].x =points[1].x-10;
                if(points[3].x>=points[2].x) points[3].x =points[2].x-10;
                if(points[3].y<=points[0].y) points[3].y =points[0].y+10;
                if(points[3].y<=points[1].y) points[3].y =points[1].y+10;
                clampToView(points[3]);
                invalidate();
                break;
        }
    }

    /**
     * Each test needs a strictly smaller distance than all three others; when none of corners 0 to
     * 2 passes, 3 is returned.
     */
    private int getNearestPoint(float x_t,float y_t){
        double[] distance =new  double[4];

        for(int i=0;i<points.length;i++){
            distance[i]=getDistance(points[i],x_t,y_t);
        }

        if(distance[0]<distance[1] && distance[0]<distance[2] && distance[0]<distance[3])
            return 0;
        if(distance[1]<distance[0] && distance[1]<distance[2] && distance[1]<distance[3])
            return 1;
        if(distance[2]<distance[0] && distance[2]<distance[1] && distance[2]<distance[3])
            return 2;
        else
            return 3;
    }

    /**
     * Straight-line distance from the corner to the touch.
     */
    private double getDistance(MyPoint p1,float x_t,float y_t){
        return Math.sqrt(Math.pow(p1.x-x_t,2)+Math.pow(p1.y-y_t,2));
    }
    /**
     * Limits a point to 0..width and 0..height of the view.
     */
    private void clampToView(MyPoint p){
        if(p.x>getWidth())
            p.x=getWidth();
        if(p.x<0)
            p.x=0;
        if(p.y>getHeight())
            p.y=getHeight();
        if(p.y<0)
            p.y=0;
    }


    /**
     * Mutable corner position that movePoint edits in place.
     */
    class  MyPoint{
        float x;
        float y ;

        MyPoint(float x,float y){
            this.x=x;
            this.y=y;
        }
    }

}
