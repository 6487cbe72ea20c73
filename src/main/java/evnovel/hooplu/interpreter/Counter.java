/*
 * Mutable int counter that starts at zero or at a given value. increment(int) adds any amount, so
 * UNLOCK lowers it, and getValue and intValue return the same number.
 */
package evnovel.hooplu.interpreter;

public class Counter {

  static public final int LOCK  = 1;
  static public final int UNLOCK = -1;
  
  int c;
  
  public Counter(){
    c = 0;
  }
  
  public Counter(int start){
    c = start;
  }
  
  public void increment(){
    c++;
  }

  public void increment(int i){
    c += i;
  }

  public int getValue(){
    return c;
  }
  
  public int intValue(){
    return c;
  }


}
