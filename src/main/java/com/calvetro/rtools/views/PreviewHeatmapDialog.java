/*
 * Loads the given path into an embedded SWT Browser inside a resizable dialog titled "Heatmap
 * viewer", sized by a 1200x800 hint. The progress listener is registered but both callbacks are
 * empty.
 */
package com.calvetro.rtools.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PreviewHeatmapDialog extends Dialog {
  private String vennFolderPath;
  private Browser browser;

  /**
   * The path is passed to Browser.setUrl unchanged, so it must be something the browser can load.
   */
  protected PreviewHeatmapDialog(Shell parentShell, String vennFolderPath) {
    super(parentShell);
    this.vennFolderPath = vennFolderPath;
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    composite.setLayout(new GridLayout(1, false));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Hints set the initial size; fill and grab let the browser grow when the dialog is resized.
    layoutData.heightHint = 800;
    layoutData.widthHint = 1200;
    composite.setLayoutData(layoutData);
    browser = new Browser(composite, SWT.BORDER);
    browser.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    browser.setUrl(vennFolderPath);
    browser.addProgressListener(new ProgressListener() {
      @Override
      public void completed(ProgressEvent event) {
      }
      
      @Override
      public void changed(ProgressEvent event) {
      }
    });
    return composite;
  }

  @Override
  public void create() {
    super.create();
    // Set after super.create because the shell exists only once the dialog is created.
    getShell().setText("Heatmap viewer");
  }

  @Override
  protected boolean isResizable() {
    return true;
  }
}
