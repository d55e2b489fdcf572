package moo.locker.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class SwipeListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Screen directions for a swipe, chosen from an angle in degrees measured counter-clockwise
     * from the positive x axis.
     */
    public enum Direction {
        up,
        down,
        left,
        right;

        /**
         * Returns a direction given an angle.
         * Directions are defined as follows:
         * <p/>
         * Up: [45, 135]
         * Right: [0,45] and [315, 360]
         * Down: [225, 315]
         * Left: [135, 225]
         *
         * @param angle an angle from 0 to 360 - e
         * @return the direction of an angle
         */
        public static Direction fromAngle(double angle) {
            // Every range is half-open, so 45 gives up, 135 gives left, 225 gives down and 315
            // gives right. Anything outside the tested ranges, including 360 and NaN, gives left.
            if (inRange(angle, 45, 135)) {
                return Direction.up;
            } else if (inRange(angle, 0, 45) || inRange(angle, 315, 360)) {
                return Direction.right;
            } else if (inRange(angle, 225, 315)) {
                return Direction.down;
            } else {
                return Direction.left;
            }

        }

        /**
         * @param angle an angle
         * @param init  the initial bound
         * @param end   the final bound
         * @return returns true if the given angle is in the interval [init, end).
         */
        private static boolean inRange(double angle, float init, float end) {
            return (angle >= init) && (angle < end);
        }
    }

    @Override
    public boolean onFling
            (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The result of onSwipe becomes the fling result, so returning true marks the fling as
        // consumed.
        return onSwipe(detectDirection
                (e1.getX(), e1.getY(), e2.getX(), e2.getY()), e1, e2, velocityX, velocityY);
    }

    /**
     * Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
     * returns the direction that an arrow pointing from p1 to p2 would have.
     *
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     * @return the direction
     */
    public Direction detectDirection(float x1, float y1, float x2, float y2) {
        double angle = calculateAngle(x1, y1, x2, y2);
        return Direction.fromAngle(angle);
    }

    /**
     * Given two points in the plane p1=(x1, y1) and p2=(x2, y2), this method
     * returns the angle that an arrow pointing from p1 to p2 would have.
     *
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     * @return the angle between the two points
     */
    public double calculateAngle(float x1, float y1, float x2, float y2) {

        // y1 - y2 flips the screen y axis, which grows downward. Adding PI and then 180 degrees
        // keeps the result in [0, 360). For example, (0,0) to (10,0) gives 180 + 180 = 360 % 360 =
        // 0 (right), and (0,0) to (0,-10) gives 270 + 180 = 450 % 360 = 90 (up).
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }

    /**
     * The default ignores every swipe; subclasses override this and return true to consume it.
     */
    public boolean onSwipe(Direction direction, MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
