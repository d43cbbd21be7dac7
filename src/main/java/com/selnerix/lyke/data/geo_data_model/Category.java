/*
 * Loads place categories from the foursquare_categories.json asset into two static lookup maps,
 * one keyed by id and one by name, and resolves each entry's icon file name to a drawable resource
 * id. init must run before the lookups can find anything. Until then, and for any id or name that
 * was not loaded, getCategory, getCategoryById and getCategoryByName return the single shared
 * UNKNOWN_CATEGORY instance. getCategory tries the id map first and falls back to the name map.
 */
package com.selnerix.lyke.data.geo_data_model;

import android.content.Context;

import com.selnerix.lyke.R;
import com.selnerix.lyke.utils.LykeLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category {

    private String id; // id from Foursquare API
    private String name; // unified name of the group (may be not the same as Foursquare name)
    private String fileName; // fileName of the icon
    private int resourceId; // resourceId of the icon

    /**
     * Reads the whole asset into one buffer, then walks the categories.category array in the JSON.
     * Entries go into both maps as they are parsed. If an IOException or JSONException stops the
     * loop, the categories already read stay available and the rest resolve to UNKNOWN_CATEGORY.
     */
    public static void init(Context context) {
        String packageName = context.getPackageName();

        try {
            InputStream is = context.getAssets().open("foursquare_categories.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer, "UTF-8");
            JSONObject root = new JSONObject(json);
            JSONArray jsonCategories = (JSONArray)((JSONObject)root.get("categories")).get("category");
            for (int i = 0; i < jsonCategories.length(); i++) {
                JSONObject jsonCategory = (JSONObject)jsonCategories.get(i);
                String id = jsonCategory.get("id").toString();
                String name = jsonCategory.get("name").toString();
                String fileName = jsonCategory.get("fileName").toString();
                // Resources.getIdentifier returns 0 when no drawable with this name exists in the
                // package, so resourceId can be 0.
                int resourceId = context.getResources().getIdentifier(fileName, "drawable", packageName);

                Category category = new Category(id, name, fileName, resourceId);
                // A repeated id or name replaces the earlier entry in that map, so the name map
                // keeps the last category listed under a shared name.
                CATEGORIES_BY_ID.put(id, category);
                CATEGORIES_BY_NAME.put(name, category);
            }
        }
        catch (IOException | JSONException e) {
            LykeLog.d("foursquare categories parsing error ", e);
        }
    }

    /**
     * Get category from map
     * @param id categoryId
     * @param name group name
     * @return category if found, UNKNOWN_CATEGORY otherwise
     */
    public static Category getCategory(String id, String name) {
        Category category = getCategoryById(id);
        // Comparing by identity works because both lookups return the same UNKNOWN_CATEGORY object
        // on a miss. For example, getCategory("", "") yields UNKNOWN_CATEGORY unless some loaded
        // entry has an empty id or name.
        if (category == UNKNOWN_CATEGORY) {
            category = getCategoryByName(name);
        }

        return category;
    }

    public static Category getCategoryById(String id) {
        Category category = CATEGORIES_BY_ID.get(id);
        if (category == null) {
            category = UNKNOWN_CATEGORY;
        }
        return category;
    }

    public static Category getCategoryByName(String name) {
        Category category = CATEGORIES_BY_NAME.get(name);
        if (category == null) {
            category = UNKNOWN_CATEGORY;
        }
        return category;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    private Category()  {}

    private Category(String id, String name, String fileName, int resourceId) {
        this.id = id;
        this.name = name;
        this.fileName = fileName;
        this.resourceId = resourceId;
    }

    // constants
    private static final Map<String, Category> CATEGORIES_BY_ID = new HashMap<>();
    private static final Map<String, Category> CATEGORIES_BY_NAME = new HashMap<>();
    private static final Category UNKNOWN_CATEGORY = new Category("0", "Unknown category", "Unknown category", R.drawable.question_mark);

}
