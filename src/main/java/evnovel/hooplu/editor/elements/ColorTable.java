package evnovel.hooplu.editor.elements;

import java.awt.Color;

/**
 * Farbtabelle, welche die Standard-Farben der Rumpf-Anweisungen definiert. Alle Farben sind im RGB-System
 * gesetzt (wie in HTML). Sie können mit der Methode
 * <code>colorToHTML</code> mit zweistelligen Zahlen im Hexadezimal-System für die Verwendung in HTML umgewandelt
 * werden.
 */
public class ColorTable
{
  /**
   * Standard-Farbtabelle
   */
  static ColorTable stdCT = new ColorTable();
  /**
   * Hintergrund-Farbe im Körper einer Methode, Rahmen der Codezeilen der Methoden-Klasse, in KArtenregister im
   * Koordinatensystem am Klassen- und Methoden-Objekt. Heller Gelbton, (255, 253, 216).
   */
  protected Color methodBG = new Color(255, 253, 216);
  /**
   * Farbe der Methoden-Klammer und für die Zeilen zwischen den mit ihm verbundenen Zeilentafeln.
   * Goldbraun, (188, 175, 148).
   */
  protected Color methodDelimiter = new Color(188, 175, 148);
  /**
   * Farbe der Verwaltungsanzeige in Kartenregistern des Editors. Bräunliches Grau: (244, 227, 192).
   */
  protected Color statusField =  new Color(244, 227, 192);
  /**
   * Rahmenfarbe des Parts im if-Block jeweils die nicht-abweichende Bedingung. Gelb, (252, 255, 127).
   */
  protected Color ifBlock1 = new Color(252, 255, 127);
  /**
   * Hintergrundfarbe des Parts im if-Block mit der alternativen Bedingung. Helles Gelb, (255, 253, 216).
   */
  protected Color ifBlock2 = new Color(255, 253, 216);
  /**
   * Rahmenfarbe des Bereichs des Schleifenkopfs in der for-Schleife. Grünlich, (210, 226, 113).
   */
  protected Color forBlock1 = new Color(210, 226, 113);
  /**
   * Hintergrundfarbe des Bereichs des Schleifenrumpfs in der for-Schleife. Hellgrün, (234, 249, 124).
   */
  protected Color forBlock2 = new Color(234, 249, 124);
  /**
   * Blau, (201, 223, 255).
   */
  protected Color whileBlock1 = new Color(201, 223, 255);
  /**
   * Blau, (226, 236, 255).
   */
  protected Color whileBlock2 = new Color(226, 236, 255);
  /**
   * Cyan, (186, 241, 255).
   */
  protected Color doBlock1 = new Color(186, 241, 255);
  /**
   * Cyan, (226, 250, 255).
   */
  protected Color doBlock2 = new Color(226, 250, 255);
  /**
   * Warn-Farbe für Anzeigen an Stellen, an denen ein Fehler auftrat.
   */
  protected Color error = new Color(255, 220, 132);
  /**
   * Inaktive Anzeige bei Elementen.
   */
  protected Color inactiv = new Color(239, 236, 236);
  /**
   * Farbe bei der Anzeige von Objekten in Codezeilen.
   */
  protected Color objects = new Color(51, 102, 0);
  /**
   * Farbe bei der Anzeige von Literalen.
   */
  protected Color literals = new Color(12, 12, 122);
  /**
   * Farbe bei der Anzeige von Methoden und Feldern.
   */
  protected Color methods = new Color(0, 0, 0);
  /**
   * Farbe bei der Anzeige von Klassen.
   */
  protected Color classes = new Color(153, 0, 0);
  /**
   * Farbe bei der Anzeige van Schlüsselwörtern (wie static oder private).
   */
  protected Color keywords = new Color(0, 0, 0);
  /**
   * Farbe bei der Anzeige von Operatoren und so weiter.
   */
  protected Color signs = new Color(0, 0, 0);

  /**
   * Farbe bei der Anzeige von Kommentaren in Zeilen.
   */
  protected Color comments = new Color(128, 128, 128);
  
