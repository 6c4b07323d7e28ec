package com.dorrinia.workspace.translations;

/**
 * Marks texts for translation; the server answers them untranslated.
 */
public class NoopTranslator {

    private NoopTranslator() {
    }

    /**
     * @param text the text
     * @param context where the text is used
     * @return the text itself
     */
    public static String ENGINE_TRANSLATE(String text, String context) {
        return text;
    }
}
