package evnovel.hooplu.editor.elements;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboPopup;

/**
 * Hidden element whose control is a combo box. The shown text follows the selected item, also
 * when the box is changed by the program. Just before the box is revealed the
 * HiddenComboboxPreparedListeners are told, so that they can refill it.
 */
@SuppressWarnings("serial")
public class HiddenComboBox extends HiddenElement {

	protected JComboBox<String> combo;
	protected Vector<HiddenComboboxPreparedListener> preparedListeners = new Vector<HiddenComboboxPreparedListener>();

	/**
	 * Create a hidden combo box with an empty list.
	 */
	public HiddenComboBox() {
		this(new JComboBox<String>() {
			@Override
			public void setSelectedIndex(int anIndex) {
				// Selecting the first entry of a still empty box leaves it without selection.
				if (anIndex < getItemCount()) {
					super.setSelectedIndex(anIndex);
				}
			}
		});
	}

	/**
	 * Create a hidden combo box around the given box (for subclasses with special boxes).
	 * @param cb The combo box revealed when pointed at.
	 */
	protected HiddenComboBox(JComboBox<String> cb) {
		super();
		combo = cb;
		combo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Runs for both the deselect and the select event; each reads the current
				// selection, so the label ends correct.
				refreshLabel();
			}
		});
		// setModel swaps the items without item events, so the label is also refreshed on a new
		// model.
		combo.addPropertyChangeListener("model", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				refreshLabel();
			}
		});
		// The box is only as wide as the shown text, so its list is made wide enough for all items
		// (the list is sized by the UI just before it is shown).
		Object popup = combo.getAccessibleContext().getAccessibleChild(0);
		if (popup instanceof BasicComboPopup) {
			final BasicComboPopup bcp = (BasicComboPopup) popup;
			bcp.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					// The cast assumes the popup's first child is its scroll pane, as in
					// BasicComboPopup.
					JScrollPane sp = (JScrollPane) bcp.getComponent(0);
					Dimension d = sp.getPreferredSize();
					// The box's preferred width covers its widest item, so the list is never
					// narrower than that or the box itself; the height is kept.
					int w = Math.max(combo.getWidth(), combo.getPreferredSize().width);
					sp.setPreferredSize(new Dimension(w, d.height));
					sp.setMaximumSize(new Dimension(w, d.height));
				}
				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				}
				@Override
				public void popupMenuCanceled(PopupMenuEvent e) {
				}
			});
		}
		setEditableComponent(combo);
		// Shows the initial selection; an empty box gives "".
		refreshLabel();
	}

	@Override
	public JComboBox<String> getEditableComp() {
		return combo;
	}

	/**
	 * Show the selected item as text.
	 */
	protected void refreshLabel() {
		Object o = combo.getSelectedItem();
		setLabelText((o == null) ? "" : o.toString());
	}

	public synchronized void addHiddenComboboxPreparedListener(HiddenComboboxPreparedListener l) {
		if (l != null) {
			// null listeners are ignored.
			preparedListeners.add(l);
		}
	}

	@Override
	protected void prepareEditableComponent() {
		// One event is shared by all listeners, told in registration order.
		HiddenComboboxPreparedEvent evt = new HiddenComboboxPreparedEvent(this);
		synchronized (preparedListeners) {
			for (int i = 0; i < preparedListeners.size(); i++) {
				preparedListeners.elementAt(i).hiddenComboboxPrepared(evt);
			}
		}
	}

	@Override
	protected boolean isEditing() {
		// An open list keeps the box revealed while the mouse is over the popup, outside the
		// element.
		return combo.isPopupVisible();
	}
}
