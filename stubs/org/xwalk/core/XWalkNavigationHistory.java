/*
 * Stand-in for Crosswalk's navigation history: the history that the stand-in XWalkView keeps.
 */
package org.xwalk.core;

public class XWalkNavigationHistory {

    public enum Direction {
        BACKWARD,
        FORWARD
    }

    private final XWalkView view;

    XWalkNavigationHistory(XWalkView view) {
        this.view = view;
    }

    public boolean canGoBack() {
        return view.current > 0;
    }

    public void navigate(Direction direction, int steps) {
        int target = view.current + (direction == Direction.BACKWARD ? -steps : steps);
        if (target >= 0 && target < view.history.size()) {
            view.current = target;
        }
    }
}
