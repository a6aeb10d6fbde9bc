/*
 * Holds a title, a description and an Android Bitmap; description can be set but has no getter
 * here, and setImage stores the bitmap reference itself.
 */
package app.model;

import android.graphics.Bitmap;

public class Picture {
    String title;
    String description;
    Bitmap image;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setDescription(String description) {
        this.description = description;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }
}
