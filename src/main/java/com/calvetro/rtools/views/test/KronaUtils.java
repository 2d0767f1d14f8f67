/*
 * Builds an SWT form inside a scrolled composite where the user picks a CSV file and a separator,
 * then sends them to the do_krona endpoint for a hierarchical abundance chart. On RUN, the handler
 * checks the input, reserves a temporary .zip target and calls RtoolsUtils.runAnalysis inside a
 * progress dialog. It then unzips the result into a fresh temporary directory and passes that
 * directory to the view's preview. The RUN listener captures two maps that persist across clicks,
 * and each run overwrites the same "separator" and "csv" keys.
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

public class KronaUtils {
	/**
	 * Endpoint URL passed as the first argument to runAnalysis, and shared by every run of the
	 * form.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_krona";
	public final String urlExample = "http://rtools.example/suplementos/krona_example.txt";
	
	public static void fillSection(final RtoolsView rtoolsView, CTabFolder tabFolder, ScrolledComposite scrolledComposite) {

		// The maps outlive a single click because the RUN listener captures them, so entries from
		// one run stay until the next run replaces them under the same key.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		GridLayout sectionClientLayout = new GridLayout(2, false);
		sectionClientLayout.verticalSpacing = 20;
		sectionClientLayout.horizontalSpacing = 10;
		sectionClientLayout.marginHeight = 10;
		sectionClientLayout.marginWidth = 20;
		sectionClient.setLayout(sectionClientLayout);

		Label title1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		title1.setText("KRONA");
		title1.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// The bold font is a new resource, so the dispose listener on the next line frees it with
		// sectionClient. The CSV and separator labels reuse it, so it must not be disposed
		// earlier.
		Font font = FontDescriptor.createFrom(title1.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> font.dispose());
		title1.setFont(font);

		// Description
		Label sectionDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		sectionDescription.setText("This script reads a plain file (txt or csv) with microbiota frequencies from 16s/18s amplicon or metagenomic samples and creates graphical representations of relative abundances and confidences within the complex hierarchies of metagenomic classification.\n\n" + 
				"Krona description text Example of input format: 1; Bacteria; Proteobacteria; Gammaproteobacteria; Vibrionales; Vibrionaceae; Vibrio; Vibrio cholerae");
		sectionDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// Description with Example link
		Link exampleLinkDescription = RtoolsUtils.createExampleLink(tabFolder, sectionClient, "This script reads a txt file with <a href=\"http://rtools.example/suplementos/krona_example.txt\">this format</a>");
		exampleLinkDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// CSV input file
		Label csvInputLabel = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		csvInputLabel.setText("CSV file: ");
		csvInputLabel.setFont(font);
		GridData gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 220;
		csvInputLabel.setLayoutData(gd);

		Composite csvInputComp = new Composite(sectionClient, SWT.NONE);
		csvInputComp.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		csvInputComp.setLayout(new GridLayout(2, false));

		// Read-only, so the path can only come from the Browse dialog, but the RUN handler still
		// checks that the file exists, because it may have been removed since selection.
		final Text csvInputText = new Text(csvInputComp, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		csvInputText.setLayoutData(gd);

		Button csvInputBtn = new Button(csvInputComp, SWT.PUSH);
		csvInputBtn.setText("Browse");

		csvInputBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				final FileDialog fd = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				// open returns null when the dialog is cancelled, and then the previous path is
				// kept.
				String selected = fd.open();

				if (selected != null) {
					csvInputText.setText(selected);
					// Putting the caret at the end keeps the file name, the tail of a long path,
					// visible in the narrow field.
					csvInputText.setSelection(selected.length());
				}
			}
		});

		// Separator selection
		Label separatorLabel = new Label(sectionClient, SWT.NONE);
		separatorLabel.setText("Separator: ");
		separatorLabel.setFont(font);

		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 220;
		separatorLabel.setLayoutData(gd);

		// The combo is not read here but on every RUN click through getSelectedSeparator.
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient, SWT.NONE);

		// Run button
		Button runButton = new Button(sectionClient, SWT.PUSH);
		runButton.setText("RUN");
		gd = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		runButton.setLayoutData(gd);

		//Run action
		runButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The separator is stored before validation, so a run rejected below still updates
				// this entry.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));

				// check options
				if(csvInputText.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if(!(new File(csvInputText.getText())).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}

				mapFiles.put("csv", new File(csvInputText.getText()));

				File targetFile = null;
				try {
					// The current milliseconds become the suffix, so the name does not end in .zip
					// and the next block appends it. The .zip path is therefore a second file,
					// which is why both are marked deleteOnExit.
					targetFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException ex) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + ex.getMessage());
					ex.printStackTrace();
					return;
				}

				targetFile.deleteOnExit();
				String outFile = targetFile.getAbsolutePath();
				if (outFile != null) {
					if (!RtoolsUtils.endsWith(outFile, ".zip")) {
						outFile = outFile + ".zip";
					}
					// A final copy is needed so the anonymous runnable can capture the path.
					final String targetZipFilePath = outFile;
					new File(targetZipFilePath).deleteOnExit();

					IRunnableWithProgress op = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// UNKNOWN gives an indeterminate bar, because the single server call
							// reports no steps.
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								String[] results = RtoolsUtils.runAnalysis(action, ";",
										mapArgs, mapFiles, new File(targetZipFilePath));

								// A first element of "false" (in any case) marks a server-side
								// failure, and the second element carries its message. Wrapping it
								// lets the dialog rethrow it so the catch below can tell it apart
								// from connection errors.
								if (results[0].equalsIgnoreCase("false")) {
									throw new InvocationTargetException(new RtoolsServerErrorException(results[1]));
								}
							} catch (IOException e) {
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							// Cancellation is only checked after runAnalysis returns, so
							// cancelling does not stop a request already in progress. It only
							// discards the result.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
							monitor.done();
						}
					};
					try {
						// fork=true runs the operation off the UI thread while this handler waits
						// for it, and cancelable=true enables the Cancel button. The success
						// message is reached only when run returns without an exception.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, op);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException ite) {
						// Only server-reported errors get the detailed error display, and any
						// other wrapped cause is shown as a connection failure.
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
				
				//extract zip file
				try {
					// Reached only after a successful run, because every failure branch above
					// returns. Each run unpacks into its own directory, named with the current
					// time.
					Path outTempPath = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
					System.out.println("temppath: "+outTempPath);
					System.out.println("outfile: "+outFile);
			    	// The zip is unpacked first so the preview is given a directory of extracted
			    	// files, not the archive.
			    	RtoolsUtils.unzipFile2(outFile, outTempPath.toString());
		        	rtoolsView.updatePreview(outTempPath.toString());			
				} catch (IOException ex) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + ex.getMessage());
					ex.printStackTrace();
				}
				
			}
		});
		// Called after every child widget exists, so it can reach all of them.
		RtoolsUtils.setFontRecursive(sectionClient);

		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// The minimum size is recomputed at the current width on every resize. Wrapped labels then
		// get the height they need at that width, and a vertical scrollbar appears only when the
		// content is taller than the area.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});		
	}

}
