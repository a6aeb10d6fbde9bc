/*
 * Plain data holder for one filter entry: a value, a display name and an image address, filled by
 * ApiHelper.parseFilters from JSON.
 */
package app.model;

public class Filter {
    String value;
    String name;
    String imageUrl;

    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
