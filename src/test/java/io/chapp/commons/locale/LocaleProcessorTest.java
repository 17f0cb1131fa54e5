/*
 * Tests the processor end to end. compile writes a one-line class carrying the given annotation,
 * runs javac on it with the test run's own class path, and returns only the error messages. Each
 * test then checks one of two things: the generated class, loaded back and invoked by reflection,
 * or the exact errors together with the absence of the source file the processor would otherwise
 * have written.
 */
package io.chapp.commons.locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Compiles annotated classes with javac, which finds LocaleProcessor through its registration,
 * against the bundles in the test resources.
 */
class LocaleProcessorTest {

    /**
     * JUnit gives each test a new directory holding both the source written by compile and all of
     * javac's output. Generated sources land there too, because no separate source output
     * directory is set.
     */
    @TempDir
    Path out;

    @Test
    void generatesTheLocalizedClass() throws Exception {
        // An empty list means the bundle passed validation and Greetings was generated and
        // compiled into out.
        assertEquals(List.of(), compile("@Bundle(bundleName = \"greetings\", className = \"Greetings\", requiredLocales = \"de\")"));

        try (URLClassLoader loader = new URLClassLoader(new URL[] {out.toUri().toURL()})) {
            Class<?> type = loader.loadClass("Greetings");
            // getMethod throws if no method has that signature, so these calls check the parameter
            // types the processor derived: Object, Date and none.
            type.getMethod("greetingHello", Object.class);
            type.getMethod("due", Date.class);
            type.getMethod("bye");
            Object english = type.getConstructor(Locale.class).newInstance(Locale.ENGLISH);
            Object german = type.getConstructor(Locale.class).newInstance(Locale.GERMAN);
            // The same number 1234 is formatted with each locale's grouping separator, giving
            // 1,234 in English and 1.234 in German.
            assertEquals("You have 1,234 items left", type.getMethod("itemsLeft", Number.class).invoke(english, 1234));
            assertEquals("Du hast noch 1.234 Sachen", type.getMethod("itemsLeft", Number.class).invoke(german, 1234));
        }
    }

    @Test
    void reportsEachFaultOfTheRequiredLocales() throws IOException {
        List<String> errors = compile("@Bundle(bundleName = \"broken\", className = \"gen.Broken\", requiredLocales = {\"de\", \"fr\", \"it\"})");

        // Each of the three required locales has its own fault, and the errors are expected in the
        // order de, fr, it. An invalid bundle must leave no source file behind.
        assertEquals(3, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("Missing entry 'b' for required locale 'de' for resource bundle 'broken'"));
        assertTrue(errors.get(1).startsWith("Missing locale 'fr' for resource bundle 'broken'"));
        assertTrue(errors.get(2).startsWith("Parameter type mismatch in message 'a' of resource bundle 'broken'"));
        assertFalse(Files.exists(out.resolve("gen/Broken.java")));
    }

    /**
     * Each row gives a bundle name, one required locale and the start of the only error expected,
     * separated by the pipe delimiter.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "absent | de | Missing locale 'default' for resource bundle 'absent'",
        "broken | pt | Invalid pattern for entry 'a' in resource bundle 'broken' with locale 'pt'",
        "broken | es | Parameter count mismatch in message 'a' of resource bundle 'broken'",
        "broken | it | Parameter type mismatch in message 'a' of resource bundle 'broken'"
    })
    void rejectsAnInvalidBundle(String bundleName, String locale, String error) throws IOException {
        List<String> errors = compile("@Bundle(bundleName = \"" + bundleName + "\", className = \"gen.Broken\", requiredLocales = \"" + locale + "\")");

        assertEquals(1, errors.size(), errors.toString());
        // Only the start of the message is compared, so any text the validator adds after it does
        // not matter.
        assertTrue(errors.get(0).startsWith(error), errors.get(0));
        assertFalse(Files.exists(out.resolve("gen/Broken.java")));
    }

    @Test
    void handlesEachBundleOfBundlesAlone() throws IOException {
        // greetings is valid and broken fails for de. Only gen.Valid should therefore be written,
        // with exactly one error reported.
        List<String> errors = compile("@Bundles({@Bundle(bundleName = \"greetings\", className = \"gen.Valid\"),"
                + " @Bundle(bundleName = \"broken\", className = \"gen.Broken\", requiredLocales = \"de\")})");

        assertEquals(1, errors.size(), errors.toString());
        assertTrue(Files.exists(out.resolve("gen/Valid.java")));
        assertFalse(Files.exists(out.resolve("gen/Broken.java")));
    }

    /**
     * Compiles a class with the given annotation and returns the messages of javac's errors.
     */
    private List<String> compile(String annotation) throws IOException {
        Path source = Files.writeString(out.resolve("Annotated.java"), "import io.chapp.commons.locale.*;\n" + annotation + "\nclass Annotated {}\n");
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // The test run's class path lets javac find the annotations and the processor's
        // registration. -d sends class files into out.
        List<String> options = List.of("-classpath", System.getProperty("java.class.path"), "-d", out.toString());
        // The result of call is ignored, so failure shows only through the collected diagnostics.
        compiler.getTask(null, null, diagnostics, options, null, compiler.getStandardFileManager(null, null, null).getJavaFileObjects(source)).call();

        // Warnings and notes are dropped. Asking for Locale.ROOT keeps the message text from
        // depending on the machine's default locale.
        return diagnostics.getDiagnostics().stream()
                .filter(diagnostic -> diagnostic.getKind() == Diagnostic.Kind.ERROR)
                .map(diagnostic -> diagnostic.getMessage(Locale.ROOT))
                .collect(Collectors.toList());
    }

}
