/*
 * Builds an SWT form inside a scrolled composite that collects a CSV file, a separator, a group
 * assignment string and group names, sends them to a remote averaging action and previews what
 * comes back. fillSection creates every widget. The RUN listener fills two maps that all clicks
 * share, checks the file, reserves a temporary zip path and runs the request under a cancellable
 * progress dialog. On success it unzips the zip into a new temporary directory and hands that
 * directory to rtoolsView.updatePreview. A resize listener keeps the scrolled minimum size matched
 * to the form's current width.
 */
package com.calvetro.rtools.views.reformat;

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

public class AveragePerGroupUtils2 {
    /**
     * Endpoint built from RtoolsUtils.BASE_URL and passed to runAnalysis on every run.
     */
    final static String action = RtoolsUtils.BASE_URL + "/do_average";
	public static void fillSection(RtoolsView rtoolsView, 
	                               CTabFolder tabFolder,
	                               ScrolledComposite scrolledComposite){
	    // Created once per section and reused by every RUN click, so the keys "separator",
	    // "groups", "group_names" and "csv" are overwritten on each run rather than accumulating.
	    Map<String, String> mapArgs = new HashMap<>();
	    HashMap<String, File> mapFiles = new HashMap<>();
	    
		Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// Two columns: bold labels on the left with a width hint of 120 and inputs on the right,
		// while the title, description, example link and RUN button span both columns.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);
		
		//Title
		Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("Average per group");
		labelTitle.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		// This section owns the bold font, which the title and all field labels share; the dispose
		// listener frees it when sectionClient is disposed.
		Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);
		
		//Description
		Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("Generate an average per group output.");
		labelDescription.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		
		//Example file
		Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient, 
				"<a href=\"http://samples.example/files/example-cluster.txt\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
		labelExampleFile.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 2, 1));
		
		//csv
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		GridData col1Data = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		col1Data.widthHint = 120;
		labelCsv.setLayoutData(col1Data);

		//Path text
		Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		// Read-only, so the path can only be set through the Browse dialog.
		final Text textCsv = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		GridData pathData = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(pathData);
		//Search button
		Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				String selection = dialog.open();
				// A null selection means the dialog was cancelled, and the previous path is kept.
				// Moving the caret to the end keeps the file name visible in a narrow field.
				if (selection != null){
					textCsv.setText(selection);
					textCsv.setSelection(selection.length());
				}
			}
		});
		
		//Separator
		Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		GridData separatorLabelData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		separatorLabelData.widthHint = 120;
		labelSeparator.setLayoutData(separatorLabelData);
		
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient, SWT.NONE);
		GridData separatorComboData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		separatorComboData.widthHint = 200;
		comboSeparator.setLayoutData(separatorComboData);
		
		//Groups selection
		Label labelColumns = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColumns.setText("Groups, example for 6 cols in 2 groups: 0,1,0,1,0,1:");
		labelColumns.setFont(fontBold);
		GridData columnsData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		columnsData.widthHint = 120;
		labelColumns.setLayoutData(columnsData);
		
		final Text textGroups = new Text(sectionClient, SWT.BORDER);
		GridData groupsData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		groupsData.widthHint = 200;
		textGroups.setLayoutData(groupsData);
		
		//Group names
		Label labelColumns1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColumns1.setText("Group names, example for 2 groups: Control,Test:");
		labelColumns1.setFont(fontBold);
		GridData columnsData1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		columnsData1.widthHint = 120;
		labelColumns1.setLayoutData(columnsData1);
		
		final Text textGroupNames = new Text(sectionClient, SWT.BORDER);
		GridData groupNamesData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		groupNamesData.widthHint = 200;
		textGroupNames.setLayoutData(groupNamesData);
		
		//Run button
		Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		GridData buttonData = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		buttonRun.setLayoutData(buttonData);
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The separator is stored before validation, so even a click that is rejected
				// below updates mapArgs.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
				
				// An empty path and a nonexistent path each show a warning and stop before any
				// request is made. The group fields are not checked here and are sent exactly as
				// typed.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText()));
				
				mapArgs.put("groups", textGroups.getText());
				mapArgs.put("group_names", textGroupNames.getText());
				
				File tempFile = null;
				try {
					// Reserves a unique name whose suffix is the current time; for example,
					// /tmp/rtools123171000 becomes /tmp/rtools123171000.zip below. The zip is
					// written to that sibling path, and both files are marked for deletion when
					// the JVM exits.
					tempFile = File.createTempFile("rtools", System.currentTimeMillis() + "");
				} catch (IOException ex) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), 
							"Preview", "Cannot create temporary file: " + ex.getMessage());
					ex.printStackTrace();
					return;
				}
				tempFile.deleteOnExit();
				String outputFilePath = tempFile.getAbsolutePath();
				
				if (outputFilePath != null) {
					if(!RtoolsUtils.endsWith(outputFilePath, ".zip")) 
						outputFilePath += ".zip";
					final String zipPath = outputFilePath;
					new File(zipPath).deleteOnExit();
					
					IRunnableWithProgress runnable = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								// A first element equal to "false", ignoring case, means the
								// server reported an error, and the second element holds its
								// message. Wrapping it in InvocationTargetException lets
								// ProgressMonitorDialog rethrow it on the UI thread.
								String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(zipPath));
								if (serverResponse[0].equalsIgnoreCase("false")) {
									throw new InvocationTargetException(new RtoolsServerErrorException(serverResponse[1]));
								}
							} catch (IOException ex) {
								// Network and IO failures are also wrapped, so the catch below can
								// tell them apart from server errors by their cause.
								throw new InvocationTargetException(ex, "Failed connecting server");
							}
							// Cancellation is checked only after runAnalysis returns, so pressing
							// Cancel does not stop the request; the run then ends with
							// InterruptedException instead of success.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
							monitor.done();
						}
					};
					
					try {
						// The first argument runs the runnable in a separate thread and the second
						// enables Cancel. The call blocks until the runnable ends, so the success
						// message appears only after it returns normally.
						new ProgressMonitorDialog(WorkspaceUtils.getShell())
							.run(true, true, runnable);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException ite) {
						// Server-reported errors are shown through showError with their message,
						// and any other cause, such as an IOException, gets a generic warning.
						// Either way the method returns before any unzip or preview.
						if (ite.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), ite.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
						}
						return;
					} catch (InterruptedException ie) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}
				
				// Reached only after a successful run. Each run unzips into a new timestamped
				// temporary directory, and that directory's path is what the preview reads.
				try {
					Path pathTmp = Files.createTempDirectory("rtools_" + System.currentTimeMillis());
					RtoolsUtils.unzipFile(outputFilePath, pathTmp.toString());
					rtoolsView.updatePreview(pathTmp.toString());
				} catch (IOException ex) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), 
							"Preview", "Cannot create temporary directory: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		});
		
		// Called after every child exists so that the font change reaches all widgets in the form.
		RtoolsUtils.setFontRecursive(sectionClient);
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// On each resize, the height is computed for the current client width, so wrapped labels
		// get enough room and a vertical scrollbar appears only when the content is taller than
		// the visible area.
		scrolledComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}
}
