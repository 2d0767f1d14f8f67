/*
 * Builds the controls for a variable whose value is picked from the descriptor's permitted values.
 * It starts with a bold name label. For types other than Checked and FileList it adds a help
 * label, and helpMsg is assembled from the command prefix, the help text and the available
 * options. With ten or more permitted values it shows an auto-complete text field; otherwise it
 * shows a read-only combo. Both controls write the chosen value into var and reload their display
 * from var when this composite receives an SWT.Modify event; the text field shows each value with
 * its command value in brackets and maps it back to the bare value when focus leaves.
 */
package com.calvetro.pipelinestools.workflow.variables.ext;

import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.IWorkflowJobComposite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.eclipse.jface.fieldassist.AutoCompleteField;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class ListVariableComposite extends VariableComposite {

	/**
	 * Set to true by the combo's Modify listener; nothing in this class reads or resets it.
	 */
	boolean loopBack = false;

	protected ListVariableComposite(Composite parent, IWorkflowJobComposite parentJobComposite, JobVariable var, int style) {
		super(parent, parentJobComposite, var, style);
	}

	@Override
	protected void createContolsPart() {

		// Unlike the job variable composite, this override does not call the superclass method, so
		// every control here is created by this method alone.
		if (var.getDescGUIVisible()) {
			VariableType varType = var.getDescVarType();

			int varDesclabelHSpan = 1;

			varDesclabel = new Label(this, SWT.WRAP | style);
			GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, varDesclabelHSpan, 1);
			layoutData.minimumWidth = 500;
			layoutData.widthHint = 525;
			varDesclabel.setLayoutData(layoutData);
			if (parentJobComposite.supportShowHelp()) {
				varDesclabel.setText(var.getDescFriendlyName() + " : " + "!");
				varDesclabel.setToolTipText("Double Click! to Show more help.");
			} else {
				varDesclabel.setText(var.getDescFriendlyName());
				if (var.getDescHelpMsg() != null) {
					varDesclabel.setToolTipText(var.getDescHelpMsg());
				}
			}

			// Makes a bold copy of the label font and disposes it together with the label so that
			// the OS font resource is released.
			FontData fontdata = varDesclabel.getFont().getFontData()[0];
			fontdata.setStyle(SWT.BOLD);
			final Font font = new Font(getDisplay(), fontdata);
			varDesclabel.addDisposeListener(e -> font.dispose());
			varDesclabel.setFont(font);

			if ((varType != VariableType.Checked && varType != VariableType.FileList)) {
				Label varErrorslabel = new Label(this, SWT.WRAP | style);
				layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 2);
				layoutData.widthHint = 300;
				layoutData.horizontalIndent = 15;
				varErrorslabel.setLayoutData(layoutData);

				disposableParts.add(varErrorslabel);

				String helpMsg = var.getDescHelpMsg();
				String[] helpMsgs = var.getDescHelpAvlOptions();
				String optionsHelp = "";

				// Each option becomes a bulleted line; for example, {"fast","slow"} gives
				// "\nAvailable options are :\n*\tfast\n*\tslow\n". A null array adds nothing.
				if (helpMsgs != null) {
					optionsHelp = "\nAvailable options are :\n";
					for (String line : helpMsgs) {
						optionsHelp += "*\t" + line + "\n";
					}
				}

				if (helpMsg == null) {
					helpMsg = "";
				}
				// Builds the prefix shown before the help text. For example, "-i" and "--input"
				// give "(-i/--input) ", and this.helpMsg below joins this as prefix + help + options.
				String cmdParamater = var.getDescCommandParamater().trim();
				if (!cmdParamater.isEmpty()) {
					cmdParamater = "(" + cmdParamater;
					String alt = var.getDescCommandParamaterAlt().trim();
					if (!alt.isEmpty()) {
						cmdParamater += "/" + alt;
					}
					cmdParamater += ") ";
				}

				// The help label gets a hand cursor, but its text is not set in this method; only
				// this.helpMsg is filled.
				varErrorslabel.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
				varHelplabel = varErrorslabel;
				this.helpMsg = cmdParamater + helpMsg + optionsHelp;
			}

			Collection<String> pValues = var.getDescpValues();

			// A null list or fewer than ten values gives the combo; for example, nine values give
			// a combo and ten values give the auto-complete field.
			if (pValues != null && pValues.size() >= 10) {

				renderAutoComplete();
			} else {
				renderNormalList();
			}
		}
	}

	private void renderAutoComplete() {

		final Text textVar = new Text(this, SWT.SINGLE | SWT.FLAT | SWT.BORDER);
		varControl = textVar;
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		layoutData.horizontalIndent = 25;
		layoutData.widthHint = 500;
		textVar.setLayoutData(layoutData);

		// The information decoration carries the CTRL+SPACE hint and does not depend on focus; the
		// modify listener below hides it while the text is non-empty and shows it again when the
		// text is cleared.
		controlDecoration = new ControlDecoration(textVar, SWT.LEFT | SWT.TOP);
		Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION)
				.getImage();
		controlDecoration.setDescriptionText("Use CTRL + SPACE to see possible values");
		controlDecoration.setImage(image);
		controlDecoration.setShowOnlyOnFocus(false);

		textVar.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {

				Text source = (Text) e.getSource();
				if (!source.getText().isEmpty()) {

					controlDecoration.hide();
				} else {

					controlDecoration.show();
				}
			}
		});

		String value = var.getValue();
		// The value must be non-null here. It is decorated unless its command value is the same
		// text, e.g. "Forward" becomes "Forward [F]".
		if (!value.isEmpty() && !value.equals(var.getDescpValueCmdParamValue(value))) {
			value += " [" + var.getDescpValueCmdParamValue(value) + "]";
		}
		// An empty value leaves the text blank, so the hint decoration stays visible.
		if (!value.isEmpty()) {

			textVar.setText(value);
		}

		Collection<String> pValues = var.getDescpValues();

		String[] porposals = pValues.toArray(new String[pValues.size()]);

		final HashMap<String, String> porposalsToKeyValue = new HashMap<String, String>();

		// Each proposal gets " [cmd]" appended unless its command value equals it, and the map
		// records decorated text to bare value; for example, "Reverse" with command "R" is offered
		// as "Reverse [R]" and maps back to "Reverse".
		for (int i = 0; i < pValues.size(); i++) {
			value = porposals[i];
			if (!value.equals(var.getDescpValueCmdParamValue(value))) {
				porposals[i] += " [" + var.getDescpValueCmdParamValue(value) + "]";
			}
			porposalsToKeyValue.put(porposals[i], value);

		}

		final TextContentAdapter textContentAdapter = new TextContentAdapter();
		// The AutoCompleteField attaches the proposal popup to the text; the instance is not kept
		// in a field.
		new AutoCompleteField(textVar, textContentAdapter, porposals);

		textVar.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {

				// Trimmed text that matches a proposal exactly is translated to its bare value;
				// any other text, including free typing, is stored as typed.
				String selectedValue = textVar.getText().trim();
				if (porposalsToKeyValue.containsKey(selectedValue)) {
					selectedValue = porposalsToKeyValue.get(selectedValue);
				}
				var.setValue(selectedValue);
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		// Decorates var's value the same way as at creation; unlike creation, an empty value is
		// still written, which clears the text.
		addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {

				String value = var.getValue();
				if (!value.isEmpty() && !value.equals(var.getDescpValueCmdParamValue(value))) {
					value += " [" + var.getDescpValueCmdParamValue(value) + "]";
				}
				textVar.setText(value);
			}
		});

	}

	private void renderNormalList() {
		SelectionListener buttonsPRadioListner = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each selection writes the combo's current text to var, so the leading empty item
				// stores "".
				Combo selected = (Combo) e.getSource();
				var.setValue(selected.getText());
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};

		final Combo comboVar = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER | SWT.FLAT);
		controlDecoration = new ControlDecoration(comboVar, SWT.LEFT | SWT.CENTER);
		controlDecoration.setDescriptionText("");
		controlDecoration.hide();

		int pValueOffset = 0;
		Collection<String> pValues;
		// An optional variable, or one with the Option role, gets a leading empty item so that it
		// can stay unset; pValueOffset then shifts every descriptor index by one. For example,
		// with items {"", "a", "b"}, descriptor index 1 selects combo item 2.
		if (var.getDescIsRequired() && var.getDescVarRole() != VariableRole.Option) {
			pValues = var.getDescpValues();
		} else {
			pValues = new ArrayList<String>();
			pValues.add("");
			pValues.addAll(var.getDescpValues());
			pValueOffset = 1;
		}

		final int pValueOffsetFinal = pValueOffset;
		// Collection.toArray allocates a correctly sized array when the one passed is too small,
		// so the extra empty item is kept.
		comboVar.setItems(pValues.toArray(new String[var.getDescpValues().size()]));
		comboVar.setToolTipText(var.getDescHelpMsg());
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1);
		layoutData.horizontalIndent = 25;
		layoutData.widthHint = 250;
		comboVar.setLayoutData(layoutData);
		comboVar.select(var.getDescpValueIndex(var.getValue()) + pValueOffsetFinal);
		comboVar.addSelectionListener(buttonsPRadioListner);

		addListener(SWT.Modify, new Listener() {

			@Override
			public void handleEvent(Event event) {

				loopBack = true;
				// Recomputes the selection from var's current value with the same offset used at
				// creation.
				comboVar.select(var.getDescpValueIndex(var.getValue()) + pValueOffsetFinal);
			}
		});
		varControl = comboVar;
	}
}
