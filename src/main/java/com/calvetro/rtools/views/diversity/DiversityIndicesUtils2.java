/*
 * Builds the diversity-indices form inside a scrolled tab page. On RUN it sends the chosen CSV
 * file and separator to a remote analysis action, then unpacks the returned zip and shows it in
 * the view's preview. fillSection creates the labels, a path field filled from a file dialog, a
 * separator combo and a run button; two maps captured by the run listener carry the arguments and
 * files to RtoolsUtils.runAnalysis. The request runs in a cancelable progress dialog, and failures
 * come back wrapped in InvocationTargetException, which the listener turns into warning dialogs.
 */
package com.calvetro.rtools.views.diversity;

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

@SuppressWarnings("static-access")
public class DiversityIndicesUtils2 {
	/**
	 * Endpoint passed to RtoolsUtils.runAnalysis, built once from RtoolsUtils.BASE_URL when the
	 * class loads.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_diversity_one";
	public final String urlExample = "http://tools.example/files/example-10.csv";


	/**
	 * Replaces the content of scrolledComposite with a newly built form, so it should be called
	 * once per scrolled page.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, final ScrolledComposite scrolledComposite) {
		// Both maps live as long as the form and are shared by every RUN click; each click
		// overwrites the "separator" and "csv" keys, so values from an earlier run are replaced
		// rather than added to.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);

		// Two columns: field labels sit in the first and inputs in the second, while the title,
		// description, link and run button span both.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 20;
		layout.horizontalSpacing = 10;
		layout.marginHeight = 10;
		layout.marginWidth = 20;
		sectionClient.setLayout(layout);
		Label label = null;
		GridData gdata = null;
		// TITLE
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("DIVERSITY INDICES");

		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// A new Font is created here rather than shared, so it has to be released; the dispose
		// listener frees it together with the form.
		Font boldFont = FontDescriptor.createFrom(label.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> boldFont.dispose());
		label.setFont(boldFont);

		// LABEL DESCRIPTION
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("This scripts reads a plain file (txt or csv) with microbiota frequencies from 16s/18s amplicon samples"
				+ "  and infer diversity \u00edndices using different algorithms.\n\n"
				+ "The script infers the following indices:\n" + "\t* sha1 = shannon\n" + "\t* sim1 = simpson\n" + "\t* invsimp = inverse Simpson\n"
				+ "\t* unbias.simp = Unbiased Simpson\n" + "\t* alpha = fisher alpha");

		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		Link exampleLink = RtoolsUtils
				.createExampleLink(tabFolder, sectionClient, "<a href=\"http://tools.example/files/example-10.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
		gdata = new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1);
		exampleLink.setLayoutData(gdata);

		// CHOOSER CSV/TABLE FILE
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file: ");
		label.setFont(boldFont);
		gdata = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gdata.widthHint = 120;
		label.setLayoutData(gdata);
		Composite compInputFiles = new Composite(sectionClient, SWT.NONE);
		compInputFiles.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		compInputFiles.setLayout(new GridLayout(2, false));
		// Read-only, so a path can only be entered through the Browse dialog.
		final Text csvText = new Text(compInputFiles, SWT.BORDER | SWT.READ_ONLY);
		gdata = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);

		csvText.setLayoutData(gdata);
		Button csvButton = new Button(compInputFiles, SWT.PUSH);
		csvButton.setText("Browse");
		csvButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fileDialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				String selected = fileDialog.open();
				// The dialog returns null when it is cancelled, which keeps the previously chosen
				// path.
				if (selected != null) {
					csvText.setText(selected);
					// Moving the caret to the end keeps the file-name end of a long path visible
					// in the field.
					csvText.setSelection(selected.length());
				}

			}
		});

		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("Separator: ");
		label.setFont(boldFont);
		gdata = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gdata.widthHint = 120;
		label.setLayoutData(gdata);
		final CCombo combo = RtoolsUtils.createSeparatorCombo(sectionClient);
		gdata = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gdata.widthHint = 200;
		combo.setLayoutData(gdata);
		Button runButton = new Button(sectionClient, SWT.PUSH);
		runButton.setText("RUN");
		gdata = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		runButton.setLayoutData(gdata);
		runButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The separator is read at click time, so a change made after browsing still
				// counts.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(combo));
				if (csvText.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(csvText.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(csvText.getText()));
				File tmpFile = null;
				try {
					// Used to get a unique path. createTempFile places random digits between the
					// "rtools" prefix and the millisecond suffix.
					tmpFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException ioe) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + ioe.getMessage());
					ioe.printStackTrace();
					return;
				}
				tmpFile.deleteOnExit();
				String outputFilePath = tmpFile.getAbsolutePath();
				if (outputFilePath != null) {
					// Example: a temp path ending in "rtools81234" becomes "rtools81234.zip", a
					// separate file, which is why both paths are marked deleteOnExit.
					if (!RtoolsUtils.endsWith(outputFilePath, ".zip")) {
						outputFilePath += ".zip";
					}
					final String finalOutputPath = outputFilePath;
					new File(finalOutputPath).deleteOnExit();
					final IRunnableWithProgress runnable = new IRunnableWithProgress() {
						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								// A first element of "false" means the server reported an error,
								// whose message is the second element.
								String[] resp = RtoolsUtils.runAnalysis(DiversityIndicesUtils2.action, ";", mapArgs, mapFiles, new File(finalOutputPath));
								if (resp[0].equalsIgnoreCase("false")) {
									// Wrapping in RtoolsServerErrorException lets the catch block
									// below tell server errors apart from connection failures.
									throw new InvocationTargetException(new RtoolsServerErrorException(resp[1]));
								}

							} catch (IOException e) {
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							// Cancellation is only checked after the request has returned, so the
							// request runs to its end. A cancel then surfaces as the "interrupted"
							// warning and skips the preview.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
							monitor.done();
						}
					};
					try {
						// The dialog runs the work on a separate thread (fork) and allows cancel.
						// Its run call blocks until the work ends, so the success message appears
						// only when no exception was thrown.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException ite) {
						if (ite.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), ite.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
						}
						// Returning here keeps the unzip and preview below from running after a
						// failed or interrupted analysis.
						return;
					} catch (InterruptedException ie) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}

				}
				try {
					// A new directory for each run keeps the files of successive previews apart.
					Path tmpPath = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
					RtoolsUtils.unzipFile(outputFilePath, tmpPath.toString());
					// The preview is given the directory holding the extracted result files, not
					// the zip.
					rtoolsView.updatePreview(tmpPath.toString());
				} catch (IOException ioe) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + ioe.getMessage());
					ioe.printStackTrace();
				}
			}
		});
		// Called after every widget exists so the font reaches all children of the form.
		RtoolsUtils.setFontRecursive(sectionClient);
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// Recompute the scrollable minimum size whenever the visible area changes
		scrolledComposite.addControlListener(new ControlAdapter() {
			// Fixing the width to the visible area lets the wrapped labels report their real
			// height, so vertical scrolling appears only when the wrapped text no longer fits.
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}

}
