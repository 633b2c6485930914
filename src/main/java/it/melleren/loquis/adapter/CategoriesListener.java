/*
 * Callbacks for a category's like button, which is passed along, and its image.
 */
package it.melleren.loquis.adapter;

import androidx.appcompat.widget.AppCompatImageButton;

import it.melleren.loquis.model.Category;

public interface CategoriesListener {
    void onClick(Category category, AppCompatImageButton btn);
    void onImageClick(Category category);
}
