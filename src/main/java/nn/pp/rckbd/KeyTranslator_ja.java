/*
 * Key translator for Japanese keyboards: the US table plus the Japanese keys, numbered from 108
 * in the order of their set-1 codes:
 *   108 Katakana/Hiragana (set-1 0x70): VK_KANA, VK_KANA_LOCK, VK_KATAKANA, VK_HIRAGANA,
 *       VK_JAPANESE_KATAKANA, VK_JAPANESE_HIRAGANA
 *   109 Ro (0x73): VK_BACK_SLASH and VK_UNDERSCORE
 *   110 Henkan (0x79): VK_CONVERT, and VK_INPUT_METHOD_ON_OFF as Java on X11 reports it
 *   111 Muhenkan (0x7b): VK_NONCONVERT
 *   112 Yen (0x7d): a key whose character is the yen sign, or VK_BACK_SLASH typing '|'
 * AWT reports both the Ro key and the Yen key as VK_BACK_SLASH; only the character tells them
 * apart. Unshifted, both type a backslash on a JIS layout, so sending Ro is right; shifted, the
 * Yen key types '|', which is sent as Yen.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_ja extends KeyTranslator
{
    private static final Short YEN = Short.valueOf((short) 112);

    public KeyTranslator_ja(Locale locale)
    {
        super(locale);
        int any = KeyEvent.KEY_LOCATION_UNKNOWN;
        int[] kana = {
            KeyEvent.VK_KANA, KeyEvent.VK_KANA_LOCK, KeyEvent.VK_KATAKANA, KeyEvent.VK_HIRAGANA,
            KeyEvent.VK_JAPANESE_KATAKANA, KeyEvent.VK_JAPANESE_HIRAGANA
        };
        for (int i = 0; i < kana.length; i++)
        {
            put(kana[i], any, 108);
        }
        put(KeyEvent.VK_BACK_SLASH, any, 109);
        put(KeyEvent.VK_UNDERSCORE, any, 109);
        put(KeyEvent.VK_CONVERT, any, 110);
        put(KeyEvent.VK_INPUT_METHOD_ON_OFF, any, 110);
        put(KeyEvent.VK_NONCONVERT, any, 111);
    }

    public Short translateKeyEvent(KeyEvent e)
    {
        if (e.getID() != KeyEvent.KEY_TYPED)
        {
            char c = e.getKeyChar();
            if (c == '\u00a5' || (c == '|' && e.getKeyCode() == KeyEvent.VK_BACK_SLASH))
            {
                return YEN;
            }
        }
        return super.translateKeyEvent(e);
    }
}
