package com.huawei.communicate.util.mrbtalc.bean;

/**
 * A key/value attribute of a span, with the type of its value ("STRING", "i4", "i8").
 */
public class BinaryAnnotation {

    private String key;

    private String value;

    private String annotationType;

    /**
     * Returns the key.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key.
     *
     * @param key the key
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the value.
     *
     * @return the value as text
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value.
     *
     * @param value the value as text
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value type.
     *
     * @return "STRING", "i4" or "i8"
     */
    public String getAnnotationType() {
        return annotationType;
    }

    /**
     * Sets the value type.
     *
     * @param annotationType "STRING", "i4" or "i8"
     */
    public void setAnnotationType(String annotationType) {
        this.annotationType = annotationType;
    }
}
