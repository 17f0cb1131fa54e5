package io.chapp.commons.locale;

/**
 * Tells the LocaleProcessor to create a localized class for the given
 * resource bundle. The default properties file and the properties files
 * of all required locales are validated against each other.
 */
public @interface Bundle {

    /**
     * the "logical" name of the bundle (without locale)
     *
     * @return the name of the bundle that should be used as base
     */
    String bundleName();

    /**
     * the qualified name of the destination class
     *
     * @return the value for the package and the class
     */
    String className();

    /**
     * the (optional) list of locale.toString() values of supported locales
     *
     * @return a list of values for the supported locales
     */
    String[] requiredLocales() default {};

}
