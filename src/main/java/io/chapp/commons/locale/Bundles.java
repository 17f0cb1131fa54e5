package io.chapp.commons.locale;

/** bundle'ing a list of bundles */
public @interface Bundles {

    /**
     * Lets one element declare several bundles.
     */
    Bundle[] value();

}
