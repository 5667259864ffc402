/*
 * The video encoding parameters, handed to the device unchanged after login.
 */
package app.remoteconsole;

public class EncodingSettings
{
    public boolean hw;
    public String selEnc;
    public String fixEnc;
    public String advEncCR;
    public String advEncCD;

    public EncodingSettings(boolean hw, String selEnc, String fixEnc, String advEncCR,
        String advEncCD)
    {
        this.hw = hw;
        this.selEnc = selEnc;
        this.fixEnc = fixEnc;
        this.advEncCR = advEncCR;
        this.advEncCD = advEncCD;
    }
}
