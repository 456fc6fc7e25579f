/*
 * Holds one named integer; both fields are public and mutable.
 */
package unnamed;

public final class Variable
{
  public String name;
  public int value;
}
