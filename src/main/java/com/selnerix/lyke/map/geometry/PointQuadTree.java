package com.selnerix.lyke.map.geometry;

/**
 * A quad tree of items at DoublePoints. Adding, clearing and searching by Bounds are the
 * maps-utils tree's; its depth cap keeps many items on one point from splitting without end.
 */
public class PointQuadTree<T extends PointQuadTree.Item>
        extends com.google.maps.android.quadtree.PointQuadTree<T> {

    public interface Item extends com.google.maps.android.quadtree.PointQuadTree.Item {
        @Override
        DoublePoint getPoint();
    }

    /**
     * The tree covers minX to maxX and minY to maxY; points outside it are not added.
     */
    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        super(minX, maxX, minY, maxY);
    }
}
