/*
 * Checks Category's lookups against the categories loaded at start-up: a known id decides, the
 * name is tried when the id is unknown, and any miss returns one shared unknown category.
 */
package com.selnerix.lyke.data.geo_data_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.selnerix.lyke.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Category.init has run in the application's start-up, from the categories asset.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {

    private static final String COFFEE_ID = "4bf58dd8d48988d1e0931735";

    @Test
    public void idLookupWinsAndNameIsTheFallback() {
        Category coffee = Category.getCategoryById(COFFEE_ID);
        assertEquals("Coffee", coffee.getName());
        assertEquals("category_coffee", coffee.getFileName());
        // A known id wins over a different name and returns the same instance.
        assertSame(coffee, Category.getCategory(COFFEE_ID, "Bar"));
        assertEquals("Bar", Category.getCategory("no such id", "Bar").getName());
    }

    @Test
    public void unknownKeysGiveTheSharedUnknownCategory() {
        Category unknown = Category.getCategory("no such id", "no such name");
        // The unknown category has id "0" and the question-mark drawable.
        assertEquals("0", unknown.getId());
        assertEquals(R.drawable.question_mark, unknown.getResourceId());
        assertSame(unknown, Category.getCategoryById(null));
        // "Coffee shop" is not taken for Coffee, and a null id is a miss as well.
        assertSame(unknown, Category.getCategoryByName("Coffee shop"));
    }
}
