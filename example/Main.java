import java.util.Date;
import java.util.Locale;

import io.chapp.commons.locale.Bundle;

/**
 * Prints every message of the bundle "greetings" in English and German through the class
 * Greetings, which the processor writes while javac compiles this file.
 */
@Bundle(bundleName = "greetings", className = "Greetings", requiredLocales = {"de"})
public class Main {

    public static void main(String[] args) {
        for (Locale locale : new Locale[] {Locale.ENGLISH, Locale.GERMAN}) {
            Greetings greetings = new Greetings(locale);
            System.out.println(greetings.greetingHello("Ada"));
            System.out.println(greetings.itemsLeft(1234));
            System.out.println(greetings.due(new Date()));
            System.out.println(greetings.bye());
        }
    }

}
