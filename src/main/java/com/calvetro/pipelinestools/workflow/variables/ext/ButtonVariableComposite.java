/*
 * Builds the SWT widgets for a job variable drawn as a check box or as a group of radio buttons. A
 * Checked variable gets a bold check button and an optional "!" help label. Every visible variable
 * then gets a hand-cursor label and help text prefixed by its command parameter. Buttons write the
 * variable back when selected.
 */
package com.calvetro.pipelinestools.workflow.variables.ext;

import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.IWorkflowJobComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ButtonVariableComposite extends VariableComposite {

	protected ButtonVariableComposite(Composite parent,IWorkflowJobComposite parentJobComposite,
			JobVariable var, int style) {
		super(parent,parentJobComposite, var,style);
	}

	@Override
	protected void createContolsPart() {

		// Hidden variables get no widgets and no help text from this method.
		if (!var.getDescGUIVisible())
			return;
		VariableType varType = var.getDescVarType();
		if (varType == VariableType.Checked) {
			final Button checkButton = new Button(thisC, SWT.CHECK | SWT.WRAP | style | SWT.BORDER);
			GridData layoutData = new GridData(GridData.FILL,
					GridData.BEGINNING, false, false, 1, 1);

			if(var.getDescVarRole()==VariableRole.Option)
				layoutData.horizontalSpan=1;
			
			checkButton.setLayoutData(layoutData);
			checkButton.setText(var.getDescFriendlyName());

			checkButton.setToolTipText(var.getDescHelpMsg());
			// Only a non-empty stored value changes the initial state: "true" in any case checks
			// the box, and any other text clears it.
			String varValue = var.getValue();
			if (varValue != null && !varValue.isEmpty())
				checkButton.setSelection(varValue.equalsIgnoreCase("true"));
			// Copies the first FontData, makes it bold and builds a new Font, which the dispose
			// listener frees together with the button.
			FontData fontdata = checkButton.getFont().getFontData()[0];
			fontdata.setStyle(SWT.BOLD);
			final Font font = new Font(getDisplay(), fontdata);
			checkButton.addDisposeListener(e -> font.dispose());
			checkButton.setFont(font);
			checkButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					var.setValue(checkButton.getSelection());
					
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
			// Listens on the composite itself, so firing SWT.Modify on it makes the box re-read
			// the variable under the same non-empty rule.
			addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(Event event) {
					String varValue = var.getValue();
					if (varValue != null && !varValue.isEmpty())
						checkButton.setSelection(varValue.equalsIgnoreCase("true"));
				}
			});

			varControl = checkButton;

			
			checkButton.addMouseMoveListener(new MouseMoveListener() {

				@Override
				public void mouseMove(MouseEvent e) {
					varControl.forceFocus();
				}
			});
			
			// Second cell of the row: shows "!" with a double-click hint only when the job
			// composite supports help, otherwise stays blank but keeps its place.
			final Label helpLink = new Label(this, SWT.NONE);

			layoutData = new GridData(SWT.FILL, SWT.CENTER,
					false, true, 1, 1);
			helpLink.setLayoutData(layoutData);
			if (parentJobComposite.supportShowHelp()) {

				helpLink.setText("!");
				helpLink.setToolTipText("Double Click! to Show more help.");

			}
		
			varDesclabel = helpLink;
			helpLink.setFont(font);

		}

		final Label varErrorslabel = new Label(this, SWT.WRAP|style);
		GridData layoutData = new GridData(GridData.FILL,
				GridData.BEGINNING, true, false, 1, 1);
		layoutData.widthHint = 300;
		
		layoutData.horizontalIndent=20;
		varErrorslabel.setLayoutData(layoutData);

		String helpMsg = var.getDescHelpMsg();

		if (helpMsg == null)
			helpMsg = "";

		// Builds the prefix before the help text: parameter "-o" with alternate "--out" gives
		// "(-o/--out) ", with no alternate gives "(-o) ", and a blank parameter gives no prefix.
		String cmdParamater = var.getDescCommandParamater().trim();

		if (!cmdParamater.isEmpty()) {

			cmdParamater = "(" + cmdParamater;

			String alt = var.getDescCommandParamaterAlt().trim();

			if (!alt.isEmpty()) {

				cmdParamater += "/" + alt;

			}

			cmdParamater += ") ";
		}
		varErrorslabel.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));

		varHelplabel=varErrorslabel;
		
		this.helpMsg = cmdParamater + helpMsg;
		
		
		if (varType == VariableType.Radio) {
			// One listener is shared by every radio button, and SWT also signals the button being
			// turned off. The getSelection check keeps only the new choice, whose label becomes
			// the value.
			SelectionListener buttonsPRadioListner=new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					Button selected = (Button) e.getSource();
					if (selected.getSelection())
						var.setValue(selected.getText());

				}
	
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			};
			// The start state follows the descriptor default, not the current value.
			for (String pvalue : var.getDescpValues()) {
								
				Button buttonPRadio = new Button(this, SWT.RADIO);		
				buttonPRadio.setText(pvalue);
				String dValue = var.getDescDefaultValue();

				if (dValue != null && dValue.equals(pvalue))
					buttonPRadio.setSelection(true);
				
				buttonPRadio.addSelectionListener(buttonsPRadioListner);
				
			}
			
		}	
			
	}


}
