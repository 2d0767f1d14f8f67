/*
 * Builds an SWT form for a chi-square test and runs it on a remote analysis endpoint. The form
 * asks for a CSV file, a separator, a decimal mark, a Monte Carlo option and the kind of test.
 * Clicking RUN copies these choices into two maps shared across clicks and builds a temporary
 * output path ending in ".zip". It then calls RtoolsUtils.runAnalysis on a background thread
 * inside a progress dialog. On success the returned zip is unpacked into a new temporary
 * directory, which is handed to the view's preview; server-reported errors and connection errors
 * get separate dialogs.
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

/**
 * Has no per-instance state that the form uses; callers use the static fillSection, and each call
 * builds an independent form with its own maps and widgets.
 */
public class ChiSquareTestUtils2 {

	//action search with Rtools analyses maps
	static final String action = RtoolsUtils.BASE_URL +"/do_chi_test";

	public final String urlExample="http://files.example/samples/example-8.csv";
	
	/**
	 * Function: fillSection
	 * This function accepts the main RToolsview, TabFile and ScrolledCompsoite and it's  a mai interface builder
	 * Parameters
	 *	1. rtoolsView main interface
	 *	2. TabFile section/option
	 *	3. ScrolledCompsoite inside tabFile
	 * */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFile, ScrolledComposite sc) {

		//Initial variables to control UI
		final Map<String, String> mapArgs = new HashMap<String, String>();
		// Both maps are created once per form and reused by every RUN click; each click overwrites
		// the same keys ("separator", "decimals", "montecarlo", "select_chi", "csv"), so values
		// never pile up between runs.
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		// Every widget below is a child of c0, which becomes the scrolled content; disposing c0
		// also triggers the font cleanup registered below.
		final Composite c0 = new Composite(sc, SWT.NONE);
		// Two columns: a right-aligned label on the left and its control on the right, while
		// full-width rows such as the title span both.
		GridLayout gridLayout = new GridLayout (2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing= 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;

		//Initialize panel for the option
		c0.setLayout (gridLayout);
		Label lblTitle = new Label (c0, SWT.LEFT | SWT.WRAP);
		lblTitle.setText("CHI-SQUARE TEST");
		GridData gd = new GridData (SWT.FILL, GridData.CENTER, true, false, 2, 1);
		lblTitle.setLayoutData(gd);

		// A font created from a Display is not freed automatically; it is shared by several
		// labels, so it is disposed only when c0 is disposed.
		Font fontBold = FontDescriptor.createFrom(lblTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFile.getDisplay());
		c0.addDisposeListener(e -> fontBold.dispose());
		lblTitle.setFont(fontBold);

		// Add label explaining the test
		Label l1 = new Label (c0, SWT.LEFT | SWT.WRAP);
		l1.setText("This script reads a plain file (.txt. or csv) and perform chi square tests. The expected frequencies are calculated based on the conditions of null hypothesis. The rejection of null hypothesis is based on the differences of actual value and expected value.");
		gd = new GridData (SWT.FILL, GridData.CENTER, true, false, 2, 1);
		l1.setLayoutData(gd);

		//Create example Url and download file button
		Link l3 = RtoolsUtils.createExampleLink(tabFile, c0, 
				"<a href=\"http://files.example/samples/example-8.csv\">Here</a> " +
				"you have an example of a plain file (csv or text) input accepted by the script for the Test of independence option and " +
				"<a href=\"http://files.example/samples/example-12.csv\">here</a> " +
				"you have an example of a input accecpted for the Goodness of fit option.");
		gd = new GridData (SWT.FILL, GridData.CENTER, true, false, 2, 1);
		l3.setLayoutData(gd);

		//Creating input files
		//Csv file

		//Create input file labels
		Label l4 = new Label (c0, SWT.LEFT | SWT.WRAP);
		l4.setText("CSV file: ");
		l4.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		// The fixed 120-pixel hint keeps the left column narrow, so longer labels such as the
		// Monte Carlo one wrap onto several lines.
		gd.widthHint = 120;
		l4.setLayoutData(gd);
		//Create file input text and buttons

		Composite comp = new Composite(c0, SWT.NONE);
		// A nested two-column grid lets the path text and the Browse button share the single
		// right-hand cell.
		comp.setLayoutData(new GridData (GridData.FILL, GridData.CENTER, false, false, 1, 1));
		comp.setLayout(new GridLayout (2, false));
		// Read-only, so the path can only come from the file dialog, which still sets it through
		// setText.
		final Text textCsv = new Text(comp, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(gd);
		Button btnCsv = new Button(comp, SWT.PUSH);
		btnCsv.setText("Browse");
		btnCsv.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(c0.getShell(), SWT.OPEN);
				String fn = dialog.open();

				// The dialog returns null on cancel, so the previous path stays in place.
				if(fn != null) {
					textCsv.setText(fn);
					// Moves the caret to the end so the file name at the end of a long path stays
					// visible.
					textCsv.setSelection(fn.length());
				}
			}
		});

		//Separator selection
		Label l21 = new Label(c0, SWT.LEFT | SWT.WRAP);
		l21.setText("Separator: ");
		l21.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 120;
		l21.setLayoutData(gd);

		//Create separator combo box
		final CCombo ccSep1=RtoolsUtils.createSeparatorCombo(c0);

		gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=200;
		ccSep1.setLayoutData(gd);

		//Decimal selection
		Label l22 = new Label(c0, SWT.LEFT | SWT.WRAP);
		l22.setText("Decimals");
		l22.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=120;
		l22.setLayoutData(gd);

		//Create decimals combo box
		final CCombo ccDec1=RtoolsUtils.createDecimalsCombo(c0);
		gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=200;
		ccDec1.setLayoutData(gd);

		//Monte carlo selection
		Label l220 = new Label(c0, SWT.LEFT | SWT.WRAP);
		l220.setText("Compute p-values by Monte Carlo simulation");
		l220.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=120;
		l220.setLayoutData(gd);

		//Create monte carlo combo box
		final CCombo ccMonte=new CCombo(c0, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT);
		// Index 0 is "Yes" and index 1 is "No"; RtoolsUtils.getSelectedTrueFalse turns the
		// selection into the value that is sent.
		ccMonte.setItems(new String[] { "Yes", "No" });
		gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=200;
		ccMonte.setLayoutData(gd);

		//Select chi square test selection
		Label l23 = new Label(c0, SWT.LEFT | SWT.WRAP);
		l23.setText("Select Chi-square test");
		l23.setFont(fontBold);
		
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint=120;
		l23.setLayoutData(gd);

		//Create select chi square test test
		final CCombo ccChiTest=new CCombo(c0, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT);
		// Index 0 is the test of independence and index 1 is goodness of fit, matching the two
		// example files linked above.
		ccChiTest.setItems(new String[] { "Chi-squared Test of Independence for testing independence of the variables to check whether they are independent each other to other or not", "Chi-square goodness of fit test to observe that the "
				+ "closeness of a sample matches a population" });
		gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		// The 800-pixel hint leaves room for the long item texts.
		gd.widthHint=800;
		ccChiTest.setLayoutData(gd);

		//After filling parameters create RUN button
		Button btn = new Button(c0, SWT.PUSH);
		btn.setText("RUN");
		gd = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		btn.setLayoutData(gd);

		//Collect parameters, run the analysis and show the preview
		btn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				//Update values
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(ccSep1));
				mapArgs.put("decimals", RtoolsUtils.getSelectedDecimal(ccDec1));
				mapArgs.put("montecarlo", RtoolsUtils.getSelectedTrueFalse(ccMonte));
				mapArgs.put("select_chi", RtoolsUtils.getSelectedChi(ccChiTest));

				// An empty path is rejected before the existence check, so each case gets its own
				// warning.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFile.getShell(), "RTools", "CSV file is empty");
					return;
				}
				//At least check that csv file exists
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFile.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText()));

				File f=null;
				try {
					// Creates an empty temporary file whose path becomes the base of the output
					// name; the suffix is the current time in milliseconds.
					f = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));					
				} catch (IOException exc) {
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + exc.getMessage());
					exc.printStackTrace();
					return;
				}

				final File outputFile=f;
				String outZipFile=outputFile.getAbsolutePath();

				if (outputFile != null) {
					// The temporary name ends in digits, so ".zip" is appended; for example
					// ".../rtools123" becomes ".../rtools123.zip".
					if (!RtoolsUtils.endsWith(outZipFile, ".zip")) outZipFile = outZipFile + ".zip";

					// A final copy is needed so the anonymous runnable can capture the path.
					final String outputFilePath=outZipFile;
					//Launch a thread with an async task with progressMonitor
					IRunnableWithProgress op = new IRunnableWithProgress() {						

						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							// UNKNOWN shows an indeterminate progress bar, since the server gives
							// no progress steps.
							monitor.beginTask("Running",  IProgressMonitor.UNKNOWN);
							try {
								String[] response = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(outputFilePath));
								// A first element of "false" (any case) marks a failure reported
								// by the server, with its message in the second element; it is
								// wrapped so the dialog rethrows it to the caller below.
								if(response[0].equalsIgnoreCase("false")){
									throw new InvocationTargetException(new RtoolsServerErrorException(response[1]));
								}
							} catch (IOException e) {
								//IMPORTANT: wrap e in an InvocationTargetException...
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							// Reached only when no exception was thrown.
							monitor.done();
						}
					};

					try {
						// With fork set to true, the runnable runs on a separate thread while the
						// dialog keeps the UI responsive; exceptions from the runnable reappear
						// here on the UI thread.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, op);
						MessageDialog.openInformation(tabFile.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException e1) {
						// A server-reported error is shown with its message, and any other wrapped
						// cause, such as an IOException, is reported as a connection failure.
						if(e1.getTargetException() instanceof RtoolsServerErrorException){
							RtoolsUtils.showError(c0.getShell(), e1.getTargetException());
						} else{
							MessageDialog.openWarning(tabFile.getShell(), "R-Tools", "Failed connecting server");
						}
						return;
					} catch (InterruptedException e1) {
						MessageDialog.openWarning(tabFile.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}

				// Reached only after a successful run; each run unpacks into its own timestamped
				// directory, and the preview is given that directory's path.
				try {
					Path tempFolder = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
					RtoolsUtils.unzipFile(outZipFile, tempFolder.toString());
					rtoolsView.updatePreview(tempFolder.toString());

				} catch (IOException exc) {
					// Catches IOExceptions from creating the directory or unpacking the zip; the
					// preview is then not updated.
					MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + exc.getMessage());
					exc.printStackTrace();
				}	
			}
		});

		//Default select for some selection options
		ccMonte.select(1);
		ccChiTest.select(0);


		//Make sure the interface is well configurated for the user
		RtoolsUtils.setFontRecursive(c0);

		sc.setContent(c0);
		sc.setExpandVertical(true);
		sc.setExpandHorizontal(true);
		//Recompute the minimum size of the content when the scrolled area is resized
		sc.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = sc.getClientArea();
				// Computing the size at the current width with free height gives wrapped labels
				// their real height, so a vertical scrollbar appears only when the content is
				// taller than the visible area.
				sc.setMinSize(c0.computeSize(r.width, SWT.DEFAULT));
			}
		});

	};
}
