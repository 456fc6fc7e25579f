package unnamed;

/**
 * Text/number pair with public fields and no behaviour.
 */
public final class NamedValue
{
  public String text;
  public int value;
}
