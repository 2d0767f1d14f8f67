package com.calvetro.pipelinestools.workflow.variables.ext;

import com.calvetro.commons.Activator;
import com.calvetro.commons.model.DropManager;
import com.calvetro.pipelinestools.workflow.VariableDesc.VariableType;
import com.calvetro.pipelinestools.workflow.variables.JobVariable;
import com.calvetro.pipelinestools.workflow.views.IWorkflowJobComposite;
import com.calvetro.utils.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * The controls of one job variable in a job form, on a grid of three columns: the bold name, the
 * help text (two columns, two rows) and the value control under the name. It observes the variable:
 * each change refreshes the validation mark and sends the composite an SWT.Modify event, on which
 * the value control reloads the variable's value. This class draws the plain value types (String,
 * Strings, Int, Double, Range) and the FileList drop field; its subclasses draw the others, and
 * createJobVariableComposite picks the one for a variable.
 */
@SuppressWarnings("deprecation")
public class VariableComposite extends Composite implements Observer, VariableControl {

	protected JobVariable var;
	protected Composite thisC;
	protected int style;
	protected Control varControl;
	protected IWorkflowJobComposite parentJobComposite;
	protected Label varDesclabel;
	protected Label varHelplabel;
	protected String helpMsg = "";
	protected ControlDecoration controlDecoration;
	protected ArrayList<Control> disposableParts = new ArrayList<Control>();
	protected DropManager dropManager;

	protected VariableComposite(Composite parent, IWorkflowJobComposite parentJobComposite, JobVariable var, int style) {
		super(parent, style);
		this.var = var;
		this.thisC = this;
		this.style = style;
		this.parentJobComposite = parentJobComposite;
		setLayout(new GridLayout(3, false));
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		var.setBinding(this);
		parentJobComposite.addVarComposite(this);
		createContolsPart();

		// The help text starts shown; a click on it hides or shows it, a double click on the name
		// asks the form for the whole help.
		if (varHelplabel != null) {
			varHelplabel.setText(helpMsg == null ? "" : helpMsg);
			varHelplabel.addListener(SWT.MouseUp, e -> toggleHelpMsg());
		}
		if (varDesclabel != null) {
			varDesclabel.addListener(SWT.MouseDoubleClick, e -> parentJobComposite.requestShowHelp(var));
		}
		addDisposeListener(e -> {
			var.deleteObserver(this);
			parentJobComposite.removeVarComposite(this);
		});
	}

	/**
	 * @return the composite that draws the variable: lists, check and radio buttons, paths, or
	 *         this class for plain values and file lists
	 */
	public static VariableComposite createJobVariableComposite(Composite parent, IWorkflowJobComposite parentJobComposite,
			JobVariable var, int style) {
		switch (var.getDescVarType()) {
		case List:
			return new ListVariableComposite(parent, parentJobComposite, var, style);
		case Checked:
		case Radio:
			return new ButtonVariableComposite(parent, parentJobComposite, var, style);
		case File:
		case Files:
		case Folder:
		case Folders:
		case FileList:
			return new JobVariableComposite(parent, parentJobComposite, var, style);
		default:
			return new VariableComposite(parent, parentJobComposite, var, style);
		}
	}

	/**
	 * Draws the name, help and value control of the plain value types and of FileList; other types
	 * are drawn by the subclasses.
	 */
	protected void createContolsPart() {
		VariableType varType = var.getDescVarType();
		if (!var.getDescGUIVisible() || (varType != VariableType.FileList && varType != VariableType.String
				&& varType != VariableType.Strings && varType != VariableType.Int && varType != VariableType.Double
				&& varType != VariableType.Range)) {
			return;
		}
		varDesclabel = new Label(this, SWT.WRAP);
		varDesclabel.setText(var.getDescFriendlyName() + (parentJobComposite.supportShowHelp() ? " : !" : ""));
		varDesclabel.setToolTipText(parentJobComposite.supportShowHelp() ? "Double Click! to Show more help." : var.getDescHelpMsg());
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 1, 1);
		layoutData.widthHint = 400;
		varDesclabel.setLayoutData(layoutData);
		FontData fontdata = varDesclabel.getFont().getFontData()[0];
		fontdata.setStyle(SWT.BOLD);
		final Font font = new Font(getDisplay(), fontdata);
		varDesclabel.setFont(font);
		varDesclabel.addDisposeListener(e -> font.dispose());

