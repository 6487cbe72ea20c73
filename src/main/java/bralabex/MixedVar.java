package bralabex;

/*
 * Utility class for storing a named value as int, double and string
 */

class MixedVar
{
  String name;
  double d;
  String s;
  int    i;

  public MixedVar(String n,String v) {
    name=n;
    setValue(v);
    }

  public MixedVar(String n,double v) {
    name=n;
    setValue(v);
    }

  public MixedVar(String n,int v) {
    name=n;
    setValue(v);
    }

  /**
   * Keeps the three views of the value consistent, with the double and string forms derived from
   * the int.
   */
  public void setValue(int v) {
    i=v;
    d=(double)v;
    s=Integer.toString(v);
    }

  public void setValue(double v) {
    d=v;
    // The cast truncates toward zero, so 2.99 gives 2, and the string is rounded to two decimals,
    // so it gives "2.99".
    i=(int)v;
    s=String.format("%.2f",v);
    }

  public void setValue(String v) {
    // Strings that are not numbers throw NumberFormatException here, before any field is changed;
    // the int is truncated toward zero as in setValue(double).
    d=Double.parseDouble(v);
    i=(int)d;
    s=v;
    }

  public String getName() {
    return name;
    }

  public int getValueAsInt() {
    return i;
    }

  public double getValueAsDouble() {
    return d;
    }

  public String getValueAsString() {
    return s;
    }

  } // MixedVar
