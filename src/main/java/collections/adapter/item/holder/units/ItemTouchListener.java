/*
 * Lets the user swipe a ListView row's main view sideways to reveal a road panel (row slid left, x
 * below 0) or a command panel (row slid right, x above 0), and tap the revealed labels.
 * ACTION_DOWN records the pressed row and the first child's top. If a different row was left open,
 * it closes that row. A horizontal move of more than 50 px without scrolling makes the row's main
 * view the target, and later moves shift it with the finger. On release, the row snaps to a
 * resting position. A tap-release on a row that is already open maps the finger x onto one of its
 * labels and hands that label to the row's UnitItemHolder.
 */
package collections.adapter.item.holder.units;

import android.animation.Animator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import au.quatetia.EMDebug;

import com.quatatia.spheregt.R;

public class ItemTouchListener implements View.OnTouchListener {

    /**
     * Index of the pressed row among the visible children, not its adapter position. A value of -1
     * makes the rest of the gesture ignored until the next ACTION_DOWN.
     */
    private int initialItemIndex = -1;
    private int initialX = 0;
    /**
     * The target's x when the swipe began. The release snap uses it to damp a throw from one open
     * side across to the other.
     */
    private float initialItemX = 0;
    private int initialY = 0;
    private int initialScrollPosition = 0;
    private byte direction = 0;
    /**
     * Finger x from the previous handled event. Each move shifts the view by the difference from
     * it.
     */
    private float __lastX = 0;
    private ListView __itemList = null;
    private int invalidIndex = -1;
    /**
     * The main view being swiped. It stays set after release, so the row stays open until a later
     * ACTION_DOWN on another row puts it back at 0.
     */
    private View targetItem = null;
    private View commandView = null;
    private View roadView = null;
    /**
     * Horizontal velocity in px/s divided by 10, which is the distance covered in a tenth of a
     * second. It is added to the release position as a throw.
     */
    float xVel;

    VelocityTracker velocityTracker = null;

    public ItemTouchListener(final ListView listView) {
        __itemList = listView;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        final int action = event.getAction();
        final int X = (int) event.getX();
        final int Y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            initialItemX = 0;
            xVel = 0;
            if(velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            } else {
                velocityTracker.clear();
            }

            velocityTracker.addMovement(event);

            int __lastInitialItem = initialItemIndex;
            // pointToPosition gives an adapter position or -1. Subtracting the first visible
            // position turns it into the child index that getChildAt expects. For example, adapter
            // position 12 with 10 first visible gives child 2.
            initialItemIndex = __itemList.pointToPosition( X, Y ); //the selected item
            if(initialItemIndex != invalidIndex)
                initialItemIndex = initialItemIndex - __itemList.getFirstVisiblePosition();
            initialX = X;
            initialY = Y;
            // If the first child's top changes during the gesture, the list has scrolled, and the
            // swipe is abandoned. An empty list has no first child.
            initialScrollPosition = __itemList.getChildCount() > 0 ? __itemList.getChildAt(0).getTop() : 0; //the position on scroll is fixed while are swiping
            direction = 0; //not discovered yet

            //check if exist a targetItem pending to be hidden and being open on the list
            if(targetItem != null && initialItemIndex != __lastInitialItem)
            {
                targetItem.setX(0); //return to its original posicion
                roadView.setVisibility(View.GONE);
                commandView.setVisibility(View.GONE);
            }

            targetItem = null; //reset
            EMDebug._W( ItemTouchListener.class.getName(), "Down" );
        }

        // Returning false leaves the event to the ListView, so scrolls and presses outside rows
        // behave as usual.
        if(initialItemIndex == invalidIndex) //an invalid press, by the moment we ignore it
        {
            return false;
        }

        if(action == MotionEvent.ACTION_MOVE && targetItem == null) //initial check to start the swiping
        {
            // If the list scrolled, the gesture is marked invalid, and its later events return
            // false at the check above.
            if( initialScrollPosition != __itemList.getChildAt(0).getTop() ) //check for scroll
                initialItemIndex = invalidIndex; //ignore this targetItem bc is scrolling
            else if( Math.abs(initialX - X) > 50 ) //we get a real hit and middle movement
            {
                EMDebug._W(ItemTouchListener.class.getName(), "starting swipe");
                __lastX = __itemList.getChildAt(0).getX(); //used original position to reduce the movement to the minimum
                View row = __itemList.getChildAt(initialItemIndex); //only if exist this item
                if( row == null ) {
                    return false;
                }

                targetItem = row.findViewById( R.id.summary_unit_mainView );
                if( targetItem == null ) {
                    return false;
                }
                initialItemX = this.targetItem.getX(); //initial position
                roadView = row.findViewById( R.id.summary_unit_roadView );
                commandView = row.findViewById( R.id.summary_unit_commandView );
            }
        }

