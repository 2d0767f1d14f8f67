/*
 * Resizable dialog that shows an error text in a read-only StyledText and lets the user copy it to
 * the clipboard. A status label under the button reports whether the copy worked.
 */
package com.calvetro.rtools.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class RtoolsErrorDialog extends Dialog {
  private String errorString;
  /**
   * Created after the button in createDialogArea, but only read in the click handler, which cannot
   * run before the dialog area is fully built.
   */
  private Label labelStatus;  

  public RtoolsErrorDialog(Shell parentShell, String errorString) {
    super(parentShell);
    this.errorString = errorString;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    composite.setLayout(new GridLayout(1, false));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.heightHint = 800;
    layoutData.widthHint = 800;
    composite.setLayoutData(layoutData);

    // StyledText for error contents
    final StyledText st = new StyledText(composite, SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
    st.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    st.setText(errorString);

    // Copy error message to clipboard button
    Button button = new Button(composite, SWT.PUSH);
    button.setText("Copy error message to clipboard");
    button.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // copy to clipboard
        try {
          // A Clipboard is created per click and disposed right after setting its contents, since
          // it holds native resources.
          Clipboard clipboard = new Clipboard(getShell().getDisplay());
          // Copies the widget's whole text as plain text; being read-only, it still equals
          // errorString.
          clipboard.setContents(new Object[] {st.getText()}, 
              new Transfer[]{TextTransfer.getInstance()});
          clipboard.dispose();
          labelStatus.setText("Successfully copied contents to clipboard");
        } catch (Exception e1) {
          labelStatus.setText("Error copying to clipboard");
        }        
      }
    });
    
    labelStatus = new Label(composite, SWT.NONE);
    labelStatus.setText("");
    labelStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    return composite;
  }

  @Override
  public void create() {
    super.create();
    getShell().setText("Error viewer");
  }
  @Override
  protected boolean isResizable() {
    return true;
  }
}
