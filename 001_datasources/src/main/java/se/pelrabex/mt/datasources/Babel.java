package se.pelrabex.mt.datasources;

import java.util.ResourceBundle;

/**
 * Looks up the plug-in's texts in the Babel properties bundle.
 */
public class Babel {

    private static final Babel INSTANCE = new Babel();

    private final ResourceBundle bundle = ResourceBundle.getBundle(Babel.class.getName());

    public static Babel getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return bundle.getString(key);
    }
}
