/*
 * Callbacks for a category list request's start and for its end: status strings and the
 * categories.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Category;

public interface CategoryListCallback {
    void onStart();

    void onEnd(String status, String success, String message, ArrayList<Category> categories);
}
