/*
 * Builds the SWT controls for one job variable on top of what VariableComposite.createContolsPart
 * creates, and picks the widgets from the variable's descriptor type. Visible variables other than
 * Checked and FileList get a bold name label and a wrapping label that becomes varHelplabel, while
 * helpMsg is set to a command-parameter prefix plus the help text. File and Folder variables get a
 * read-only text field that accepts drops through a DropManager, writes its text back to var when
 * focus is lost, and reloads from var when this composite receives an SWT.Modify event. Radio
 * variables get one radio button per permitted value. Every visible variable ends with a short
 * hint label, and File variables may add links to sample inputs.
 */
package com.calvetro.pipelinestools.workflow.variables.ext;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.IWorkflowJobComposite;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class JobVariableComposite extends VariableComposite {

	/**
	 * Prefix for the description text of the right-side decoration that names the field type.
	 */
	private static final String CONS_FIELD_TYPE_PREFIX = "Field Type : ";

	/**
	 * Set to true each time the Modify listener reloads the text from var; nothing in this class
	 * reads or resets it.
	 */
	boolean loopBack = false;

	protected JobVariableComposite(Composite parent, IWorkflowJobComposite parentJobComposite, JobVariable var, int style) {
		super(parent, parentJobComposite, var, style);
	}

	@Override
	protected void createContolsPart() {
		// The superclass controls are created first, so the widgets below follow them in this
		// composite's grid; nothing more is added when the descriptor marks the variable as hidden
		// from the GUI.
		super.createContolsPart();
		if (var.getDescGUIVisible()) {
			
			VariableType varType = var.getDescVarType();

			if (varType != VariableType.Checked && varType != VariableType.FileList) {
				int varDesclabelHSpan = 1;

				varDesclabel = new Label(this, SWT.WRAP | style);
				GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, varDesclabelHSpan, 1);
				layoutData.minimumWidth = 50;
				layoutData.widthHint = 400;
				varDesclabel.setLayoutData(layoutData);
				// When the parent supports help, the label gets " : !" appended and a fixed
				// tooltip instead of the help text; for example, "Input" becomes "Input : !".
				if (parentJobComposite.supportShowHelp()) {
					varDesclabel.setText(var.getDescFriendlyName() + " : " + "!");
					varDesclabel.setToolTipText("Double Click! to Show more help.");
				} else {
					varDesclabel.setText(var.getDescFriendlyName());
					if (var.getDescHelpMsg() != null) {
						varDesclabel.setToolTipText(var.getDescHelpMsg());
					}
				}

				// Makes a bold copy of the label's current font; the new Font holds an OS
				// resource, so it is disposed together with the label.
				FontData fontdata = varDesclabel.getFont().getFontData()[0];
				fontdata.setStyle(SWT.BOLD);
				final Font font = new Font(getDisplay(), fontdata);
				varDesclabel.addDisposeListener(e -> font.dispose());
				varDesclabel.setFont(font);
			}

			if ((varType != VariableType.Checked && varType != VariableType.FileList)) {
				Label varErrorslabel = new Label(this, SWT.WRAP | style);
				// Spans two columns and two rows, so the help label sits beside the name label and
				// reaches into the next row.
				GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 2);
				layoutData.widthHint = 300;
				layoutData.horizontalIndent = 10;
				varErrorslabel.setLayoutData(layoutData);
				disposableParts.add(varErrorslabel);
				String helpMsg = var.getDescHelpMsg();
				// A null help message becomes empty so that the concatenation for this.helpMsg
				// never contains "null".
				if (helpMsg == null) {
					helpMsg = "";
				}

				// Builds a prefix such as "(-o/--out) " from the primary and alternate parameter;
				// when the primary is empty, the prefix stays empty even if an alternate exists.
				String cmdParamater = var.getDescCommandParamater().trim();
				if (!cmdParamater.isEmpty()) {
					cmdParamater = "(" + cmdParamater;
					String alt = var.getDescCommandParamaterAlt().trim();
					if (!alt.isEmpty()) {
						cmdParamater += "/" + alt;
					}
					cmdParamater += ") ";
				}

				// This method never sets the label's text; only this.helpMsg receives the composed
				// help.
				varHelplabel = varErrorslabel;

				this.helpMsg = cmdParamater + helpMsg;
			}

			if (varType == VariableType.File || varType == VariableType.Folder) {
				final Text varValueText = new Text(this, SWT.BORDER | SWT.SINGLE | SWT.READ_ONLY);
				
				GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
				layoutData.horizontalIndent = 25;
				layoutData.widthHint = 500;
				varValueText.setLayoutData(layoutData);
				varValueText.setToolTipText(var.getDescHelpMsg());

				// The left decoration starts hidden with empty text and is kept in the shared
				// controlDecoration field.
				controlDecoration = new ControlDecoration(varValueText, SWT.LEFT | SWT.CENTER);
				controlDecoration.setDescriptionText("");
				controlDecoration.hide();

				ControlDecoration c = new ControlDecoration(varValueText, SWT.RIGHT | SWT.CENTER);

				if (varType == VariableType.File) {
					c.setImage(Activator.FILE);
					c.setDescriptionText(CONS_FIELD_TYPE_PREFIX + "File");
				}
				if (varType == VariableType.Folder) {
					c.setImage(Activator.FOLDER);
					c.setDescriptionText(CONS_FIELD_TYPE_PREFIX + "Folder");
				}

				c.setShowOnlyOnFocus(true);

				// Esc, Backspace or Delete empties the variable's value at once; the text widget
				// itself is not cleared by this listener.
				KeyListener clearSet = new KeyListener() {

					@Override
					public void keyReleased(KeyEvent e) {
					}

					@Override
					public void keyPressed(KeyEvent e) {
						if (e.keyCode == SWT.ESC || e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
							if(e.getSource() instanceof Text) {
								var.setValue("");
							}
						}
					}
				};

				varValueText.addKeyListener(clearSet);

				final String value = var.getValue();
				// A null value leaves the text empty, because SWT's Text.setText rejects null.
				if (value != null) {
					varValueText.setText(var.getValue());
				}

				varValueText.addFocusListener(new FocusListener() {

					@Override
					public void focusLost(FocusEvent e) {
						// Copies whatever the text shows back into var when focus leaves.
						var.setValue(varValueText.getText());
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});

				// -1 means no drop support; File and Folder map to the matching DropManager kind.
				int dropManagerType = -1;

				switch (varType) {
				case File:
					dropManagerType = DropManager.FILE;
					break;
				case Folder:
					dropManagerType = DropManager.FOLDER;
				default:
					break;
				}

				if (dropManagerType != -1) {

					// Drop handling takes host, user and password from the stored preferences,
					// with empty strings when they are unset, and the port fixed at "21".
					dropManager = new DropManager(varValueText, dropManagerType,
							PreferenceManager.getInstance().get("ssh_host", ""), "21",
							PreferenceManager.getInstance().get("ssh_user", ""),
							PreferenceManager.getInstance().get("ssh_password", ""));
				}

				// The listener is registered on this composite, not on the text, so an SWT.Modify
				// event sent to the composite re-reads var's value into the text.
				addListener(SWT.Modify, new Listener() {

					@Override
					public void handleEvent(Event event) {

						loopBack = true;
						varValueText.setText(var.getValue());
					}
				});

				varControl = varValueText;
			}

			if (varType == VariableType.Radio) {
				SelectionListener buttonsPRadioListner = new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						// Only the button that becomes selected writes its text as the value; the
						// event from the button being deselected is ignored, so each change sets
						// var once.
						Button selected = (Button) e.getSource();
						if (selected.getSelection()) {
							var.setValue(selected.getText());
						}
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				};

				for (String pvalue : var.getDescpValues()) {
					Button buttonPRadio = new Button(this, SWT.RADIO);
					buttonPRadio.setText(pvalue);
					String dValue = var.getDescDefaultValue();
					// A button starts selected when its text equals the descriptor's default
					// value; the variable's current value is not consulted.
					if (dValue != null && dValue.equals(pvalue)) {
						buttonPRadio.setSelection(true);
					}
					buttonPRadio.addSelectionListener(buttonsPRadioListner);
				}
			}

			// The default hint names a folder and File switches it to a file; a non-empty short
			// help message from the descriptor overrides both, for every variable type.
			String shortMsg = "Drag a folder from the FTP Browser";
			if (varType == VariableType.File) {
				shortMsg = "Drag a file from the FTP Browser";
			}

			if (var.getDescShortHelpMsg() != null && !var.getDescShortHelpMsg().isEmpty()) {
				shortMsg = var.getDescShortHelpMsg();
			}

			Label shortHelpLabel = new Label(this, SWT.NONE);
			GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1);
			layoutData.horizontalIndent = 26;

			shortHelpLabel.setLayoutData(layoutData);
			shortHelpLabel.setText(shortMsg);

			if (varType == VariableType.File && var.getHasSampleResources() == true) {

				Link link = new Link(this, SWT.NONE);
				link.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 3, 1));
				String linkText = "Examples of accepted Input format : ";

				// The singular wording is used for exactly one sample.
				if (var.getSampleResources().size() == 1) {
					linkText = "Example of accepted Input format : ";
				}

				for (String sample : var.getSampleResources()) {					
					String sampleDisplayName = var.getSampleResourcesName(sample);
					// Each sample becomes an anchor with the sample as href and its display name
					// as text, followed by ", "; the trailing separator is cut off before setText.
					// For example, two samples give "Examples of accepted Input format : <a
					// href=\"x\">X</a>, <a href=\"y\">Y</a>".
					linkText += "<a href=\"" + sample + "\">" +sampleDisplayName + "</a>, ";
				}
				link.setText(linkText.substring(0, linkText.length() - 2));
				link.addSelectionListener(new SelectionAdapter() {
					// widgetSelected fires when a hyperlink is selected
					@Override
					public void widgetSelected(SelectionEvent e) {

						// Keeps only the part after the last '/'; for example, "data/sample.csv"
						// gives "sample.csv", which is exported for this variable's job
						// description ID.
						String filename = e.text.substring(e.text.lastIndexOf('/') + 1);
						exportResources(var.getJob().getJobDescID(), filename);
					}
				});
			}
		}
	}
}
