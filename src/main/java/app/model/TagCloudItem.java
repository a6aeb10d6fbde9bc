/*
 * Holds one tag cloud entry as parsed by ApiHelper.parseTagCloud; every field, counts, rank and
 * font size included, is kept as the string read from JSON.
 */
package app.model;

public class TagCloudItem {
    String expression;
    String resultCount;
    String counter;
    String rank;
    String hash;
    String fontSize;
    String fontColor;

    public String getExpression() {
        return expression;
    }
    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getResultCount() {
        return resultCount;
    }

    public void setResultCount(String resultCount) {
        this.resultCount = resultCount;
    }

    /**
     * counter, rank, hash, fontSize and fontColor are write-only in this class: they have setters
     * but no getters.
     */
    public void setCounter(String counter) {
        this.counter = counter;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
