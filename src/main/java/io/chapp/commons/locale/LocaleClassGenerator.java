/*
 * Renders the FreeMarker template "localized-class.ftl" with a caller's model into a Writer. The
 * constructors chain: the no-argument one builds a Configuration that loads templates from this
 * package's classpath folder, the next loads the template from it, and the last stores it.
 * Rendering errors are rethrown as IOException with the cause kept.
 */
package io.chapp.commons.locale;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

class LocaleClassGenerator {

    private final Template template;

    LocaleClassGenerator() throws IOException {
        this(new Configuration(Configuration.VERSION_2_3_23) {
            {
                // The instance initializer sets the loading path before the chained constructor
                // calls getTemplate.
                setClassForTemplateLoading(LocaleClassGenerator.class, "/io/chapp/commons/locale/");
            }
        });
    }

    LocaleClassGenerator(final Configuration configuration) throws IOException {
        this(configuration.getTemplate("localized-class.ftl"));
    }

    LocaleClassGenerator(final Template template) {
        this.template = template;
    }

    public void generate(Writer writer, Map<String, Object> model) throws IOException {
        try {
            template.process(model, writer);
        }
        catch (TemplateException e) {
            throw new IOException("Template Error: " + e.getMessage(), e);
        }
    }


}
