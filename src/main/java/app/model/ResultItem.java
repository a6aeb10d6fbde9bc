/*
 * Data holder for one result entry; ApiHelper.parseResultItems fills all five string fields from a
 * single JSON object in one pass.
 */
package app.model;

public class ResultItem {
    String value;
    String name;
    String imageUrl;
    String textCustom;
    /**
     * extra is read from a JSON key taken from the shared API string table, not from a fixed
     * literal.
     */
    String extra;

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

    public String getTextCustom() {
        return textCustom;
    }

    public void setTextCustom(String textCustom) {
        this.textCustom = textCustom;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