  /**
   * Liefert die HTML-Befehle aus einer Farbe.
   */
  public static String colorToHTML(Color c)
  {
    // Each channel 0..255 becomes two uppercase hex digits. For example (255, 253, 216) gives
    // "#FFFDD8" and (12, 12, 122) gives "#0C0C7A".
    return String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()); //$NON-NLS-1$
  }
  
  /**
   * Hintergrund-Farbe im Körper einer Methode, Rahmen der Codezeilen der Methoden-Klasse, in KArtenregister im
   * Koordinatensystem am Klassen- und Methoden-Objekt. Heller Gelbton, (255, 253, 216).
   * @return Die Hintergrundfarbe der Methodenrumpfe.
   */
  public Color getMethodBackground()
  {
    // Hintergrund-Farbe im Körper einer Methode
    return methodBG;
  }
  
  /**
   * Farbe der Methoden-Klammer und für die Zeilen zwischen den mit ihm verbundenen Zeilentafeln.
   * Goldbraun, (188, 175, 148).
   * @return Farbe der Methoden-Klammer.
   */
  public Color getLineColor()
  {
    // Farbe der Zeilen zwischen den mit ihm verbundenen Zeilentafeln im Methodenrumpf
    return methodDelimiter;
  }
  
  /**
   * Farbe der Verwaltungsanzeige in Kartenregistern des Editors. Bräunliches Grau: (244, 227, 192).
   * @return Hintergrundfarbe der Anzeige bei Karteikarten.
   */
  public Color getStatusFieldColor()
  {
    // Hintergrundfarbe der Anzeige bei Karteikarten.
    return statusField;
  }

  /**
   * Rahmenfarbe des Parts im if-Block jeweils die nicht-abweichende Bedingung. Gelb, (252, 255, 127).
   * @return Farbe für den Rahmen des ersten Anweisungsbereichs im if-Block.
   */
  public Color getIfBlockColor()
  {
    // Rahmenfarbe des Parts im if-Block jeweils die übliche Bedingung
    return ifBlock1;
  }

  /**
   * Hintergrundfarbe des Parts im if-Block mit der alternativen Bedingung. Helles Gelb, (255, 253, 216).
   * @return Hintergrundfarbe des alternativen Anweisungsbereichs im if-Block.
   */
  public Color getIfBlockAlternativeColor()
  {
    // Hintergrundfarbe des Parts im if-Block mit der alternativen Bedingung.
    return ifBlock2;
  }

  /**
   * Rahmenfarbe des Bereichs des Schleifenkopfs in der for-Schleife.
   * Grünlich, (210, 226, 113).
   * @return Farbe für den ersten Bereich in der for-Schleife.
   */
  public Color getForBlockColor()
  {
    // Rahmenfarbe des Bereichs des Schleifenkopfs in der for-Schleife.
    return forBlock1;
  }

  /**
   * Hintergrundfarbe des Bereichs des Schleifenrumpfs in der for-Schleife.
   * Hellgrün, (234, 249, 124).
   * @return Hintergrundfarbe des zweiten Bereichs in der for-Schleife.
   */
  public Color getForBlockAlternativeColor()
  {
    // Hintergrundfarbe des Bereichs des Schleifenrumpfs in der for-Schleife.
    return forBlock2;
  }

  /**
   * Blau, (201, 223, 255).
   * @return Rahmenfarbe des ersten Bereichs in der while-Schleife.
   */
  public Color getWhileBlockColor()
  {
    // Blau
    return whileBlock1;
  }

  /**
   * Blau, (226, 236, 255).
   * @return Hintergrundfarbe des zweiten Bereichs in der while-Schleife.
   */
  public Color getWilBlockAlternativeColor()
  {
    // Blau
    return whileBlock2;
  }

  /**
   * Cyan, (186, 241, 255).
   * @return Rahmenfarbe des ersten Bereichs in der do-while-Schleife.
   */
  public Color getDoWhileBlockColor()
  {
    // Cyan
    return doBlock1;
  }

  /**
   * Cyan, (226, 250, 255).
   * @return Hintergrundfarbe des zweiten Bereichs in der do-while-Schleife.
   */
  public Color getDoWhileBlockAlternativeColor()
  {
    // Cyan
    return doBlock2;
  }

  /**
   * Warn-Farbe für Anzeigen an Stellen, an denen ein Fehler auftrat.
   * @return Hintergrundfarbe bei Fehlern.
   */
  public Color getErrorColor()
  {
    // Warn-Farbe für Anzeigen an Stellen, an denen ein Fehler auftrat
    return error;
  }

  /**
   * Inaktive Anzeige bei Elementen.
   * @return Hintergrundfarbe bei inaktiven Einträgen in Listen oder inaktive Karteikarten
   */
  public Color getInactiveColor()
  {
    // Inaktive Anzeige bei Elementen
    return inactiv;
  }

  /**
   * Farbe bei der Anzeige von Literalen.
   * @return Farbe bei der Anzeige von Literalen.
   */
  public Color getLiteralColor()
  {
    // Farbe bei der Anzeige von Literalen
    return literals;
  }

  /**
   * Farbe bei der Anzeige von Objekten in Codezeilen.
   * @return Farbe bei der Anzeige von Objekten.
   */
  public Color getObjectColor()
  {
    // Farbe bei der Anzeige von Objekten
    return objects;
  }

  /**
   * Farbe bei der Anzeige von Methoden und Feldern.
   * @return Farbe bei der Anzeige von Methoden.
   */
  public Color getMethodColor()
  {
    // Farbe bei der Anzeige von Methoden
    return methods;
  }

  /**
   * Farbe bei der Anzeige von Klassen.
   * @return Farbe bei der Anzeige von Klassen.
   */
  public Color getClassColor()
  {
    // Farbe bei der Anzeige von Klassen
    return classes;
  }
  
  /**
   * Farbe bei der Anzeige von Schlüsselwörtern (wie static oder private).
   * @return Farbe bei der Anzeige von Schlüsselwörtern.
   */
  public Color getKeywordColor()
  {
    // Farbe bei der Anzeige von Schlüsselwörtern
    return keywords;
  }

  /**
   * Farbe bei der Anzeige von Operatoren und so weiter.
   * @return Farbe bei der Anzeige von Symbolen.
   */
  public Color getSignColor()
  {
    // Farbe bei der Anzeige von Symbolen
    return signs;
  }
  
  /**
   * Farbe bei der Anzeige von Kommentaren in Zeilen.
   * @return Farbe bei der Anzeige von Kommentaren.
   */
  public Color getCommentColor()
  {
    // Farbe bei der Anzeige von Kommentaren
    return comments;
  }

  /**
   * Gibt eine Standard-Farbtabelle mit den vordefinierten Farben an.
   * @return Standard-Farbtabelle mit den oben genannten Farben für den Code-Editor.
   */
  public static ColorTable getStdColorTable()
  {
    // All callers share this one instance, which is created once when the class loads. Changing a
    // field on it recolours every editor element that reads it afterwards.
    return stdCT;
  }
}
