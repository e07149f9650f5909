/* Stand-in for com.baoyz.swipemenulistview (not served by any registry): fills a SwipeMenu for each row. */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
