package org.eclipse.nebula.widgets.pgroup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Stand-in for the Nebula PGroup widget, which Maven Central does not serve: a titled Composite
 * whose title row, when clicked, collapses or expands its content. Only the members the client
 * calls are here. Children and the layout are the caller's, as with any Composite; the title is
 * the first child and spans the whole row of a GridLayout.
 */
public class PGroup extends Composite {

	private final Label title;

	private boolean expanded = true;

	public PGroup(Composite parent, int style) {
		super(parent, style);
		title = new Label(this, SWT.NONE);
		FontData fontData = title.getFont().getFontData()[0];
		fontData.setStyle(SWT.BOLD);
		final Font font = new Font(getDisplay(), fontData);
		title.setFont(font);
		title.addDisposeListener(e -> font.dispose());
		title.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		title.addListener(SWT.MouseUp, e -> setExpanded(!expanded));
		title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, Integer.MAX_VALUE, 1));
	}

	public void setText(String text) {
		title.setText((expanded ? "\u25BE " : "\u25B8 ") + text);
		title.setData(text);
	}

	public String getText() {
		return title.getData() == null ? "" : (String) title.getData();
	}

	public boolean getExpanded() {
		return expanded;
	}

	/**
	 * Shows or hides every child but the title, and lays the parent out again.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
		setText(getText());
		for (Control child : getChildren()) {
			if (child != title) {
				child.setVisible(expanded);
				if (child.getLayoutData() instanceof GridData) {
					((GridData) child.getLayoutData()).exclude = !expanded;
				}
			}
		}
		getParent().layout(true, true);
	}
}