		varHelplabel = new Label(this, SWT.WRAP);
		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 2);
		layoutData.widthHint = 300;
		layoutData.horizontalIndent = 10;
		varHelplabel.setLayoutData(layoutData);
		varHelplabel.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		disposableParts.add(varHelplabel);
		helpMsg = var.getDescHelpMsg();

		layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 1, 1);
		layoutData.horizontalIndent = 25;
		layoutData.widthHint = 500;
		if (varType == VariableType.Range) {
			final Spinner spinner = new Spinner(this, SWT.BORDER);
			spinner.setValues(0, (int) var.getDescMinValue(), (int) var.getDescMaxValue(), 0, 1, 1);
			reloadSpinner(spinner);
			spinner.addListener(SWT.Selection, e -> var.setValue(String.valueOf(spinner.getSelection())));
			addListener(SWT.Modify, e -> reloadSpinner(spinner));
			layoutData.widthHint = 60;
			layoutData.grabExcessHorizontalSpace = false;
			varControl = spinner;
		} else {
			int textStyle = SWT.BORDER;
			if (varType == VariableType.FileList || varType == VariableType.Strings) {
				textStyle |= SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL;
				layoutData.heightHint = 70;
			} else {
				textStyle |= SWT.SINGLE;
			}
			if (varType == VariableType.FileList) {
				textStyle |= SWT.READ_ONLY;
			}
			final Text text = new Text(this, textStyle);
			text.setText(var.getValue());
			// The value is committed when the field loses the focus (a drop commits the same way).
			text.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					var.setValue(text.getText());
				}
			});
			addListener(SWT.Modify, e -> {
				if (!text.getText().equals(var.getValue())) {
					text.setText(var.getValue());
				}
			});
			if (varType == VariableType.FileList) {
				// Filled by dropping server files; Esc, Backspace or Delete clears it.
				text.addListener(SWT.KeyDown, e -> {
					if (e.keyCode == SWT.ESC || e.keyCode == SWT.BS || e.keyCode == SWT.DEL) {
						var.setValue("");
					}
				});
				dropManager = new DropManager(text, DropManager.FILE, PreferenceManager.getInstance().get("ssh_host", ""),
						"21", PreferenceManager.getInstance().get("ssh_user", ""),
						PreferenceManager.getInstance().get("ssh_password", ""));
				text.setToolTipText("Drag one or more files here");
			}
			varControl = text;
		}
		varControl.setLayoutData(layoutData);
		controlDecoration = new ControlDecoration(varControl, SWT.LEFT | SWT.CENTER);
		controlDecoration.hide();
	}

	private void reloadSpinner(Spinner spinner) {
		try {
			spinner.setSelection(Integer.parseInt(var.getValue()));
		} catch (NumberFormatException e) {
			spinner.setSelection(spinner.getMinimum());
		}
	}

	/**
	 * Shades every other variable of a form: odd indexes get a light background.
	 */
	public void setColor(int colorIndex) {
		setBackground(colorIndex % 2 == 1 ? getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW) : null);
	}

	/**
	 * Saves the job's sample file job_resources/&lt;jobDescId&gt;/&lt;fileName&gt; from the class path
	 * where the user chooses.
	 */
	protected void exportResources(String jobDescId, String fileName) {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setFileName(fileName);
		dialog.setOverwrite(true);
		String target = dialog.open();
		if (target == null) {
			return;
		}
		String resource = "job_resources/" + jobDescId + "/" + fileName;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IOException("no sample " + resource);
			}
			Files.copy(in, new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			MessageDialog.openError(getShell(), "Sample file", e.getMessage());
		}
	}

	protected void setValidation() {
		if (controlDecoration == null || controlDecoration.getControl() == null) {
			return;
		}
		if (!var.isValid()) {
			controlDecoration.setImage(Activator.ERROR);
			controlDecoration.setDescriptionText(var.getErrorMsg());
			controlDecoration.show();
		} else if (var.hasWarning()) {
			controlDecoration.setImage(Activator.WARNNING_YELLOW);
			controlDecoration.setDescriptionText(var.getWarning());
			controlDecoration.show();
		} else {
			controlDecoration.hide();
			controlDecoration.setDescriptionText("");
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		if (isDisposed()) {
			return;
		}
		setValidation();
		Event e = new Event();
		e.detail = (Integer) arg;
		notifyListeners(SWT.Modify, e);
	}

	@Override
	public void toggleHelpMsg() {
		if (varHelplabel == null) {
			return;
		}
		varHelplabel.setText(varHelplabel.getText().isEmpty() && helpMsg != null ? helpMsg : "");
		varHelplabel.requestLayout();
	}
}
