package unnamed;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * A list of boxes with select-all controls and a count label; BoxActionListener,
 * ClearActionListener and KeyTypedListener act on these members.
 */
class SelectionPanel {

	JCheckBox[] boxes;
	JCheckBox selectAllBox;
	AbstractButton selectAllOption;
	JLabel countLabel;
}
