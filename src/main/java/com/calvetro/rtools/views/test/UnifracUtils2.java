/*
 * Builds an SWT form that collects a frequency table, a tree file, a separator and optional group
 * assignments and names, then sends them to a remote analysis endpoint when RUN is pressed. Two
 * maps, one for text arguments and one for files, are created once per form and refilled by the
 * RUN handler on each click. The request runs in a forked progress dialog, and the zip reply is
 * written to a temporary path. That zip is then unpacked into a fresh temporary directory and
 * handed to the view's preview. A resize listener keeps the scrolled area's minimum size matched
 * to the form's wrapped height.
 */
package com.calvetro.rtools.views.test;

import com.calvetro.rtools.RtoolsServerErrorException;
import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.utils.WorkspaceUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class UnifracUtils2 {  
   
  /**
   * Endpoint for the request, built by appending a path to the shared base URL held by
   * RtoolsUtils.
   */
  static final String action = RtoolsUtils.BASE_URL + "/do_unifrac";

  
  /**
   * Creates widgets, so it must run on the UI thread, and it ends by making the new form the
   * scrolled composite's content.
   */
  public static void fillSection( RtoolsView rtoolsView, 
                                  CTabFolder tabFolder,
                                  ScrolledComposite scrolledComposite ) {
    
    // Both maps outlive a single click. A click that reaches the request writes every key again
    // (separator, tsv, tre, groups, nombres_cols), so values left from an earlier aborted click
    // are always overwritten before sending.
    Map<String, String> mapArgs = new HashMap<>();
    HashMap<String, File> mapFiles = new HashMap<>();
    
    Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
    // Two columns, with the label on the left and the input on the right; title, description, link
    // and RUN span both.
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.verticalSpacing = 20;
    gridLayout.horizontalSpacing = 10;
    gridLayout.marginHeight = 10;
    gridLayout.marginWidth = 20;
    sectionClient.setLayout(gridLayout);
    
    
    Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelTitle.setText("Unifrac");
    labelTitle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
    // The derived bold font is a created resource, so it is disposed together with the form; it is
    // reused for every field label.
    Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
    sectionClient.addDisposeListener(e -> fontBold.dispose());
    labelTitle.setFont(fontBold);
    
    Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelDescription.setText("This script reads a plain file (txt or csv) with microbiota frequencies from 16s/18s amplicon or metagenomic samples and computes differences between microbial communities based on phylogenetic information using Unifrac.");
    labelDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
    
    
    // The link text holds two anchors, one for each sample input the script accepts.
    Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient, "<a href=\"http://localhost/nutritools/public/suplementos/unifrac_example.tsv\">Here</a> you have an example of a tsv input accepted by the script "
        + "and <a href=\"http://localhost/nutritools/public/suplementos/unifrac_example.tree\">here</a> an example of tre input accepted by the script");
    labelExampleFile.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
    
    
    Label labelTsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelTsv.setText("TSV file");
    labelTsv.setFont(fontBold);
    GridData layoutData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData.widthHint = 120;
    labelTsv.setLayoutData(layoutData);
    Composite composite = new Composite(sectionClient, SWT.NONE);
    composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
    composite.setLayout(new GridLayout(2, false));
    // Read-only, so the path can be set only through the Browse dialog below.
    final Text textTsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
    layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
    textTsv.setLayoutData(layoutData);
    Button buttonCsv = new Button(composite, SWT.PUSH);
    buttonCsv.setText("Browse");
    buttonCsv.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        
        FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
        String selection = dialog.open();
        // open returns null when the dialog is cancelled, which keeps the previous path; the caret
        // is moved to the end so the file name stays visible.
        if ( selection != null ) {
          textTsv.setText(selection);
          textTsv.setSelection(selection.length());
        }       
      } });
    
    
    Label labelTree = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelTree.setText("Tree file:");
    labelTree.setFont(fontBold);
    GridData layoutData1 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData1.widthHint = 120;
    labelTree.setLayoutData(layoutData1);
    Composite composite1 = new Composite(sectionClient, SWT.NONE);
    composite1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
    composite1.setLayout(new GridLayout(2, false));
    // Same read-only field and Browse pattern as the TSV row, for the tree file.
    final Text textTree = new Text(composite1, SWT.BORDER | SWT.READ_ONLY);
    layoutData1 = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
    textTree.setLayoutData(layoutData1);
    Button buttonCsv1 = new Button(composite1, SWT.PUSH);
    buttonCsv1.setText("Browse");
    buttonCsv1.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        
        FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
        String selection = dialog.open();
        if ( selection != null ) {
          textTree.setText(selection);
          textTree.setSelection(selection.length());
        }       
      } });
    
    
    Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelSeparator.setText("Separator: ");
    labelSeparator.setFont(fontBold);
    GridData layoutData2 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData2.widthHint = 120;
    labelSeparator.setLayoutData(layoutData2);
    CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);
    layoutData2 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData2.widthHint = 200;
    comboSeparator.setLayoutData(layoutData2);
    // Defaults to the first separator entry supplied by RtoolsUtils, so a separator is always
    // selected.
    comboSeparator.select(0);
    
    
    
    Label labelColumns = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelColumns.setText("(Optional) Groups, Example:\nfor 4 cols in 2 groups: 0,1,0,1:");
    labelColumns.setFont(fontBold);
    GridData layoutData3 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    labelColumns.setLayoutData(layoutData3);
    // Free text sent unchanged. It may be empty, in which case an empty string is sent.
    Text textGroupColumns = new Text(sectionClient, SWT.BORDER);
    layoutData3 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData3.widthHint = 600;
    textGroupColumns.setLayoutData(layoutData3);
    
    
    Label labelColumns1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
    labelColumns1.setText("(Optional) Group names, Example:\nfor 2 groups: g1,g2:");
    labelColumns1.setFont(fontBold);
    GridData layoutData4 = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    labelColumns1.setLayoutData(layoutData4);
    Text textGroupNames = new Text(sectionClient, SWT.BORDER);    
    layoutData4= new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
    layoutData4.widthHint = 600;
    textGroupNames.setLayoutData(layoutData4);
    
    
    Button buttonRun = new Button(sectionClient, SWT.PUSH);
    buttonRun.setText("RUN");
    GridData layoutData5 = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
    buttonRun.setLayoutData(layoutData5);    
    
    buttonRun.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        
        
        // The separator is read at click time, so changing the combo between runs takes effect on
        // the next run.
        mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
                
        
        // Check TSV file
        if (textTsv.getText().equals("")) {    
          MessageDialog.openWarning( tabFolder.getShell(), "RTools", "TSV file is empty");
          return;
        }
        
        // Only existence is tested here; the file's contents are not read on this side.
        File fileTsv = new File(textTsv.getText());
        if ( !fileTsv.exists() ) {
          MessageDialog.openWarning( tabFolder.getShell(), "RTools", "Cannot open selected TSV file");
          return;
        }
        
        mapFiles.put("tsv", new File(textTsv.getText()));
        
        // Check Tree file
        if (textTree.getText().equals("")) {    
          MessageDialog.openWarning( tabFolder.getShell(), "RTools", "Tree file is empty");
          return;
        }
        
        File fileTree = new File(textTree.getText());
        if ( !fileTree.exists() ) {
          MessageDialog.openWarning( tabFolder.getShell(), "RTools", "Cannot open selected Tree file");
          return;
        }
        
        mapFiles.put("tre", new File(textTree.getText()));
        
        
        // A value such as 0,1,0,1 puts four columns into two groups. It is passed as typed, with
        // no parsing or count check here.
        mapArgs.put("groups", textGroupColumns.getText());
        
        mapArgs.put("nombres_cols", textGroupNames.getText());

        
        File tempFile = null;
        try {
          // The prefix plus a millisecond suffix yields a unique temporary name. If it cannot be
          // created, an error is shown and the run stops.
          tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
        } catch (IOException e2) {
          MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e2.getMessage());
          e2.printStackTrace();
          return;
        }   
        
        String outputFilePath = tempFile.getAbsolutePath();
        
        
        if ( outputFilePath!= null ) {
          
          // The suffix is all digits, so the name never ends in .zip here. The extension is
          // therefore always appended, and the download goes to a sibling path of the empty temp
          // file: a name like rtools123456 becomes rtools123456.zip.
          if ( !RtoolsUtils.endsWith(outputFilePath, ".zip") ) {
            outputFilePath = outputFilePath + ".zip";
          }
          
          // This final copy is what the anonymous runnable captures.
          final String f_outputFilePath = outputFilePath;
          
          IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
              // UNKNOWN gives an indeterminate bar, since the request reports no progress.
              monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
              
              try {               
                
                // Runs on a worker thread. The reply's first element is a status string and the
                // second a message; a status of false marks a server-side failure.
                String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(f_outputFilePath));             
                
                if ( serverResponse[0].equalsIgnoreCase("false") ) {
                  // Wraps the server message in its own type so the UI handler can tell it apart
                  // from a connection failure.
                  throw new InvocationTargetException(new RtoolsServerErrorException(serverResponse[1]));
                }
                
              } catch (IOException e) {
                // Any I/O failure during the request ends up in the same generic connection
                // warning.
                throw new InvocationTargetException(e, "Failed connecting server");
              }
              
              monitor.done();
            }
          };
          try {
            // Forked and cancelable. The call returns only after the runnable ends, and it
            // rethrows the runnable's exceptions here on the UI thread.
            new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
            MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
          } catch (InvocationTargetException e1) {
            
            // Only server-reported errors show their message; every other cause gets the generic
            // connection warning.
            if ( e1.getTargetException() instanceof RtoolsServerErrorException  ) {
              RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());      
            } else {
              MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
            }          
            // Returning here skips the unzip, so a failed run never previews a missing or partial
            // zip.
            return;
          } catch (InterruptedException e1) {
            // Raised when the runnable ends by interruption. No preview is attempted.
            MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
            return;
          }        
        }
        
        // Reached only after a successful run. Each run unpacks into a new timestamped directory,
        // so earlier previews are not overwritten.
        try {
          Path pathTmp = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
          
          RtoolsUtils.unzipFile(outputFilePath, pathTmp.toString());  
          
          rtoolsView.updatePreview(pathTmp.toString());

        } catch (IOException e1) {
          // Failures while unpacking are reported through this same message.
          MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + e1.getMessage());
          e1.printStackTrace();
        }   

      }
    });
    
    // Applied after every child exists, so all widgets built above get the font.
    RtoolsUtils.setFontRecursive(sectionClient);
    scrolledComposite.setContent(sectionClient);
    scrolledComposite.setExpandVertical(true);
    scrolledComposite.setExpandHorizontal(true);
    // Recomputes the height for the current client width, so wrapped labels get enough vertical
    // room and the vertical scrollbar appears once the form is taller than the view.
    scrolledComposite.addControlListener(new ControlAdapter() {
      public void controlResized(ControlEvent e) {
        Rectangle r = scrolledComposite.getClientArea();
        scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
      }
    });
  }     
}
