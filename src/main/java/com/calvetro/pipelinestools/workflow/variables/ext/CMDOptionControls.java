/*
 * Lays out one grid row per job variable as a command-line option: the option text, a bold
 * friendly name that asks the job composite for help on double click, a word naming the type, and
 * an editor chosen by type (check box, read-only combo or text field). Editors write user changes
 * into the variable. update() refreshes the error or warning decoration and fires CUSTOM_EVENT on
 * the editor so it reloads the value. Construction binds the row to the variable and registers it
 * with the job composite, and disposing the parent removes both links.
 */
package com.calvetro.pipelinestools.workflow.variables.ext;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableRole;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.IWorkflowJobComposite;
import com.calvetro.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class CMDOptionControls implements Observer, VariableControl {
	/**
	 * Custom SWT event type each editor listens for to reload its value from the variable;
	 * update() sends it.
	 */
	public static int CUSTOM_EVENT = 100;

	protected static final String VAR_HELP_SYM = "!";

	protected static final String HL_HELP_SYM = "!";

	protected static final String HL_HELP_TOOLTIP = "Double Click! to Show more help.";

	protected Composite parent;
	protected IWorkflowJobComposite parentJobComposite;
	protected JobVariable variable;


	protected int style;
	protected Label varDesclabel;
	protected Label varHelplabel;
	protected Label varErrorslabel;

	protected ControlDecoration controlDecoration;
	protected Label cmdOptoin;
	
	protected Control varControl;
	protected String helpMsg = "";
	
	/**
	 * Hand cursor shared by all instances, created on the first construction from that parent's
	 * display.
	 */
	protected static Cursor cursor=null;

	public CMDOptionControls(Composite parent,
			IWorkflowJobComposite parentJobComposite, JobVariable variable,
			int style) {
		this.parent = parent;
		
		if(cursor==null)
			cursor=new Cursor(parent.getDisplay(), SWT.CURSOR_HAND);
		
		this.parentJobComposite = parentJobComposite;
		this.variable = variable;
		// Binding and registration come before rendering. The double-click handler is attached
		// after renderControlPart, because varDesclabel only exists once the row is built.
		this.variable.setBinding(this);
		parentJobComposite.addVarComposite(this);
		this.style = style;
		renderControlPart();
		final CMDOptionControls thisC = this;
		if (varDesclabel != null) {
			varDesclabel.addMouseListener(new MouseListener() {
				@Override
				public void mouseUp(MouseEvent e) {
				}

				@Override
				public void mouseDown(MouseEvent e) {
				}

				@Override
				public void mouseDoubleClick(MouseEvent e) {
					parentJobComposite.requestShowHelp(variable);

				}
			});
		}

		// Tied to the parent's disposal, so the variable stops notifying this row and the job
		// composite forgets it once the whole form goes.
		parent.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				variable.deleteObserver(thisC);
				parentJobComposite.removeVarComposite(thisC);
			}
		});

	}

	private void renderControlPart() {	
		
		cmdOptoin= new Label(parent,SWT.NONE);
		cmdOptoin.setText(variable.getDescCommandParamater());
		
		GridData layoutData = new GridData(SWT.FILL,SWT.TOP, false, false);
		
		GC gc = new GC(cmdOptoin);
		FontMetrics fontMetrics = gc.getFontMetrics ();
		
		
		// The width fits the length from varsCommandParamaterMaxStrLen() plus two characters, so
		// option labels line up across rows. For example, an average char width of 7 px and a
		// length of 10 gives 84 px.
		layoutData.widthHint = fontMetrics.getAverageCharWidth () * (parentJobComposite.varsCommandParamaterMaxStrLen()+2);

		
		// The GC holds a native resource needed only for the metrics, so it is freed at once.
		gc.dispose();

		cmdOptoin.setLayoutData(layoutData);
		
		// Only prints mouse-up and mouse-down details to standard output.
		cmdOptoin.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent e) {
				System.out.println("mouseUp "+e.count+"\t"+e.button+"\t"+e.time);
			}
			
			@Override
			public void mouseDown(MouseEvent e) {
				System.out.println("mouseDown  "+e.count+"\t"+e.button+"\t"+e.time);
				System.out.println("-\n\n");
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});
		
		varDesclabel = new Label(parent, SWT.WRAP);
		varDesclabel.setText(variable.getDescFriendlyName()
				+ " "+VAR_HELP_SYM);
		layoutData = new GridData(SWT.FILL,SWT.TOP, true, false);
		layoutData.horizontalIndent=25;
		
		varDesclabel.setToolTipText(HL_HELP_TOOLTIP);
		// Bold copy of the label's first FontData, freed by the dispose listener together with the
		// label.
		FontData fontdata =varDesclabel.getFont().getFontData()[0];
  	 	fontdata.setStyle(SWT.BOLD);
		final Font font = new Font(parent.getDisplay(), fontdata);
		varDesclabel.addDisposeListener(e -> font.dispose());
		varDesclabel.setFont(font);
		
		varDesclabel.setLayoutData(layoutData);
		varDesclabel.setCursor(cursor);
		
		Label varType =new Label(parent,SWT.NONE);
		varType.setText("--");
		
		setTypeLabel(varType);
		layoutData=new GridData(SWT.FILL,SWT.TOP,false,false);
		layoutData.minimumWidth=50;
		layoutData.widthHint=70;
		varType.setLayoutData(layoutData);
		
		renderControlValue();
	}

	/**
	 * Checks are not exclusive, so the last match wins; Int and Double both show NUMBER, and a
	 * type with no case here, such as Radio, keeps the "--" placeholder.
	 */
	void setTypeLabel(Label varType) {
		if(variable.getDescVarType()==VariableType.Checked)
			varType.setText("YES/NO");
		if(variable.getDescVarType()==VariableType.Int)
			varType.setText("NUMBER");
		if(variable.getDescVarType()==VariableType.File)
			varType.setText("FILE");
		if(variable.getDescVarType()==VariableType.Double)
			varType.setText("NUMBER");
		if(variable.getDescVarType()==VariableType.List)
			varType.setText("SELECT");
		if(variable.getDescVarType()==VariableType.Folder)
			varType.setText("FOLDER");
		if(variable.getDescVarType()==VariableType.String)
			varType.setText("TEXT");
	}

	private void renderControlValue() {
		
		// An editor normally spans two columns at 150 px. A check box takes one 20 px column, and
		// an empty 130 px label fills the second, so each row keeps the same cell count.
		GridData layoutData=new GridData(SWT.FILL,SWT.TOP, false, false,2,1);
		layoutData.widthHint=150;
		layoutData.horizontalIndent=25;
		
		if (variable.getDescVarType() == VariableType.Checked) {
			varControl = createCheckControl();
			layoutData.horizontalSpan =1;
			layoutData.widthHint=20;
			
			Label emptyOne = new Label(parent, SWT.NONE);
			
			GridData emptyOneLayoutData = new GridData(SWT.FILL,SWT.TOP, false, false);
			emptyOneLayoutData.widthHint=130;
			emptyOne.setLayoutData(emptyOneLayoutData);
			
		} else if (variable.getDescVarType() == VariableType.List) {
			varControl= createListControl();
		
		} else {
			varControl = createTextControl();
		}	

		// Validation decoration starts hidden with empty text until setValidation shows it.
		controlDecoration = new ControlDecoration(varControl,
				SWT.CENTER | SWT.LEFT);
		controlDecoration.setDescriptionText("");
		controlDecoration.hide();
	
		varControl.setToolTipText(variable.getDescHelpMsg());
		varControl.setLayoutData(layoutData);
		
		
		
	}
	

	protected Control createCheckControl() {
		final Button checkBtn = new Button(parent, SWT.CHECK);
		String varValue = variable.getValue();
		if (varValue != null && !varValue.isEmpty())
			checkBtn.setSelection(varValue.equalsIgnoreCase("true"));
		checkBtn.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				variable.setValue(checkBtn.getSelection());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// Reloads the box on CUSTOM_EVENT; "true" in any case checks it, other non-empty text
		// clears it, and null or empty leaves it unchanged.
		checkBtn.addListener(CUSTOM_EVENT, new Listener() {

			@Override
			public void handleEvent(Event event) {
				String varValue = variable.getValue();
				if (varValue != null && !varValue.isEmpty())
					checkBtn.setSelection(varValue.equalsIgnoreCase("true"));
			}
		});

		return checkBtn;
	}

	protected Control createTextControl() {
		final Text conVarValue = new Text(parent, SWT.SINGLE | SWT.BORDER);

		// SWT's Text.setText rejects null, so getValue() must return a string here and in the
		// CUSTOM_EVENT handler.
		conVarValue.setText(variable.getValue());
		// The typed text is committed only when focus leaves the field, not on each keystroke.
		conVarValue.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {

				variable.setValue(conVarValue.getText());
			}

			@Override
			public void focusGained(FocusEvent e) {

			}
		});

		conVarValue.addListener(CUSTOM_EVENT, new Listener() {

			@Override
			public void handleEvent(Event event) {
				conVarValue.setText(variable.getValue());

			}
		});
		// File and folder fields are read-only. They are filled through the DropManager, and Esc,
		// Backspace or Delete set the value to empty.
		if(variable.getDescVarType()==VariableType.File ||
				variable.getDescVarType()==VariableType.Folder)
		{
			KeyListener clearSet=new KeyListener() {
				
				@Override
				public void keyReleased(KeyEvent e) {
					
					
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					if (( e.keyCode==SWT.ESC  || e.keyCode==SWT.BS || e.keyCode==SWT.DEL) && e.getSource() instanceof Text) {
						variable.setValue("");
					}
								
				}
			};
			conVarValue.addKeyListener(clearSet);
			conVarValue.setEditable(false);
			
			int dropManagerType=-1;
			
			switch (variable.getDescVarType()) {
			case File:
				dropManagerType=DropManager.FILE;
				break;
			case Folder:
				dropManagerType=DropManager.FOLDER;
				break;
			default:
				break;
			
			}
			// The DropManager gets the ssh_host, ssh_user and ssh_password preferences, each
			// defaulting to empty.
			if(dropManagerType!=-1)
			new DropManager(conVarValue, dropManagerType, 
					PreferenceManager.getInstance().get("ssh_host", ""),"21", 
					PreferenceManager.getInstance().get("ssh_user", ""),
					PreferenceManager.getInstance().get("ssh_password", ""));			
			
		}

		return conVarValue;
	}

	

	
	 
	/**
	 * Error takes precedence: an invalid variable shows the error icon and message even if it also
	 * has a warning, and with neither the decoration is hidden. Does nothing until
	 * renderControlValue has created the decoration.
	 */
	protected void setValidation() {
		if (controlDecoration == null)
			return;

		if (!variable.isValid()) {
			

			controlDecoration.setImage(Activator.ERROR);
			controlDecoration.show();
			controlDecoration.setDescriptionText(variable.getErrorMsg());

		} else if(variable.hasWarning())
		{

			controlDecoration.setImage(Activator.WARNNING_YELLOW);
			controlDecoration.show();
			controlDecoration.setDescriptionText(variable.getWarning());

		}
		else {
			controlDecoration.hide();
			controlDecoration.setDescriptionText("");
		}
	}

	protected Control createListControl() {

		final Combo comboVar= new Combo(parent, SWT.READ_ONLY|SWT.SINGLE|SWT.BORDER|SWT.FLAT);
		Collection<String> pValues ;

		int pValueOffset = 0;
		// A blank first entry is added unless the variable is required and not an Option, so the
		// user can choose no value; pValueOffset shifts lookups past it. For example, values [a,
		// b] become items ["", a, b], and value b at index 1 selects item 2.
		if (variable.getDescIsRequired()
				&& variable.getDescVarRole() != VariableRole.Option) {

			pValues = variable.getDescpValues();

		} else {
			pValues = new ArrayList<String>();
			pValues.add("");
			pValues.addAll(variable.getDescpValues());
			pValueOffset = 1;
		}
		final int pValueOffsetFinal = pValueOffset;

		comboVar.setItems(pValues
				.toArray(new String[pValues.size()]));
		// The descriptor index plus the offset picks the item; SWT's Combo.select ignores an
		// out-of-range index and leaves the combo unchanged.
		comboVar.select(variable.getDescpValueIndex(variable.getValue())
				+ pValueOffset);
		
		comboVar.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				System.out.println("List select Event");
				variable.setValue(comboVar.getText());

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {

			}
		});
		// Uses the same offset as the initial selection so reloads land on the matching item.
		comboVar.addListener(CUSTOM_EVENT, new Listener() {

			@Override
			public void handleEvent(Event event) {
				comboVar.select(variable.getDescpValueIndex(variable
						.getValue()) + pValueOffsetFinal);
			}
		});
		return comboVar;
	}

	
	
	@Override
	public void update(Observable o, Object arg) {

		setValidation();

		// let the control refresh itself from the variable's current value
		Event e = new Event();
		// arg is unboxed as an Integer, so a null or non-Integer arg throws after validation but
		// before the editor is notified.
		e.detail = (int) arg;
		

		varControl.notifyListeners(CUSTOM_EVENT, e);
	}

	@Override
	public void toggleHelpMsg() {
		
		
		
	}
}
