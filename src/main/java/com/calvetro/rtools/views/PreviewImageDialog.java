/*
 * Resizable dialog that shows one image file through ImageCanvasComposite, titled with the file's
 * name.
 */
package com.calvetro.rtools.views;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PreviewImageDialog extends Dialog {
  private String imagePath;
  
  public PreviewImageDialog(Shell parentShell, String imagePath) {
    super(parentShell);
    this.imagePath = imagePath;
  }
  
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite area = (Composite)super.createDialogArea(parent);
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    // Hints give an initial 800x800 area; isResizable lets the user change it.
    layoutData.heightHint = 800;
    layoutData.widthHint = 800;
    area.setLayoutData(layoutData);
    ImageCanvasComposite icc = new ImageCanvasComposite(area, SWT.NONE);
    layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    icc.setLayoutData(layoutData);
    // The dialog never opens the file itself; the path is handed to the canvas after its layout
    // data is set.
    icc.loadImage(imagePath);
    return area;
  }
  
  @Override
  public void create() {
    super.create();
    // getName drops the directory part, so "/out/plot.png" gives the title "plot.png".
    getShell().setText(FilenameUtils.getName(imagePath));   
  }
  
  @Override
  protected boolean isResizable() {
    return true;
  }
}
