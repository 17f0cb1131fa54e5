/*
 * Runs inside javac as an annotation processor. For each Bundle found in a round, whether written
 * directly or inside a Bundles container, it first asks a BundleValidator whether the bundle is
 * valid. If it is, it passes a name-keyed model to LocaleClassGenerator, which writes one new
 * source file. Errors reach the compiler through the Messager handed to the validator.
 */
package io.chapp.commons.locale;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;

/**
 * Validates every Bundle, alone or inside Bundles, and writes the localized class of each valid one.
 */
@SupportedAnnotationTypes({"io.chapp.commons.locale.Bundle", "io.chapp.commons.locale.Bundles"})
public class LocaleProcessor extends AbstractProcessor {

    @Override
    public SourceVersion getSupportedSourceVersion() {
        // Declaring the newest source level of the running javac keeps javac from warning that the
        // processor lags behind the code being compiled.
        return SourceVersion.latestSupported();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        for (Element element : roundEnv.getElementsAnnotatedWith(Bundle.class)) {
            process(element.getAnnotation(Bundle.class), element);
        }

        for (Element element : roundEnv.getElementsAnnotatedWith(Bundles.class)) {
            for (Bundle bundle : element.getAnnotation(Bundles.class).value()) {
                // Each entry of the container gets its own validator and file, so one invalid
                // entry does not stop its siblings.
                process(bundle, element);
            }
        }

        // Returning true claims both annotation types, so no other processor is asked to handle
        // them.
        return true;
    }

    private void process(Bundle bundle, Element element) {
        BundleValidator validator = new BundleValidator(bundle, element, processingEnv.getMessager());
        if (!validator.isValid()) {
            return;
        }

        Map<String, Object> model = new HashMap<>();
        model.put("packageName", validator.getTargetPackage());
        model.put("className", validator.getTargetClassName());
        model.put("bundleName", validator.getBundleName());
        model.put("parameterTypes", validator.getParameterTypes());

        // The annotated element is named as the originating element of the new file, and
        // try-with-resources closes the writer even when generation throws.
        try (Writer writer = processingEnv.getFiler().createSourceFile(validator.getTargetQualifiedClassName(), element).openWriter()) {
            new LocaleClassGenerator().generate(writer, model);
        }
        catch (IOException e) {
            // A write failure becomes a compiler error instead of an exception escaping the
            // processor.
            validator.error("Could not write class '" + validator.getTargetQualifiedClassName() + "': " + e.getMessage());
        }
    }

}
