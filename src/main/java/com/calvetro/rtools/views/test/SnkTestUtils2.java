/*
 * Builds the SNK test form inside a scrolled composite and runs the analysis when RUN is pressed.
 * The form takes a CSV path, separator, decimals, two column names and an alpha value. The RUN
 * listener reads the widgets at click time into two maps captured by the listener and passes them
 * with the endpoint URL to RtoolsUtils.runAnalysis in a progress dialog. The returned zip is
 * unzipped into a fresh temporary directory, whose path is handed to the view's preview. A resize
 * listener on the scroller recomputes the minimum size so wrapped text fits the current width.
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

public class SnkTestUtils2 {

	/**
	 * Endpoint URL given to RtoolsUtils.runAnalysis as its first argument on every run.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_snk_test";
	public static final String urlExample = RtoolsUtils.BASE_URL + "/suplementos/example-snk_test.txt";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Link markup whose anchor points at urlExample; the Link widget made from it renders only
		// the anchor text as clickable.
		final String tagExample = new StringBuilder().append("<a href=\"").append(urlExample)
				.append("\">Here</a> ")
				.append("you have an example of a plain file (csv or text) input accepted by the script.").toString();

		// Both maps are created once per section and shared by every RUN click. Each run re-puts
		// the same keys, so values from an earlier run are replaced, not accumulated.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();
		// client composite
		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// Two columns: bold labels go on the left and inputs on the right, while title,
		// description, link and RUN span both columns.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);

		// Label for the title
		Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("SNK test");
		labelTitle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// A bold font built by code must be released by code, so the dispose listener on the next
		// line frees it when the section is disposed.
		Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);
		// Label for the description
		Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("The Newman–Keuls or Student–Newman–Keuls (SNK) method is a stepwise multiple "
				+ "comparisons procedure used to identify sample means that are significantly different from each other."
				+ "This procedure is often used as a post-hoc test whenever a significant difference between three or more "
				+ "sample means has been revealed by an analysis of variance (ANOVA). The Newman–Keuls method is similar to"
				+ " Tukey's range test as both procedures use Studentized range statistics. Unlike Tukey's range test, the "
				+ "Newman–Keuls method uses different critical values for different pairs of mean comparisons. Thus, the procedure "
				+ "is more likely to reveal significant differences between group means and to commit type I errors by incorrectly "
				+ "rejecting a null hypothesis when it is true. In other words, the Neuman-Keuls procedure is more "
				+ "powerful but less conservative than Tukey's range test.");
		labelDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// Example file link
		Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient, tagExample);
		labelExampleFile.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// Label for the CSV file
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		// The 120-pixel width hint together with SWT.WRAP makes long labels, such as the
		// column-name prompts, wrap onto several lines instead of widening the left column.
		GridData layoutData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData.widthHint = 120;
		labelCsv.setLayoutData(layoutData);
		// CSV file path and browse button
		Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		// Read-only, so the path can only be set through the Browse dialog.
		final Text textCsv = new Text(composite, SWT.READ_ONLY | SWT.BORDER);
		layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(layoutData);
		Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				// open() returns null when the dialog is cancelled, which keeps the previously
				// chosen path.
				String selection = dialog.open();
				if (selection != null) {
					textCsv.setText(selection);
					// Moves the caret to the end so the file name, not the start of a long path,
					// stays visible.
					textCsv.setSelection(selection.length());
				}
			}
		});

		// Label for the separator
		Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		GridData layoutData1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData1.widthHint = 120;
		labelSeparator.setLayoutData(layoutData1);
		CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient, SWT.NONE);
		layoutData1 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData1.widthHint = 200;
		comboSeparator.setLayoutData(layoutData1);
		
		// Label for the decimals
		Label labelDecimal = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDecimal.setText("Decimals");
		labelDecimal.setFont(fontBold);
		GridData layoutData2 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData2.widthHint = 120;
		labelDecimal.setLayoutData(layoutData2);
		CCombo comboDecimals = RtoolsUtils.createDecimalsCombo(sectionClient);
		layoutData2 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		layoutData2.widthHint = 200;
		comboDecimals.setLayoutData(layoutData2);
		
		// Label for the first term of comparison
		Label labelColumns = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColumns.setText("Comparation term 1 (Column name in your file):");
		labelColumns.setFont(fontBold);
		GridData layoutData3 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 120;
		labelColumns.setLayoutData(layoutData3);
		final Text textTerm1 = new Text(sectionClient, SWT.BORDER);
		layoutData3 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData3.widthHint = 200;
		textTerm1.setLayoutData(layoutData3);
		
		// Label for the second term of comparison
		Label labelColumns1 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColumns1.setText("Comparation term 2 (Column name in your file):");
		labelColumns1.setFont(fontBold);
		GridData layoutData4 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 120;
		labelColumns1.setLayoutData(layoutData4);
		final Text textTerm2 = new Text(sectionClient, SWT.BORDER);
		layoutData4 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData4.widthHint = 200;
		textTerm2.setLayoutData(layoutData4);
		
		// Label for the Alpha
		Label labelColumns2 = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelColumns2.setText("alpha (Significance level):");
		labelColumns2.setFont(fontBold);
		GridData layoutData5 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData5.widthHint = 120;
		labelColumns2.setLayoutData(layoutData5);
		final Text textAlpha = new Text(sectionClient, SWT.BORDER);
		layoutData5 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		layoutData5.widthHint = 200;
		textAlpha.setLayoutData(layoutData5);

		Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		GridData layoutData6 = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		buttonRun.setLayoutData(layoutData6);
		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Separator and decimals are stored before validation, so they are refreshed even
				// when a check below aborts the run.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
				mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(comboDecimals));
				// Either check returning here means no request is made and the maps keep their
				// earlier csv entry.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText()));
				 mapArgs.put("term1", textTerm1.getText());
				 mapArgs.put("term2", textTerm2.getText());
				 // The alpha text is sent under the key "term3" and is not checked as a number
				 // here.
				 mapArgs.put("term3", textAlpha.getText());
				File tempFile = null;
				try {
					// The temp file only supplies a unique path; its suffix is the current
					// milliseconds.
					tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException e2) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview",
							"Cannot create temporary file: " + e2.getMessage());
					e2.printStackTrace();
					return;
				}
				tempFile.deleteOnExit();
				String outputFilePath = tempFile.getAbsolutePath();
				if (outputFilePath != null) {
					// The timestamp suffix ends in digits, so ".zip" is appended in practice. For
					// example, a path ending in "rtools81731234567" becomes
					// "rtools81731234567.zip", a different file from the one just created.
					if (!RtoolsUtils.endsWith(outputFilePath, ".zip")) {
						outputFilePath = outputFilePath + ".zip";
					}
					final String finalOutputFilePath = outputFilePath;
					// The zip path is a separate file from tempFile, so it needs its own
					// delete-on-exit registration.
					new File(finalOutputFilePath).deleteOnExit();
					// The dialog runs this off the UI thread, so it touches only the maps and the
					// output path, never widgets.
					IRunnableWithProgress runnable = new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor)
								throws InvocationTargetException, InterruptedException {
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
							try {
								// The first element "false" marks a server-side failure, with the
								// message in the second element.
								String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles,
										new File(finalOutputFilePath));
								if (serverResponse[0].equalsIgnoreCase("false")) {
									// Wrapping the server error in its own exception type lets the
									// UI-side catch tell it apart from a connection failure.
									throw new InvocationTargetException(
											new RtoolsServerErrorException(serverResponse[1]));
								}
							} catch (IOException e) {
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							// Cancellation is checked only after runAnalysis returns, so
							// cancelling does not stop the request. It only turns the result into
							// the "interrupted" warning.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
							monitor.done();
						}
					};
					try {
						// Arguments mean forked and cancelable; the call blocks until the runnable
						// ends, so the success message appears only when no exception escaped.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException e1) {
						// Server errors are shown with their message, and every other cause,
						// including IOException, gets the generic connection warning; both paths
						// return before unzipping.
						if (e1.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
						}
						return;
					} catch (InterruptedException e1) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}
				// Reached after a successful run; the zip is extracted into a new timestamped
				// directory, and the preview is pointed at that directory.
				Path pathTmp;
				try {
					pathTmp = Files
							.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
					RtoolsUtils.unzipFile(outputFilePath, pathTmp.toString());
					rtoolsView.updatePreview(pathTmp.toString());
				} catch (IOException e1) {
					// Any IOException from creating the directory or from unzipping lands here,
					// and the preview is left unchanged.
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview",
							"Cannot create temporary directory: " + e1.getMessage());
					e1.printStackTrace();
				}				
			}
		});

		// to set the new generated font for all labels.
		RtoolsUtils.setFontRecursive(sectionClient);

		// set the content of the scroller
		scrolledComposite.setContent(sectionClient);
		// With both expand flags set, the scroller stretches the content to its viewport and shows
		// scrollbars only when the viewport is smaller than the minimum size.
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);

		// listen to resize events of the scroller.
		scrolledComposite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				// Fixing the width and leaving height at SWT.DEFAULT gives the height the wrapped
				// labels need at that width. Narrowing the view therefore raises the minimum
				// height and brings up the vertical scrollbar instead of clipping text.
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));

			}
		});
	}

}
