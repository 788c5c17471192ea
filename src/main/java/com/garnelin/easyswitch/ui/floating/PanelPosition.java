/*
 * Names the six places a floating panel can sit, left or right combined with top, center or
 * bottom, and answers which edge each one is on. fromPosition picks one from a point on screen,
 * and fromFlags picks one of the four corners.
 */
package com.garnelin.easyswitch.ui.floating;

public enum PanelPosition {
    LEFT_TOP(Anchor.LEFT_TOP),
    RIGHT_TOP(Anchor.RIGHT_TOP),
    LEFT_BOTTOM(Anchor.LEFT_BOTTOM),
    RIGHT_BOTTOM(Anchor.RIGHT_BOTTOM),
    LEFT_CENTER(Anchor.LEFT_CENTER),
    RIGHT_CENTER(Anchor.RIGHT_CENTER);

    enum Anchor {
        LEFT_TOP(0),
        RIGHT_TOP(1),
        LEFT_BOTTOM(2),
        RIGHT_BOTTOM(3),
        LEFT_CENTER(4),
        RIGHT_CENTER(5);

        private final int index;

        Anchor(int index) {
            this.index = index;
        }
    }

    private final Anchor anchor;

    PanelPosition(Anchor anchor) {
        this.anchor = anchor;
    }

    public boolean isTop() {
        return anchor == Anchor.LEFT_TOP || anchor == Anchor.RIGHT_TOP;
    }

    public boolean isBottom() {
        return anchor == Anchor.LEFT_BOTTOM || anchor == Anchor.RIGHT_BOTTOM;
    }

    public boolean isCenter() {
        return anchor == Anchor.LEFT_CENTER || anchor == Anchor.RIGHT_CENTER;
    }

    public boolean isLeft() {
        return anchor == Anchor.LEFT_TOP || anchor == Anchor.LEFT_BOTTOM || anchor == Anchor.LEFT_CENTER;
    }

    public boolean isRight() {
        return anchor == Anchor.RIGHT_TOP || anchor == Anchor.RIGHT_BOTTOM || anchor == Anchor.RIGHT_CENTER;
    }

    /**
     * Never returns a center position.
     */
    public static PanelPosition fromFlags(boolean left, boolean top) {
        return top ? (left ? LEFT_TOP : RIGHT_TOP) : (left ? LEFT_BOTTOM : RIGHT_BOTTOM);
    }

    /**
     * The screen splits at half its width. A point within panelHeight of the top is top, within
     * panelHeight of the bottom is bottom, and otherwise center. A panelHeight of 0 becomes a
     * quarter of the screen height, so on a 1000 x 2000 screen y 300 is top, 1200 is center and
     * 1600 is bottom.
     */
    public static PanelPosition fromPosition(int x, int y, int screenWidth, int screenHeight, int panelHeight) {
        if (panelHeight == 0)
            panelHeight = screenHeight / 4;
        boolean isLeftSide = x < screenWidth / 2;
        return isLeftSide ? (y < panelHeight ? LEFT_TOP : (y < screenHeight - panelHeight ? LEFT_CENTER : LEFT_BOTTOM)) :
                y < panelHeight ? RIGHT_TOP : (y < screenHeight - panelHeight ? RIGHT_CENTER : RIGHT_BOTTOM);
    }
}
