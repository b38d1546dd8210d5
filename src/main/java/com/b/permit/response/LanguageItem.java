package com.b.permit.response;

/**
 * An entry of a language combo: the language code and its name as shown in the combo.
 */
public class LanguageItem {

    private final String code;
    private final String name;

    public LanguageItem(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getLanguageCode() {
        return code;
    }

    public String getLanguage() {
        return code;
    }

    /** The combo shows the name. */
    @Override
    public String toString() {
        return name;
    }
}
