/*
 * Lets the user drag a list panel (lytList) to one of three rests: full (top at 0, height
 * MATCH_PARENT), half (startYView, half the screen height) or hidden. ACTION_DOWN records the
 * panel's y and the raw finger y and spins img once. On release, the direction and distance of
 * finger travel since the press pick the rest. animateRezise then changes the panel's height.
 * After 500 ms it shows or hides viewMap, or calls objClass.OnHideView() when the panel is hidden.
 */
package collections.adapter.item.holder.units;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.transition.ChangeBounds;
import android.transition.Scene;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.RotateAnimation;

import ui.UnitsMapVC;

public class ListTouchExpand implements View.OnTouchListener {
    /**
     * Screen height in pixels, read at construction. Every rest position derives from it.
     */
    private int screen_height = 0;
    private float yVel;
    private float initialY;
    private float initialTouchY;
    private VelocityTracker velocityTracker;
    View lytList, viewMap, img;
    /**
     * Integer division, so a 1601 px screen gives 800.
     */
    float startYView;
    UnitsMapVC objClass;
    float posCurrentY;
    float posStartTouchY;
    RotateAnimation rotate;

    public ListTouchExpand(View iView, View viewMap, View img, UnitsMapVC objClass) {
        this.lytList = iView;
        this.viewMap = viewMap;
        this.img = img;
        this.objClass = objClass;

        DisplayMetrics metrics = iView.getResources().getDisplayMetrics();
        screen_height = metrics.heightPixels;
        //start in a intermedia position
        startYView = screen_height / 2;

        rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(800);
        rotate.setRepeatCount(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                initialY = lytList.getY(); //the initial position of the targetItem
                initialTouchY = event.getRawY(); //the initial position of the touch
                posStartTouchY = lytList.getY();
                // One tracker serves every gesture.
                if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
                else velocityTracker.clear();
                img.startAnimation(rotate);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only MOVE events feed the tracker; the down event is never added.
                velocityTracker.addMovement(event);
                velocityTracker.computeCurrentVelocity(1000);
                yVel = velocityTracker.getYVelocity() / 10.0f;
                // The panel's would-be top: its start y plus finger travel, floored at 0.
                int moved = (int) (event.getRawY() - initialTouchY);
                posCurrentY = initialY+moved;

                if(posCurrentY < 0 ) {
                    posCurrentY = 0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                int finalY = 0;
                float newY = this.lytList.getY() + yVel;
                newY = clamp(newY, -screen_height, screen_height );
                // Example on a 1600 px screen: startYView is 800 and refVar is 200. A drag down of
                // over 200 px rests at 800 if the panel started above 600, and hides it at 1600
                // otherwise. A shorter drag down stays at 0 if the panel started above 600, and
                // goes to 800 otherwise. A drag up of over 200 px goes to 0. Anything else rests
                // at 800.
                int refVar =  screen_height/8;
                //Check for up or down
                if( (event.getRawY() - initialTouchY) > 0 ) //DOWN
                {
                    if (posStartTouchY < startYView - refVar)
                    {
                        if (event.getRawY() > initialTouchY + refVar) //hide list
                            finalY = (int) startYView;
                    } else if (event.getRawY() > initialTouchY + refVar) //full hide
                        finalY = screen_height;
                    else
                        finalY = (int) startYView; //map
                }
                else if( event.getRawY() < initialTouchY - refVar ) //UP
                {
                    finalY = 0;
                }
                else //map
                {
                    finalY = (int) startYView;
                }
                animateRezise(finalY);
                break;
        }

        return true;
    }

    /**
     * Moves the panel's y over 500 ms with the panel disabled. At the end, a hidden panel becomes
     * GONE and is reported to objClass. Half shows the map and gives the panel the remaining
     * height, and full hides the map.
     */
    private void animateY(final int yFinal )
    {
        lytList.animate().y( yFinal ).setDuration(500)
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(final Animator animation) {
                        lytList.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation) {
                        lytList.setEnabled(true);
                        // Compares the int with the float startYView. This matches because
                        // startYView holds a whole number.
                        if(yFinal == screen_height) {
                            lytList.setVisibility(View.GONE);
                            objClass.OnHideView();
                        }
                        else if(yFinal == startYView) {
                            viewMap.setVisibility(View.VISIBLE);
                            lytList.getLayoutParams().height = (int) (screen_height-startYView); //get the height rest
                        }
                        else if(yFinal == 0)
                        {
                            viewMap.setVisibility(View.INVISIBLE);
                            lytList.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                        }
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation)
                    {}

                    @Override
                    public void onAnimationRepeat(final Animator animation)
                    {}
                });

    }

    /**
     * Resizes rather than moves. The height becomes 0 when hiding (screen_height minus itself),
     * startYView for half, and MATCH_PARENT for full.
     */
    private void animateRezise(final int yFinal ) {
        // Below API 19 the new height applies at once, with no transition.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
            ChangeBounds changeBounds = new ChangeBounds();
            changeBounds.setStartDelay( 100 );
            changeBounds.setInterpolator( new AnticipateOvershootInterpolator() );
            changeBounds.setDuration( 500 );
            TransitionManager.go( new Scene( (ViewGroup) lytList ), changeBounds );
        }
        //Get the layout parameters of the list
        ViewGroup.LayoutParams params = lytList.getLayoutParams();
        // Set the height
        if(yFinal == screen_height)
        {
            params.height = screen_height - yFinal;
        } //end of list
        else if(yFinal == startYView)
            params.height = (int) startYView;
        else if(yFinal == 0)
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // Apply the changes to the list
        lytList.setLayoutParams(params);

        // Waits 500 ms, the transition's duration, so the map and hide callback follow the resize.
        // The Handler binds to the calling thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(yFinal == screen_height) {
                    objClass.OnHideView();
                }
                else if(yFinal == startYView) {
                    viewMap.setVisibility(View.VISIBLE);
                }
                else if(yFinal == 0)
                {
                    viewMap.setVisibility(View.INVISIBLE);
                }
            }
        }, 500);
    }

    public float clamp(final float value, final float min, final float max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
