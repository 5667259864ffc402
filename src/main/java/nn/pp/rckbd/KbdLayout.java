/*
 * A hardware keyboard layout, known by its name (such as "pc105").
 */
package nn.pp.rckbd;

public class KbdLayout
{
    private final String name;

    public KbdLayout(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
