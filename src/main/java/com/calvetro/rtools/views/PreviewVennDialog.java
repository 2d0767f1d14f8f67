/*
 * Resizable dialog titled "Venn diagram viewer" that loads the given path into an SWT Browser
 * sized by a 1200x800 hint. PreviewComposite opens both venn.html and krona.html with it.
 */
package com.calvetro.rtools.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PreviewVennDialog extends Dialog {
  private String vennFolderPath;
  private Browser browser;

  protected PreviewVennDialog(Shell parentShell, String vennFolderPath) {
    super(parentShell);
    this.vennFolderPath = vennFolderPath;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    composite.setLayout(new GridLayout(1, false));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.heightHint = 800;
    layoutData.widthHint = 1200;
    composite.setLayoutData(layoutData);
    browser = new Browser(composite, SWT.BORDER);
    browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    // The path is passed to setUrl unchanged; PreviewComposite supplies an absolute file path.
    browser.setUrl(vennFolderPath);

    return composite;
  }

  @Override
  public void create() {
    super.create();
    // Set after super.create because the shell exists only from then on.
    getShell().setText("Venn diagram viewer");
  }

  @Override
  protected boolean isResizable() {
    return true;
  }
}
