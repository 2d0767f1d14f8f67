/*
 * Resizable dialog that shows a text file read-only and offers to save a copy of it.
 * createDialogArea builds the download button and the text widget, then fills the widget through
 * loadFileContents. A read failure shows an error box, but the dialog still opens with whatever
 * lines were read.
 */
package com.calvetro.rtools.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PreviewTextDialog extends Dialog {
  private String fileDataPath;
  private Text textContents;
  
  protected PreviewTextDialog(Shell parentShell, String fileDataPath) {
    super(parentShell);
    this.fileDataPath = fileDataPath;
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite composite = (Composite)super.createDialogArea(parent);
    composite.setLayout(new GridLayout(1, false));
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    layoutData.heightHint = 800;
    layoutData.widthHint = 800;
    composite.setLayoutData(layoutData);
    
    // On selection it asks for a target file, suggesting the source's own name as the default.
    Button buttonDownload = new Button(composite, SWT.PUSH);
    buttonDownload.setText("Download file to computer");
    buttonDownload.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
        dialog.setFileName(FilenameUtils.getName(fileDataPath));
        String res = dialog.open();
        if(res != null) {
          try {
            // Copies the file unchanged to the chosen path; a cancelled dialog returns null and
            // copies nothing.
            FileUtils.copyFile(new File(fileDataPath), new File(res));
            MessageDialog.openInformation(getShell(), "Download file", "Saved file successfully");
          } catch (IOException e1) {
            MessageDialog.openError(getShell(), "Download file", "Cannot save file: " + e1.getMessage());
          }
        }
      }
    });
    
    textContents = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
    textContents.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    
    // load file contents
    try {
      // Must run after textContents is created, because loadFileContents appends to it.
      loadFileContents();
    } catch (IOException e) {
      MessageDialog.openError(getShell(), "Data preview", "Cannot load selected file");
    }
    
    return composite;
  }

  @Override
  public void create() {
    super.create();
    getShell().setText("File viewer");
  }
  
  /**
   * Reads with the platform default charset one line at a time and appends each line with "\n", so
   * "a\r\nb" shows as "a\nb\n", gaining a final newline. The reader is closed in finally even if a
   * read fails.
   */
  private void loadFileContents() throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(fileDataPath));
    String readLine = "";
    try {
      while((readLine = reader.readLine()) != null) {
        textContents.append(readLine + "\n");
      }
    } finally {
      reader.close();
    }
  }
  
  @Override
  protected boolean isResizable() {
    return true;
  }
}
