/*
 * Builds the PCA input form inside a scrolled tab page, collects a data file plus plotting
 * options, and on RUN sends them to a remote analysis endpoint that writes a zip of results. The
 * RUN listener fills two maps that are created once per form, so every click reuses them and
 * overwrites their keys. The request runs in a forked progress dialog that blocks the click
 * handler. Only when it returns without an exception is the zip unzipped into a fresh temp
 * directory and passed to the view's preview.
 */
package com.calvetro.rtools.views.pca;

import com.calvetro.rtools.RtoolsServerErrorException;
import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.utils.WorkspaceUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class PcaUtils2 {

	/**
	 * Endpoint URL formed by appending the PCA path to the shared base URL; it is the target
	 * passed to runAnalysis.
	 */
	final static String action = RtoolsUtils.BASE_URL+"/do_pca";
	public final String urlExample = "http://rtools.example/nutritools/suplementos/example-pca.csv";	
	
	/**
	 * Creates SWT widgets, so it must run on the display thread; it also makes the new composite
	 * the scrolled composite's content and sizes it on resize.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, final ScrolledComposite scrolledComposite) {
		
		// Captured by the RUN listener and shared across runs; each successful run re-puts every
		// key, so no stale value survives into the next request.
		final Map<String, String>mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();
		
		// Create main Composite and set layout
		Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// Two-column grid: right-aligned captions with widthHint 120 on the left, inputs on the
		// right, and full-width rows spanning both columns.
		GridLayout glayout = new GridLayout(2, false);
		glayout.verticalSpacing = 20;
		glayout.horizontalSpacing = 10;
		glayout.marginHeight = 10;
		glayout.marginWidth = 20;
		sectionClient.setLayout(glayout);
		
		// Title and Description
		Label title = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		title.setText("PCA");
		title.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));
		// Creating a font allocates an OS resource, so the dispose listener on the next line frees
		// it together with the form.
		Font fontBold = FontDescriptor.createFrom(title.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		title.setFont(fontBold);
		
		Label description = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		description.setText("This script reads a plain file (txt or csv) with a data matrix and uses the function prcomb from the Stats R package to convert a set of observations of possibly correlated variables into a set of values of linearly uncorrelated variables called principal components.");
		description.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));

		Link presentationLink = RtoolsUtils.createExampleLink(tabFolder, sectionClient, "<a href=\"http://rtools.example/nutritools/suplementos/example-pca.txt\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
		presentationLink.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,true,false,2,1));
		
		// DATA file
		Label csvFileTitle = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		csvFileTitle.setText("CSV file: ");
		csvFileTitle.setFont(fontBold);
		GridData gdTitle = new GridData(GridData.END,GridData.CENTER,false,false,1,1);
		gdTitle.widthHint = 120;
		csvFileTitle.setLayoutData(gdTitle);
		Composite fileComposite = new Composite(sectionClient,SWT.NONE);
		GridData gdComposite2 = new GridData(SWT.FILL,GridData.CENTER,false,false,1,1);
		fileComposite.setLayoutData(gdComposite2);
		GridLayout gl2 = new GridLayout(2,false); 
		fileComposite.setLayout(gl2);
		// Read-only, so the path can only come from the Browse dialog.
		final Text csvFile = new Text(fileComposite, SWT.BORDER|SWT.READ_ONLY);
		GridData gdFile = new GridData(SWT.FILL,GridData.CENTER,true,false,1,1);
		csvFile.setLayoutData(gdFile);
		Button browse = new Button(fileComposite,SWT.PUSH);
		browse.setText("Browse");
		browse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				FileDialog fd = new FileDialog(sectionClient.getShell(), SWT.OPEN);						
				// open returns null when the dialog is cancelled, which leaves the previous path
				// in place.
				String outputFilename = fd.open();
				// if user selects one
				if (outputFilename != null){
					csvFile.setText(outputFilename);
					// Moving the caret to the end keeps the file name visible when a long path
					// overflows the field.
					csvFile.setSelection(outputFilename.length());
				}				
			}
		});

		// Separator
		final Label separatorTitle = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		separatorTitle.setText("Separator: ");
		separatorTitle.setFont(fontBold);
		gdTitle = new GridData(GridData.END,GridData.CENTER,false,false,1,1);
		gdTitle.widthHint = 120;
		separatorTitle.setLayoutData(gdTitle);
		// The combo is read back through getSelectedSeparator when RUN is pressed.
		final CCombo separator = RtoolsUtils.createSeparatorCombo(sectionClient);
		gdComposite2 = new GridData(SWT.BEGINNING,GridData.CENTER,false,false,1,1);
		gdComposite2.widthHint = 200;
		separator.setLayoutData(gdComposite2);
		
		// Labels size
		Label labelsSizeTitle = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		labelsSizeTitle.setText("Labels size (pixels):");
		labelsSizeTitle.setFont(fontBold);
		GridData gdtLabelSize = new GridData(GridData.END,GridData.CENTER,false,false,1,1);
		gdtLabelSize.widthHint = 120;
		labelsSizeTitle.setLayoutData(gdtLabelSize);
		// Free text sent unchanged as labels_size; nothing here checks that it is numeric or
		// non-empty.
		final Text labelsSize = new Text(sectionClient,SWT.BORDER|SWT.SINGLE);
		gdFile = new GridData(SWT.BEGINNING,GridData.CENTER,false,false,1,1);
		gdFile.widthHint = 50;
		labelsSize.setLayoutData(gdFile);

		// name of analysis
		final Label nameAnalysisTitle = new Label(sectionClient, SWT.LEFT|SWT.WRAP);
		nameAnalysisTitle.setText("Analysis based on:");
		nameAnalysisTitle.setFont(fontBold);
		gdTitle = new GridData(GridData.END,GridData.CENTER,false,false,1,1);
		gdTitle.widthHint = 120;
		nameAnalysisTitle.setLayoutData(gdTitle);
		final CCombo analysis = RtoolsUtils.createPcaNameAnalysisCombo(sectionClient);
		gdComposite2 = new GridData(SWT.BEGINNING,GridData.CENTER,false,false,1,1);
		gdComposite2.widthHint = 200;
		analysis.setLayoutData(gdComposite2);

		// Groups and colors section
		Group groupsGroup = new Group(sectionClient, SWT.NONE);
		groupsGroup.setText("Highlight groups in the plot (optional)");
		groupsGroup.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false,2,1));
		GridLayout  gl3 = new GridLayout(1,false);
		groupsGroup.setLayout(gl3);
		((GridLayout)groupsGroup.getLayout()).marginWidth = 20;

		Label groupsTitle = new Label(groupsGroup, SWT.WRAP);
		groupsTitle.setText("Groups, example for 6 cols in 3 groups: 1,1,2,2,3,3:");
		groupsTitle.setFont(fontBold);
		groupsTitle.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));
		// The groups, colNames and colors texts are sent verbatim, as empty strings when left
		// blank.
		final Text groups = new Text(groupsGroup, SWT.BORDER|SWT.SINGLE);
		groups.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));

		Label groupsColsTitle = new Label(groupsGroup, SWT.WRAP);
		groupsColsTitle.setText("Groups names, example for 6 cols in 3 groups: g1,g2,g3:");
		groupsColsTitle.setFont(fontBold);
		groupsColsTitle.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));
		final Text colNames = new Text(groupsGroup, SWT.BORDER|SWT.SINGLE);
		colNames.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));

		Label colorsTitle = new Label(groupsGroup, SWT.WRAP);
		colorsTitle.setText("Introduce the color palette for the regions and objects (columns)\n to be plotted in the y axis (this is as many colors as columns typed\n comma separated, for example: red, blue, blue, green):");
		colorsTitle.setFont(fontBold);
		colorsTitle.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));
		final Text colors = new Text(groupsGroup, SWT.BORDER|SWT.SINGLE);
		colors.setLayoutData(new GridData(SWT.FILL,GridData.CENTER,false,false,1,1));
		
		Link colorURL = new Link(groupsGroup, SWT.WRAP);
		colorURL.setText("Check <a href=\"http://rtools.example/nutritools/suplementos/Rcolor.pdf\">this pdf</a> for colors. If you leave in blank there are some default colours. ");		
		GridData gdLink = new GridData(SWT.FILL,GridData.CENTER,false,false,1,1);
		colorURL.setLayoutData(gdLink);
		// event.text holds the href of the clicked anchor. A bad URI, an unsupported Desktop or a
		// browse failure all fall into the same catch and show one warning.
		colorURL.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent event) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(event.text));				
				}				
				catch (Exception e) {
					MessageDialog.open(MessageDialog.WARNING,tabFolder.getShell(),"Open browser","Cannot open URL",SWT.NONE);
				}        
	        }
	    });
		
		// RUN button
		final Button run = new Button(sectionClient, SWT.PUSH);
		run.setText("RUN");
		GridData runLayout = new GridData(GridData.CENTER,GridData.CENTER,false,false,2,1);
		run.setLayoutData(runLayout);
		
		run.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// args
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(separator));
				//Check input available
				boolean inputAvailable = true;
				if (csvFile.getText().equals(""))
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
				// An empty path yields File(""), whose exists() is false, so that case also ends
				// with inputAvailable false and nothing is sent.
				File inputFile = new File(csvFile.getText());
				if (!inputFile.exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					inputAvailable = false;
				}
				if (inputAvailable) {
					// files
					mapFiles.put("csv", inputFile);
					// args
					mapArgs.put("analysis",RtoolsUtils.getSelectedPcaNameAnalysis(analysis));
					mapArgs.put("groups",groups.getText());
					mapArgs.put("col_names",colNames.getText());
					mapArgs.put("colors",colors.getText());							
					mapArgs.put("labels_size",labelsSize.getText());

					File tempFile = null;
					try {
						// Only this file's path is used. The prefix "rtools" plus the millisecond
						// suffix keeps names distinct, and ".zip" is appended below, so results go
						// to a sibling path such as "rtools123<millis>.zip", not to the created
						// file.
						tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
					} catch (IOException e) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: "+e.getMessage());
						e.printStackTrace();
						return;
					}
					
					// Run
					String resultsTempFile = tempFile.getAbsolutePath(); 
					if (resultsTempFile!=null) {
						// The suffix is added only when missing, so a name that already ends in
						// ".zip" is not doubled.
						if (!RtoolsUtils.endsWith(resultsTempFile,".zip"))
							resultsTempFile += ".zip";
						// A final copy is needed because the anonymous runnable can only capture
						// effectively final locals.
						final String runOutputPath = resultsTempFile;
						IRunnableWithProgress runnable = new IRunnableWithProgress() {
							public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
							{
							    // Running
							    monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
								try {
									// The results are written to runOutputPath. A first element of
									// "false", compared case-insensitively, marks a server-side
									// failure, and the second element carries its message.
									String[] results = RtoolsUtils.runAnalysis(action,";",mapArgs, mapFiles, new File(runOutputPath));
									if (results[0].equalsIgnoreCase("false")) 
										throw new InvocationTargetException(new RtoolsServerErrorException(results[1]));
								}
								catch (IOException e) {
									// Wrapped because run may only throw InvocationTargetException
									// or InterruptedException; the caller maps any non-server
									// cause to "Failed connecting server".
									throw new InvocationTargetException(e,"Failed connecting server");
								}
								// Reached only on success; every failure leaves run() by throwing
								// before this line.
								monitor.done();
					        }
						};
						// Run Server Analysis
						try {
							// fork=true runs the runnable off the display thread while this call
							// blocks until it ends. An exception thrown inside is rethrown here,
							// so the success message follows only a clean run.
							new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
							MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");						
						}catch (InvocationTargetException e) {
							// Server errors keep their message through showError; every other
							// cause, such as an IOException, gets one generic warning.
							if (e.getTargetException() instanceof RtoolsServerErrorException)
								RtoolsUtils.showError(sectionClient.getShell(), e.getTargetException());
							else
								MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
							// Returning here skips the preview, which would otherwise try to unzip
							// a result that was never written.
							return;
						}catch (InterruptedException e) {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
							return;
						}
					}
					//Preview
					Path tmpDirectory = null;
					try {
						// A new directory per run keeps previews from mixing files. The zip is
						// unzipped into it, and then the directory path is handed to the view.
						tmpDirectory = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
						RtoolsUtils.unzipFile(resultsTempFile,tmpDirectory.toString());
						rtoolsView.updatePreview(tmpDirectory.toString());
					} catch (IOException e) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: "+e.getMessage());
						e.printStackTrace();
					}					
				}				
			}
		});

		// Called after every child widget exists, so whatever it applies across the widget tree
		// reaches all of them.
		RtoolsUtils.setFontRecursive(sectionClient);
		
		// Set ScrollableComposite and listener
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				  Rectangle r = scrolledComposite.getClientArea();
				  // Recomputing the minimum size for the current width lets wrapped labels grow
				  // taller. The vertical scrollbar then appears once the form no longer fits.
				  scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});		
	}

}
