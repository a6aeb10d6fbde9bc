/*
 * Mutable record of a key, an integer priority and a code; priority is 0 until setPriority is
 * called, and nothing here orders options by it.
 */
package app.model;

public class Option {
    String key;
    int priority;
    String code;

    public String getKey() {
        return key;
    }
    public void setKey(String key) {
        this.key = key;
    }

    public int getPriority() {
        return priority;
    }
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
}