        // No swipe is active, so only a release on a row whose main view is already shifted open
        // is handled here.
        if(targetItem == null)
        {
            if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
            {
                //handle case when the user simply press a option, up || down
                EMDebug._W( ItemTouchListener.class.getName(), "UP" );
                if(this.targetItem == null && this.initialItemIndex != this.invalidIndex)//there is nothing in the swipe pipeline
                {
                    View row = __itemList.getChildAt(this.initialItemIndex); //only if exist this item
                    if( row == null )
                        return false;

                    View mainView = row.findViewById( R.id.summary_unit_mainView );
                    if( mainView == null )
                        return false;

                    float viewX = mainView.getX();
                    // A row at rest is left to the list. An open row is closed, and the release is
                    // consumed with true even when no label is hit.
                    if(viewX != 0 )
                    {
                        TextView optionSelected = null;

                        mainView.setX(0);
                        // A tap counts only beyond twice the first road label's width. It picks
                        // road1 when inside that label's x span, and road2 otherwise.
                        if(viewX < 0) { //two items right
                            EMDebug._W(ItemTouchListener.class.getName(), "Road option selected");
                            TextView textView = row.findViewById( R.id.summary_unit_road1 );
                            EMDebug._W( ItemTouchListener.class.getName(), "VALUE X: " + X );
                            EMDebug._W( ItemTouchListener.class.getName(), "getX: " + textView.getX() );
                            EMDebug._W( ItemTouchListener.class.getName(), "WIDTH: " + textView.getWidth()*2 );
                            EMDebug._W( ItemTouchListener.class.getName(), "Posicion de X: " + (X-(textView.getWidth()*2)) );
                            if( X > textView.getWidth()*2 ) {
                                if( X >= textView.getX() && X <=  textView.getX() + textView.getWidth() ) {
                                    optionSelected = textView;
                                } else {
                                    TextView textView2 = row.findViewById( R.id.summary_unit_road2 );
                                    optionSelected = textView2;
                                }
                            }
                        } else if( X < viewX ) { //three items left
                            EMDebug._W(ItemTouchListener.class.getName(), "Command option selected");
                            TextView textView = row.findViewById( R.id.summary_unit_command2 );

                            TextView textView3 = row.findViewById( R.id.summary_unit_command3 );
                            if( X < textView.getX() ) {
                                optionSelected = row.findViewById( R.id.summary_unit_command1 );
                            }
                            else if( X > textView3.getX() ){
                                optionSelected =  textView3;
                            } else {
                                optionSelected = textView;
                            }
                        }

                        if(optionSelected != null) {
                            UnitItemHolder holder = (UnitItemHolder) row.getTag();
                            holder._BuildOptionSelection( optionSelected );
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        // Velocity is sampled only while a swipe is active, so moves before the 50 px start are
        // not added.
        if(action == MotionEvent.ACTION_MOVE) {
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            xVel = velocityTracker.getXVelocity() / 10.0f; //this value depends on the velocity to increase the inertia
        }

        // Read before this event's move, so the release snap works from the position prior to the
        // last delta.
        final float newX = this.targetItem.getX();

        // The first event after the swipe starts only sets direction (used only for logging) and
        // __lastX. Movement starts with the next event.
        if(this.direction == 0)
        {
            this.direction = (byte)( (this.initialX - X) < 0 ? 1 : -1 );
            EMDebug._W(ItemTouchListener.class.getName(), this.direction > 0 ? "Derecha" : "Izquierda");
        }
        else
        {
            // Example: the view is at 0, the last x was 300 and X is now 280. movedX is 20, so the
            // view goes to -20, which shows the road panel and hides the command panel.
            float movedX = this.__lastX - X;
            float _newX = newX - movedX;

            if(_newX < 0) {
                roadView.setVisibility(View.VISIBLE);
                commandView.setVisibility(View.GONE);
            }
            else{
                roadView.setVisibility(View.GONE);
                commandView.setVisibility(View.VISIBLE);
            }

            this.targetItem.setX(_newX);
        }
        this.__lastX = X;

        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
        {
            final float width = this.targetItem.getWidth();
            final float midWidth = width / 2f;
            EMDebug._W(ItemTouchListener.class.getName(), "speed:" + xVel);
            EMDebug._W(ItemTouchListener.class.getName(), newX + "+" + xVel + "=" +(newX+xVel));
            // Example with width 1000, so mid is 500. newX -400 plus xVel -200 gives -600, which
            // rests at -500. A target of +600 rests at 750, which is 1.5 times mid. Anything
            // strictly between -500 and 500 returns to 0.
            float targetX = clamp(newX + xVel, -width, width);

            // A row that started open on one side and is thrown past the other side has its target
            // cut to a third. For example, 900 becomes 300, which snaps shut.
            if( (initialItemX < 0 && targetX > midWidth)
                    || (initialItemX > midWidth && targetX < 0) ) //left to right
            {
                targetX = targetX / 3;
            }
            final int direction = targetX > 0 ? 1 : -1;

            EMDebug._W(ItemTouchListener.class.getName(), "targetX:" + targetX);

            final float finalX = (targetX > -midWidth && targetX < midWidth) ?
                    0    : direction * (direction > 0 ? midWidth * 1.5f: midWidth);

            EMDebug._W(ItemTouchListener.class.getName(), "finalX:" + finalX);

            // The list is disabled for the 500 ms snap so a new touch cannot interrupt it.
            this.targetItem.animate().x(finalX).setDuration(500)
                    .setListener(new Animator.AnimatorListener()
                    {
                        @Override
                        public void onAnimationStart(final Animator animation)
                        {
                            __itemList.setEnabled(false);
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation)
                        {
                            __itemList.setEnabled(true);
                        }

                        @Override
                        public void onAnimationCancel(final Animator animation)
                        {}

                        @Override
                        public void onAnimationRepeat(final Animator animation)
                        {}
                    });
        }

        return true;
    }

    /**
     * Compares screen coordinates, so x and y must be raw screen values. Points on the edges count
     * as inside.
     */
    public static boolean isPointInsideView(int x, int y, View view)
    {
        int location[] = new int[2];
        view.getLocationOnScreen(location);//position of the view on screen

        int viewX = location[0];
        int viewY = location[1];

        //point is inside view bounds
        return (x >= viewX && x <= viewX + view.getWidth()) &&
                (y >= viewY && y <= viewY + view.getHeight());
    }

    /**
     * If min exceeds max, the result is min.
     */
    public static float clamp(final float value, final float min, final float max)
    {
        return Math.max(min, Math.min(max, value));
    }
}
