<#-- The localized class of one bundle. Model: packageName (absent for the default package),
     className, bundleName and parameterTypes (each key of the default bundle with the type names
     of its arguments: Number, Date or Object). -->
<#if packageName??>
package ${packageName};

</#if>
/**
 * The messages of the resource bundle "${bundleName?j_string}" in the locale given to the constructor.
 */
public class ${className} {

    private final java.util.Locale locale;

    private final java.util.ResourceBundle bundle;

    public ${className}(java.util.Locale locale) {
        this.locale = locale;
        this.bundle = java.util.ResourceBundle.getBundle("${bundleName?j_string}", locale,
                java.util.ResourceBundle.Control.getNoFallbackControl(java.util.ResourceBundle.Control.FORMAT_PROPERTIES));
    }
<#list parameterTypes?keys?sort as key>
<#-- Drops the characters that cannot stand in an identifier and upper-cases the letter after them. -->
<#assign parts = key?split(r"[^\p{javaJavaIdentifierPart}]+", "r")>

    public String <#list parts as part>${part?is_first?then(part, part?cap_first)}</#list>(<#list parameterTypes[key] as type><#if type == "Date">java.util.Date<#else>java.lang.${type}</#if> arg${type?index}<#sep>, </#list>) {
        return new java.text.MessageFormat(bundle.getString("${key?j_string}"), locale).format(new Object[] {<#list parameterTypes[key] as type>arg${type?index}<#sep>, </#list>});
    }
</#list>
}
