/*
 * Shows the files of a result folder as a scrollable two-column grid, each row a 50x50 thumbnail
 * and the file name, and lets the user copy the whole folder elsewhere. The constructor builds the
 * fixed parts once: the download button, a hint label and a ScrolledComposite wrapping
 * compositeContainer. Each call to setResultFolder clears and refills that container, picks a
 * thumbnail and a click action by extension or exact file name, and recomputes the scroll size.
 * The four stock icons are loaded in the constructor, shared by all rows and disposed only when
 * this composite is disposed.
 */
package com.calvetro.rtools.views;

import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;

public class PreviewComposite extends Composite {
  private ScrolledComposite scrolledPreview;
  /**
   * Stays null until setResultFolder runs; the download handler does nothing while it is null.
   */
  private String resultFolder = null;
  /**
   * Each shown file adds exactly two children, its icon label then its name label, so the name
   * always lands in the second column.
   */
  private Composite compositeContainer;
  /**
   * Stock icons are only ever used as sources for scaled copies, so freeing them in the dispose
   * listener leaves each row's own image untouched.
   */
  private Image imageCsv;
  private Image imageVenn;
  private Image imageHeatmap;
  private Image imageKrona;
  private Button buttonDownloadAll;

  public PreviewComposite(Composite parent, int style) {
    super(parent, style);
    setLayout(new GridLayout(1, false));

    // image for the text files
    imageCsv = new Image(getDisplay(), this.getClass().getResourceAsStream("csv_preview.png"));
    // image for the venn files
    imageVenn = new Image(getDisplay(), this.getClass().getResourceAsStream("venn.png"));
    imageHeatmap = new Image(getDisplay(), this.getClass().getResourceAsStream("heatmap.jpg"));
    imageKrona = new Image(getDisplay(), this.getClass().getResourceAsStream("krona.jpg"));
    // Each row's thumbnail is freed separately by its own label's dispose listener.
    addDisposeListener(e -> { imageCsv.dispose(); imageVenn.dispose(); imageHeatmap.dispose(); imageKrona.dispose(); });
    buttonDownloadAll = new Button(this, SWT.PUSH);
    buttonDownloadAll.setText("Download all files to computer");
    buttonDownloadAll.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
    buttonDownloadAll.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // open directory dialog to save all files to a folder
        DirectoryDialog dialog = new DirectoryDialog(getShell(), SWT.SAVE);
        // Returns null when the user cancels, which skips the copy.
        String res = dialog.open();

        if(res != null) {
          if(resultFolder != null) {
            try {
              // Copies the whole result folder into an "rtools_output" folder inside the chosen
              // one, including entries the grid hides such as .js, .css and LICENSE files and
              // subfolders; choosing "out" writes to "out/rtools_output".
              FileUtils.copyDirectory(new File(resultFolder), new File(res, "rtools_output"));
              MessageDialog.openInformation(getShell(), "Save all", "Saved all files successfully");
            } catch (IOException e1) {
              MessageDialog.openError(getShell(), "Save all", "Cannot save files: " + e1.getMessage());
            } 
          }
        }
      }
    });
    // Starts disabled; setResultFolder enables it once the folder has at least one entry.
    buttonDownloadAll.setEnabled(false);
    // the label info for the images
    Label labelInfo = new Label(this, SWT.WRAP);
    labelInfo.setText("Click over an image to show full size.");
    labelInfo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, false, false));

    // the scrolled composite to scroll the composite
    scrolledPreview = new ScrolledComposite(this, SWT.H_SCROLL | SWT.V_SCROLL);
    scrolledPreview.setLayout(new GridLayout(1, false));
    
    // the composite that is going to host the preview images
    compositeContainer = new Composite(scrolledPreview, SWT.NONE);
    compositeContainer.setLayout(new GridLayout(2, false));
    compositeContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    scrolledPreview.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    scrolledPreview.setContent(compositeContainer);
    scrolledPreview.setExpandHorizontal(true);
    scrolledPreview.setExpandVertical(true);
    // Measured here while the container is still empty; setResultFolder measures again after
    // filling it.
    scrolledPreview.setMinSize(compositeContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));   
  }

  /**
   * Loads the image file and draws it stretched into a new width x height image, then frees the
   * loaded original. Aspect ratio is not kept: a 200x100 picture is shrunk by 4 horizontally and 2
   * vertically to fit 50x50. The caller owns the returned image.
   */
  private Image createThumbnail(String path, int width, int height) {
    // load image path
    Image thumb = new Image(getDisplay(), path);
    Image scaled = new Image(getDisplay(), width, height);
    GC gc = new GC(scaled);
    gc.setAntialias(SWT.ON);
    gc.setInterpolation(SWT.HIGH);
    gc.drawImage(thumb, 0, 0, thumb.getImageData().width, thumb.getImageData().height, 0, 0, width, height);
    gc.dispose();
    thumb.dispose();
    return scaled;
  }

  /**
   * Same scaling as the path overload, but leaves the original alive because the stock icons are
   * reused for every row.
   */
  private Image createThumbnail(Image original, int width, int height) {
    Image scaled = new Image(getDisplay(), width, height);
    GC gc = new GC(scaled);
    gc.setAntialias(SWT.ON);
    gc.setInterpolation(SWT.HIGH);
    gc.drawImage(original, 0, 0, original.getImageData().width, original.getImageData().height, 0, 0, width, height);
    gc.dispose();
    return scaled;
  }

  /**
   * Expects resultFolder to be an existing, readable directory. Rebuilds the grid from its direct
   * entries and remembers the path for the download button.
   */
  public void setResultFolder(String resultFolder) {
    // save result folder for downloading all files
    this.resultFolder = resultFolder;
    // load result folder and filter resources
    File resultFolderFile = new File(resultFolder);
    File[] arrayFiles = resultFolderFile.listFiles();
    // dispose all controls inside this composite
    for(final Control c : compositeContainer.getChildren()) {
      // Disposing each old label fires its dispose listener, freeing the thumbnail it held.
      c.dispose();
    }
    // check if the download button needs to be enabled
    buttonDownloadAll.setEnabled(false);
    // Counts every entry, so a folder holding only hidden entries, such as a .css file or a
    // subfolder, still enables the download.
    if(arrayFiles.length != 0) {
      buttonDownloadAll.setEnabled(true);
    }
    for(final File f : arrayFiles) {
      // Substring tests on the whole name, so any name containing ".js", such as "data.json", is
      // skipped too.
      if(!f.getName().contains(".js") && !f.getName().contains(".css") && !f.getName().contains("LICENSE")) {
        if(!f.isDirectory()) {
          Label labelImage = new Label(compositeContainer, SWT.NONE);
          // The thumbnail belongs to its row and goes with it.
          labelImage.addDisposeListener(e -> { if(labelImage.getImage() != null) labelImage.getImage().dispose(); });
          // The extension comparisons below are case-sensitive, so "PLOT.PNG" gives "PNG" and
          // falls through to the blank-label branch.
          String extension = FilenameUtils.getExtension(f.getName());
          String name = FilenameUtils.getName(f.getName());
          // Image files get a thumbnail of their own content; clicking opens PreviewImageDialog on
          // the absolute path.
          if(extension.equals("png") || extension.equals("jpeg") || extension.equals("jpg")) {
            labelImage.setImage(createThumbnail(f.getPath(), 50, 50));
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            labelImage.addMouseListener(new MouseListener() {
              @Override
              public void mouseUp(MouseEvent e) {
                // Runs on mouse release, so a single click opens the viewer; the other two
                // callbacks are left empty.
                PreviewImageDialog dialog = new PreviewImageDialog(getShell(), f.getAbsolutePath());
                dialog.open();
              }
              @Override
              public void mouseDown(MouseEvent e) {
              }
              @Override
              public void mouseDoubleClick(MouseEvent e) {
              }
            });
          }else if(extension.equals("txt") || extension.equals("csv") || extension.equals("tsv") || extension.equals("newick")){
            labelImage.setImage(createThumbnail(imageCsv, 50, 50));
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            labelImage.addMouseListener(new MouseListener() {
              @Override
              public void mouseUp(MouseEvent e) {
                PreviewTextDialog dialog = new PreviewTextDialog(getShell(), f.getAbsolutePath());
                dialog.open();
              }
              @Override
              public void mouseDown(MouseEvent e) {
              }
              @Override
              public void mouseDoubleClick(MouseEvent e) {
              }
            });
          }else if(name.equals("venn.html")) {
            labelImage.setImage(createThumbnail(imageVenn, 50, 50));
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            labelImage.addMouseListener(new MouseListener() {
              @Override
              public void mouseUp(MouseEvent e) {
                PreviewVennDialog dialog = new PreviewVennDialog(getShell(), f.getAbsolutePath());
                dialog.open();
              }
              @Override
              public void mouseDown(MouseEvent e) {
              }
              @Override
              public void mouseDoubleClick(MouseEvent e) {
              }
            });
          }else if(name.equals("heatmap.html")) {
            labelImage.setImage(createThumbnail(imageHeatmap, 50, 50));
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            labelImage.addMouseListener(new MouseListener() {
              @Override
              public void mouseUp(MouseEvent e) {
                // Shows a Swing message box with no parent window instead of opening a viewer for
                // the file.
                JOptionPane.showMessageDialog(null, "Due to the complexity of this heatmap its preview it's not available, please, download all files to your computer and open heatmap.html");
              }
              @Override
              public void mouseDown(MouseEvent e) {
              }
              @Override
              public void mouseDoubleClick(MouseEvent e) {
              }
            });
          }else if(name.equals("krona.html")) {
            labelImage.setImage(createThumbnail(imageKrona, 50, 50));
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
            labelImage.addMouseListener(new MouseListener() {
              @Override
              public void mouseUp(MouseEvent e) {
                // krona.html opens in the same browser dialog used for the Venn page.
                PreviewVennDialog dialog = new PreviewVennDialog(getShell(), f.getAbsolutePath());
                dialog.open();
              }
              @Override
              public void mouseDown(MouseEvent e) {
              }
              @Override
              public void mouseDoubleClick(MouseEvent e) {
              }
            });
          }else {
            // Unrecognised files still get an empty icon label so their name stays in the second
            // grid column.
            labelImage.setText("");
            labelImage.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
          }
          Label labelDesc = new Label(compositeContainer, SWT.NONE);
          labelDesc.setText(FilenameUtils.getName(f.getName()));
          labelDesc.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
        }
      }
    }
    compositeContainer.layout();
    // Updates the minimum scroll size to the filled grid so scroll bars appear once the rows
    // exceed the visible area.
    scrolledPreview.setMinSize(compositeContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }
}
