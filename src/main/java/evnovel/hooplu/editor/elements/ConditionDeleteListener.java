package evnovel.hooplu.editor.elements;

import evnovel.hooplu.editor.elements.conditiondialog.SingleCondition;

/**
 * Diese Schnittstelle wird für Einträge in der Bedingungsliste im Bedingungseditors verwendt, um die
 * Markierung zum Entfernen einer Bedingung zu erhalten.
 */
public interface ConditionDeleteListener
{
  /**
   * Wird aufgerufen, wenn für eine Bedingung zum Löschen markiert wurde.
   * @param sc Bedingung, welche zum Löschen markiert wurde.
   */
  public void deleteCondition(SingleCondition sc);
}
