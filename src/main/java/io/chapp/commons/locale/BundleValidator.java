/*
 * Checks, for one Bundle annotation, that the default properties file and each required locale's
 * file can be read from the classpath, hold every key of the default file, and have message
 * patterns whose arguments match the default in count and kind. isValid drives the work: the
 * default file is checked first and records each key's argument kinds in parameterTypes, then
 * every locale file is compared against that map. Problems are reported as compiler errors on the
 * annotated element through the Messager, and the getters expose the target names and the recorded
 * kinds.
 */
package io.chapp.commons.locale;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Element;
import javax.tools.Diagnostic;

class BundleValidator {

    private final Bundle annotation;

    private final Element annotatedElement;

    private final Messager messager;

    /**
     * Boxed so that null means not yet computed; the first result is cached, so files are read and
     * errors reported only once per validator.
     */
    private Boolean valid;

    /**
     * Maps each default key to the kinds of its arguments in index order, e.g. "{0,number} of {1}"
     * gives ["Number", "Object"]; it is filled only while the default file is checked.
     */
    private Map<String, List<String>> parameterTypes = new HashMap<>();

    BundleValidator(Bundle annotation, Element annotatedElement, Messager messager) {
        this.annotation = annotation;
        this.annotatedElement = annotatedElement;
        this.messager = messager;
    }

    public boolean isValid() {
        if (valid != null) {
            return valid;
        }

        // The default must come first because it fills parameterTypes, which the locale checks
        // read; the && skips all locales when the default fails.
        valid = validateDefaultBundle() && validateRequiredLocales();

        return valid;
    }

    private boolean validateDefaultBundle() {
        return validateBundle(null);
    }

    private boolean validateRequiredLocales() {
        // Keeps looping after a failure so every broken locale reports its own errors in one run.
        boolean success = true;

        for (String locale : annotation.requiredLocales()) {
            if (! validateBundle(locale)) {
                success = false;
            }
        }

        return success;
    }

    private boolean validateBundle(String localeName) {
        // A null name stands for the default file; "default" is only a label used in messages.
        final String locale = localeName == null ? "default" : localeName;
        String bundlePath = getBundleName();

        if (localeName != null) {
            bundlePath = bundlePath + "_" + locale;
        }

        // load bundle from path to make sure, it's readable
        String resourcePath = "/" + bundlePath + ".properties";

        InputStream resourceBundle = getClass().getResourceAsStream(resourcePath);
        if (resourceBundle == null) {
            error("Missing locale '" + locale + "' for resource bundle '" + getBundleName() + "'");
            return false;
        }

        Properties properties = new Properties();

        boolean storeFormats;

        try {
            // The inner finally closes the stream even when load fails; an IOException from either
            // load or close ends in the catch below.
            try {
                properties.load(resourceBundle);
            }
            finally {
                resourceBundle.close();
            }

            // Only the default file stores argument kinds; locale files are compared against them.
            storeFormats = localeName == null;
        }
        catch (IOException e) {
            error("Invalid Format for resource bundle '" + getBundleName() + "' with locale '" + locale + "': " + e.getMessage());
            return false;
        }

        return validateBundle(properties, locale, storeFormats);
    }

    private boolean validateBundle(Properties properties, String locale, boolean storeFormats) {
        // validate bundle
        boolean success = true;

        // Keys come from the default file, so extra keys in a locale pass unchecked; a missing key
        // skips the argument check for that key.
        for (Map.Entry<Object, Object> entry : getDefaultEntries().entrySet()) {
            final String key = entry.getKey().toString();

            // first, assert this locale has the entry
            // if the entry is not present, fail and continue
            if (!isEntryPresent(properties, key, locale)) {
                success = false;
                continue;
            }

            // now check the parameters used by the entry
            if (!isEntryValid(key, properties.getProperty(key), locale, storeFormats)) {
                success = false;
            }
        }

        // return false if something failed
        return success;
    }

