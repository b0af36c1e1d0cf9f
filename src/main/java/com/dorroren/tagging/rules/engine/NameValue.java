package com.dorroren.tagging.rules.engine;

/**
 * A display name and the value it stands for (an option of a selection constraint).
 */
public class NameValue {

  private final String name;
  private final String value;

  public NameValue(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  /**
   * Both fields take part and either may be null, so instances work as set or map keys.
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NameValue)) return false;
    NameValue nv = (NameValue) o;
    return (name == null ? nv.name == null : name.equals(nv.name)) && (value == null ? nv.value == null : value.equals(nv.value));
  }

  @Override
  public int hashCode() {
    // The name's hash times 31 plus the value's hash, with null counting as 0.
    return (name == null ? 0 : name.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
  }

  @Override
  public String toString() {
    return "NameValue [name=" + name + ", value=" + value + "]";
  }
}
