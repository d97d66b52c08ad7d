package gov.welbelio.nls.playbackengine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The <code>NavPoint</code> object represents a single navPoint element in the nav document.
 * it contains only playOrder id since we make the assumption that the nav elements are pre-ordered
 * * see http://www.daisy.org/z3986/structure/2005-3/Z3986-2005-3.html#NavigationControlFileStructure
 * for more details on the nav file
 *
 */

public class NavPoint extends NavElement {

    private NavPoint parent;
    private List<NavPoint> children;
    // the position within a given level such a top level or sub level
    private int positionWithinLevel = 0;
    /**
     * Hides NavElement.level; the overridden accessors below read and write this field only.
     */
    private int level = 0;
    private String pageRefId;
    private boolean isCurrentlyReading;
    private boolean closed;

    public NavPoint() {

    }

    public NavPoint getFirstChild() {
        if (children != null && children.size() > 0) {
            return children.get(0);
        }
        return null;
    }

    /**
     * The list is created on first add, so getChildren returns null until then.
     */
    public void addChild(NavPoint child) {
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        this.children.add(child);
    }

    public String getSmilFileName() {
        if (smilFileNameAndId != null) {
            // "ch1.smil#p12" gives "ch1.smil". A value without '#' comes back whole.
            String[] tokens = smilFileNameAndId.split("#");
            if (tokens != null) {
                return tokens[0];
            }
        }
        return "";

    }

    /**
     * "ch1.smil#p12" gives "p12". A value without '#' gives "".
     */
    public String getSmilFileRefId() {
        if (smilFileNameAndId != null) {
            String[] tokens = smilFileNameAndId.split("#");
            if (tokens != null && tokens.length > 1) {
                return tokens[1];
            }
        }

        return "";

    }

    public NavPoint getParent() {
        return parent;
    }

    public void setParent(NavPoint parent) {
        this.parent = parent;
    }

    public List<NavPoint> getChildren() {
        return children;
    }

    public void setChildren(List<NavPoint> children) {
        this.children = children;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    public boolean hasChildren() {
        return (children != null && children.size() > 0);
    }

    // uses its parent and search on what its position within that parent
    public int getPositionWithinParent() {

        // Stays -1 when there is no parent or this point is not among its children. equals is not
        // overridden here, so the match is by identity.
        int zeroBasedArrayPosition = -1;

        NavPoint parent = this.getParent();
        if (parent != null && parent.children != null && parent.children.size() > 0) {

            for (int i = 0; i < parent.children.size(); i++) {
                NavPoint child = parent.children.get(i);
                if (this.equals(child)) {
                    zeroBasedArrayPosition = i;
                    break;
                }
            }

        }

        return zeroBasedArrayPosition;
    }

    public int getListParentPosition() {
        NavPoint thisPoint = this;

        // this could be any level we start with
        int zeroBasedArrayPosition = -1;
        // if we started with level 1 then we know that this the position.
        // we don't climb any further
        while (thisPoint != null && thisPoint.getLevel() > 1) {
            zeroBasedArrayPosition = thisPoint.getPositionWithinParent();
            thisPoint = thisPoint.getParent();
        }
        return zeroBasedArrayPosition;
    }

    /*
    * return an arraylist of integers that represent the positions of this navpoint within its chain or parents,
    * starting with this navpoint and ending with the position of its top level ancestor within its level.
    * For example if it was the 5th child within its parent who was the second child of its grandparent
    * who was the 3rd top level point, then this method would return list (5,2,3)
    *
    *
    * */
    public ArrayList<Integer> getHierarchialPositionsInTree() {

        ArrayList<Integer> positions = new ArrayList<Integer>();

        NavPoint thisPoint = this;

        NavPoint parent = thisPoint.getParent();
        getParent();

        // A top-level point yields a single entry, its stored positionWithinLevel.
        if (parent == null) {
            positions.add(getPositionWithinLevel());
        } else {
            if (parent.children != null && parent.children.size() > 0) {

                for (int i = 0; i < parent.children.size(); i++) {
                    NavPoint child = parent.children.get(i);
                    if (thisPoint.equals(child)) {
                        NavPoint grandParent = parent.getParent();
                        // Child entries are zero-based indices. Only the top ancestor's entry
                        // comes from positionWithinLevel.
                        positions.add(i);
                        if (grandParent == null) {
                            // we added the literal position within its own level as the most beginning
                            // entry point for the skip action (like in a double swipe case)
                            positions.add(parent.getPositionWithinLevel());
                            break;
                        } else {
                            // climb one level and restart the search within the grandparent's children
                            i = -1;
                            thisPoint = parent;
                            parent = grandParent;
                        }
                    }

                }
            }
        }

        // If a point is missing from its parent's children, the list holds only the levels found
        // before that.
        return positions;
    }

    public int getPositionWithinLevel() {
        return positionWithinLevel;
    }

    public void setPositionWithinLevel(int positionWithinLevel) {
        this.positionWithinLevel = positionWithinLevel;
    }

    public String getPageRefId() {
        return pageRefId;
    }

    public void setPageRefId(String pageRefId) {
        this.pageRefId = pageRefId;
    }

    public boolean isCurrentlyReading() {
        return isCurrentlyReading;
    }

    public void setCurrentlyReading(boolean isCurrentlyReading) {
        this.isCurrentlyReading = isCurrentlyReading;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