    private boolean isEntryValid(String key, String message, String locale, boolean storeFormats) {
        try {
            MessageFormat messageFormat = new MessageFormat(message);

            // collect expected types of formats
            List<String> types = new ArrayList<>();
            // getFormatsByArgumentIndex has one slot per index up to the highest one used, null
            // for a plain {n}, so "{2}" alone yields three "Object" entries.
            for (Format format : messageFormat.getFormatsByArgumentIndex()) {
                types.add(getType(format));
            }

            if (storeFormats) {
                parameterTypes.put(key, types);
                return true;
            }
            else if (areParametersValid(parameterTypes.get(key), types, locale, key)) {
                return true;
            }

            return false;

        }
        catch (IllegalArgumentException e) {
            // A malformed pattern such as an unclosed brace makes MessageFormat throw; it is
            // reported here instead of aborting the processor.
            error("Invalid pattern for entry '" + key + "' in resource bundle '" + getBundleName() + "' with locale '" + locale + "': " + e.getLocalizedMessage());
            return false;
        }
    }

    private boolean areParametersValid(List<String> expectedTypes, List<String> realTypes, String locale, String key) {

        // Slots are compared by argument index, so "{0} {1}" matches "{1} {0}", but "{0}" against
        // "{0} {1}" fails on count.
        if (expectedTypes.size() != realTypes.size()) {
            error("Parameter count mismatch in message '" + key + "' of resource bundle '" + getBundleName() + "'.\nThe '" + locale + "' expects " + realTypes.size() + " parameters but the default locale expects " + expectedTypes.size() + " parameters.");
            return false;
        }

        boolean success = true;

        for (int i = 0; i < expectedTypes.size(); i++) {
            final String actual = realTypes.get(i);
            final String expected = expectedTypes.get(i);

            // Every index is checked, so all mismatches in one message are reported rather than
            // only the first.
            if (!actual.equalsIgnoreCase(expected)) {
                error("Parameter type mismatch in message '" + key + "' of resource bundle '" + getBundleName() + "'.\nDefault locale: " + expected + "\n" + locale + ": " + actual);
                success = false;
            }
        }

        return success;
    }

    private boolean isEntryPresent(Properties properties, String key, String locale) {
        if (!properties.containsKey(key)) {
            error("Missing entry '" + key + "' for required locale '" + locale + "' for resource bundle '" + getBundleName() + "'");
            return false;
        }

        return true;
    }

    /**
     * ChoiceFormat is a NumberFormat, so "{0,choice,...}" yields "Number"; null slots from a plain
     * {n} fall through to "Object".
     */
    private String getType(Format format) {

        if (format instanceof DateFormat) {
            return "Date";
        }
        else if (format instanceof NumberFormat) {
            return "Number";
        }

        return "Object";
    }

    public String getBundleName() {
        return annotation.bundleName();
    }

    public String getTargetQualifiedClassName() {
        return annotation.className();
    }

    public String getTargetPackage() {
        // "a.b.Msg" gives "a.b"; a name without a dot has no package and yields null.
        int index = annotation.className().lastIndexOf('.');
        if (index == -1) {
            return null;
        }

        return annotation.className().substring(0, index);
    }

    public Map<String, List<String>> getParameterTypes() {
        return parameterTypes;
    }

    public String getTargetClassName() {
        // Without a dot the index is -1, so substring(0) returns the whole name.
        int index = annotation.className().lastIndexOf('.');
        return annotation.className().substring(index + 1);
    }

    public void info(String message) {
        messager.printMessage(Diagnostic.Kind.NOTE, message, annotatedElement);
    }

    public void error(String message) {
        error(message, annotatedElement);
    }

    public void error(String message, Element element) {
        messager.printMessage(Diagnostic.Kind.ERROR, message, element);
    }

    /**
     * Reads the default file anew on each call; a missing or unreadable file is reported and an
     * empty Properties is returned, which leaves callers no keys to check.
     */
    public Properties getDefaultEntries() {
        Properties entries = new Properties();

        // find default bundle
        InputStream stream = getClass().getResourceAsStream("/" + getBundleName() + ".properties");
        if (stream == null) {
            error("No default resource bundle found for name '" + getBundleName() + "'");
        }
        else {
            try {
                try {
                    entries.load(stream);
                }
                finally {
                    stream.close();
                }
            }
            catch (IOException e) {
                error("Invalid contents for resource bundle: " + e.getMessage());
            }
        }

        return entries;
    }

}
