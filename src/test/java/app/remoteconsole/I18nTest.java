/*
 * Checks that I18n gives German texts and returns the key itself for unknown texts or an unknown
 * language. English is restored after each test because the language is set through a static call.
 */
package app.remoteconsole;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class I18nTest
{
    @After
    public void english()
    {
        I18n.setLanguage("en");
    }

    @Test
    public void germanTextsAndFallbackToKey()
    {
        I18n.setLanguage("de");
        assertEquals("Fernkonsole verbunden!", I18n.translate("Remote Console connected!"));
        assertEquals("no such text", I18n.translate("no such text"));
        I18n.setLanguage("xx");
        assertEquals("Remote Console connected!", I18n.translate("Remote Console connected!"));
    }
}
