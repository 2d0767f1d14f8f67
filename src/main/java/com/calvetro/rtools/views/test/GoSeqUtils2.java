/*
 * Builds an SWT form for running a GOseq analysis on a remote server and saves the server's result
 * as a zip file. fillSection creates every widget inside the given scrolled composite, keeps most
 * of them in static fields, fills the genome list from a CSV read over HTTP, and wires the mode
 * combo to doModeSelectorChanger, which switches between auto-only and custom-only inputs.
 * createFileButton adds a file-picker button that writes the chosen path into its text field and
 * stores the folder in a shared static field. The RUN button reads the combos and the non-empty
 * paths into two maps, then calls RtoolsUtils.runAnalysis inside a progress dialog and reports the
 * outcome. Because the widgets live in static fields, fillSection must run before
 * doModeSelectorChanger, and a later call replaces the references from an earlier one.
 */
package com.calvetro.rtools.views.test;

import com.calvetro.rtools.RtoolsServerErrorException;
import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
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
 * Has only static members apart from urlExample, so every form built through fillSection shares
 * the same widget references and the same remembered folder.
 */
public class GoSeqUtils2 {

	/**
	 * Server endpoint for the analysis, built from RtoolsUtils.BASE_URL and passed as the action
	 * to runAnalysis.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_goseq_test";

	public final String urlExample = "http://rtools-host.example/nutritools/suplementos/example-1.csv";

	static String defaultPath = null;

	/**
	 * Folder of the last file picked with any file button. It is null until the first pick, and
	 * each later file dialog opens in this folder.
	 */
	private static String defaultFolder = null;

	/**
	 * Holds the items "auto" and "custom". Its text drives doModeSelectorChanger, and its selected
	 * item is sent as the "mode" argument.
	 */
	static CCombo comboMode;

	private static Label labelGenome;

	/**
	 * Each entry is the second and third fields of one CSV line joined by "->", or the error
	 * placeholder if the list could not be loaded.
	 */
	static CCombo comboGenome;

	private static Label labelMethod;

	/**
	 * The selected item is sent as the "method" argument.
	 */
	static CCombo comboMethod;

	/**
	 * The path fields textGenes, textLength, textDiff and textGo work the same way: an empty field
	 * means that file is left out of the upload.
	 */
	static Text textGenes;

	private static Label labelGenes;

	private static Button buttonGenes;

	static Text textLength;

	private static Label labelLength;

	private static Button buttonLength;

	static Text textDiff;

	private static Label labelDiff;

	private static Button buttonDiff;

	static Text textGo;

	private static Button buttonGo;

	private static Label labelGo;

	/**
	 * Builds the whole GOseq form in a three-column grid: a bold title, help links, the mode,
	 * genome and method combos, four path rows, the RUN button and a reference note. It then sets
	 * up the scrolled composite and applies the enable state for the default mode. Each labelled
	 * row takes three cells: a right-aligned label, a control, and either a file button or a span
	 * of two columns for the combos.
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, final ScrolledComposite scrolledComposite) {

		// Create a new Composite for this section
		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);

		// Set the Layout of the section Composite to GridLayout
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);

		// Title Label
		final Label labelTitle = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelTitle.setText("GOseq");
		labelTitle.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		// A new Font is created here, so it must be freed by hand; the dispose listener on the
		// next line frees it together with the section.
		final Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> fontBold.dispose());
		labelTitle.setFont(fontBold);

		final Link labelExampleFile6 = RtoolsUtils.createExampleLink(
				tabFolder,
				sectionClient,
				"For auto mode you only need to upload  <a href=\"http://rtools-host.example/nutritools/suplementos/goseq_auto_example.csv\">this</a> kind of file on the assayed genes field.");
		labelExampleFile6.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));

		final Link labelDescription = new Link(sectionClient, SWT.WRAP | SWT.LEFT);
		labelDescription
				.setText("This interface provides a friendly environment to run GOseq a R-based Gene Ontology analyser for RNA-seq and other length biased data and/or other user defined categories which are over/under represented in RNA-seq data.");
		labelDescription.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));

		final Label labelExample = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelExample.setText("For non-native Gene Identifier or category test you need to supply 4 files with information about:");
		labelExample.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));

		final Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		composite.setLayout(new GridLayout(1, false));

		final Link labelExampleFile1 = RtoolsUtils.createExampleLink(
				tabFolder,
				composite,
				"\t* Assayed genes: <a href=\"http://rtools-host.example/nutritools/suplementos/assayed.txt\">here</a> you have an example of the accepted input");
		labelExampleFile1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		final Link labelExampleFile2 = RtoolsUtils.createExampleLink(tabFolder, composite,
				"\t* Gene size: <a href=\"http://rtools-host.example/nutritools/suplementos/length.txt\">here</a> you have an example of accepted input.");
		labelExampleFile2.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		final Link labelExampleFile3 = RtoolsUtils.createExampleLink(tabFolder, composite,
				"\t* Differentially expressed genes: <a href=\"http://rtools-host.example/nutritools/suplementos/diff.zip\">here</a> you have an example of accepted input.");
		labelExampleFile3.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		final Link labelExampleFile4 = RtoolsUtils.createExampleLink(tabFolder, composite,
				"\t* G0 terms/categories: <a href=\"http://rtools-host.example/nutritools/suplementos/go_categories.txt\">here</a> you have an example of accepted input.");
		labelExampleFile4.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1));

		// //////////////////////////// Mode Selector
		final Label labelMode = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelMode.setText("Mode");
		labelMode.setFont(fontBold);
		GridData layoutData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData.widthHint = 120;
		labelMode.setLayoutData(layoutData);

		comboMode = new CCombo(sectionClient, SWT.FLAT | SWT.BORDER | SWT.READ_ONLY);
		comboMode.setItems(new String[] { "auto", "custom" });
		// Index 0 makes "auto" the default mode, and the doModeSelectorChanger call at the end of
		// fillSection matches the enabled controls to this default.
		comboMode.select(0);
		layoutData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		layoutData.widthHint = 200;
		comboMode.setLayoutData(layoutData);
		comboMode.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				doModeSelectorChanger();
			}

		});

		// Load the supported genomes; the error entry stays only if the list cannot be read
		final List<String> array_genomes = new ArrayList<String>();
		// Placeholder that stays as the only genome entry if the URL is malformed or the
		// connection cannot be opened.
		array_genomes.add("Error connecting to the genomes database");
		URL url;
		try {
			url = new URL(RtoolsUtils.BASE_URL + "/gpro/utils/supportedOrganisms.csv");
			try {
				final URLConnection connection = url.openConnection();
				final InputStream is = connection.getInputStream();
				final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				try {
					// The input stream opened, so the placeholder is removed before the real
					// entries are added.
					array_genomes.remove(0); // Para borrar el elemento inicial de error
					String line;
					while ((line = reader.readLine()) != null) {
						// Each line is split on ';'. Lines with fewer than three fields are
						// skipped, and for example "x;Homo sapiens;hsa" becomes the entry "Homo
						// sapiens->hsa".
						final String[] array_genomes_sin_montar = line.split(";");
						if (array_genomes_sin_montar.length < 3) continue;
						array_genomes.add(array_genomes_sin_montar[1] + "->" + array_genomes_sin_montar[2]);
					}
				} finally {
					reader.close();
				}
			} catch (final IOException e1) {
				// The error is only printed, so the form is still built with the placeholder
				// entry.
				e1.printStackTrace();
			}
		} catch (final MalformedURLException e2) {
			e2.printStackTrace();
		}

		final String[] array_genomes_arr = array_genomes.toArray(new String[array_genomes.size()]);
		// //////////////////////////// Genome selector
		labelGenome = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelGenome.setText("Select Genome (only for auto mode)");
		labelGenome.setFont(fontBold);
		GridData layoutData1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData1.widthHint = 120;
		labelGenome.setLayoutData(layoutData1);

		comboGenome = new CCombo(sectionClient, SWT.FLAT | SWT.BORDER | SWT.READ_ONLY);
		comboGenome.setItems(array_genomes_arr);
		// Selects the first genome, or the placeholder when loading failed.
		comboGenome.select(0);
		layoutData1 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		layoutData1.widthHint = 200;
		comboGenome.setLayoutData(layoutData1);

		// //////////////////////////// Method selector
		labelMethod = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelMethod.setText("Method (onlye for auto mode)");
		labelMethod.setFont(fontBold);
		GridData layoutData2 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData2.widthHint = 120;
		labelMethod.setLayoutData(layoutData2);

		comboMethod = new CCombo(sectionClient, SWT.FLAT | SWT.BORDER | SWT.READ_ONLY);
		comboMethod.setItems(new String[] { "BH", "bonferroni", "holm", "hochberg", "hommel", "BY", "fdr", "none" });
		// "BH" is the default method.
		comboMethod.select(0);
		layoutData2 = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
		layoutData2.widthHint = 200;
		comboMethod.setLayoutData(layoutData2);

		// /////////////////////////// Assayed genes file selector
		labelGenes = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelGenes.setText("Assayed gene names file:");
		labelGenes.setFont(fontBold);
		GridData layoutData3 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData3.widthHint = 120;
		labelGenes.setLayoutData(layoutData3);

		textGenes = new Text(sectionClient, SWT.BORDER);
		layoutData3 = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		layoutData3.widthHint = 200;
		textGenes.setLayoutData(layoutData3);

		// The button fills the third grid cell and completes the row.
		buttonGenes = createFileButton(textGenes, sectionClient, "Select file...");

		// ///////////////////////////// Genes length file selector
		labelLength = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelLength.setText("Gene length file:");
		labelLength.setFont(fontBold);
		GridData layoutData4 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData4.widthHint = 120;
		labelLength.setLayoutData(layoutData4);

		textLength = new Text(sectionClient, SWT.BORDER);
		layoutData4 = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		layoutData4.widthHint = 200;
		textLength.setLayoutData(layoutData4);

		buttonLength = createFileButton(textLength, sectionClient, "Select file...");

		// ///////////////////////////// Differentially expressed genes selector
		labelDiff = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelDiff.setText("Zip file with all diff genes for each case:");
		labelDiff.setFont(fontBold);
		GridData layoutData5 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData5.widthHint = 120;
		labelDiff.setLayoutData(layoutData5);

		textDiff = new Text(sectionClient, SWT.BORDER);
		layoutData5 = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		layoutData5.widthHint = 200;
		textDiff.setLayoutData(layoutData5);

		buttonDiff = createFileButton(textDiff, sectionClient, "Select file...");

		// //////////////////////////// GO Categories selector
		labelGo = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelGo.setText("GO categories file:");
		labelGo.setFont(fontBold);
		GridData layoutData6 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		layoutData6.widthHint = 120;
		labelGo.setLayoutData(layoutData6);

		textGo = new Text(sectionClient, SWT.BORDER);
		layoutData6 = new GridData(GridData.FILL, GridData.CENTER, true, false, 1, 1);
		layoutData6.widthHint = 200;
		textGo.setLayoutData(layoutData6);

		buttonGo = createFileButton(textGo, sectionClient, "Select file...");

		// Button Run
		final Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		// Spans two of the three columns, so this row leaves one cell free.
		GridData layoutData7 = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		buttonRun.setLayoutData(layoutData7);
		buttonRun.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final Map<String, String> mapArgs = new HashMap<String, String>();

				// The output location is asked for first; if the user cancels, open returns null
				// and nothing is sent.
				final FileDialog fileDialog = new FileDialog(sectionClient.getShell(), SWT.SAVE);
				fileDialog.setFileName("goseq_test.zip");
				fileDialog.setFilterExtensions(new String[] { "*.zip" });
				String outputFilePath = fileDialog.open();
				if (outputFilePath != null) {

					// Adds the extension when it is missing, so "result" becomes "result.zip".
					if (!RtoolsUtils.endsWith(outputFilePath, ".zip")) outputFilePath += ".zip";

					WorkspaceUtils.getActiveEditor();
					File tempAssayed = null;
					// Widget text is read here on the UI thread, because the runnable below runs
					// on another thread and only uses the captured maps and the path.
					if (!textGenes.getText().isEmpty()) tempAssayed = new File(textGenes.getText());

					File tempLength = null;
					if (!textLength.getText().isEmpty()) tempLength = new File(textLength.getText());

					File tempCategories = null;
					if (!textGo.getText().isEmpty()) tempCategories = new File(textGo.getText());

					File tempZip = null;
					if (!textDiff.getText().isEmpty()) tempZip = new File(textDiff.getText());

					// Mode, genome and method are sent in every mode, even when the genome and
					// method controls are disabled.
					mapArgs.put("mode", comboMode.getItem(comboMode.getSelectionIndex()));
					// Converts the display separator for the server, so "Homo sapiens->hsa" is
					// sent as "Homo sapiens_:_hsa".
					mapArgs.put("genome", comboGenome.getText().replace("->", "_:_"));
					mapArgs.put("method", comboMethod.getItem(comboMethod.getSelectionIndex()));

					// Uses the keys "assayed", "length", "zip" and "categories", and holds only
					// the fields that had a path.
					final HashMap<String, File> mapFiles = new HashMap<String, File>();
					if (tempAssayed != null) mapFiles.put("assayed", tempAssayed);
					if (tempLength != null) mapFiles.put("length", tempLength);
					if (tempZip != null) mapFiles.put("zip", tempZip);
					if (tempCategories != null) mapFiles.put("categories", tempCategories);

					// A copy for the anonymous runnable. outputFilePath is reassigned above, so it
					// cannot be captured directly.
					final String f_outputFilePath = outputFilePath;
					final IRunnableWithProgress runnable = new IRunnableWithProgress() {

						@Override
						public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

							monitor.beginTask("Running: it may take a while", IProgressMonitor.UNKNOWN);
							try {
								// A first element equal to "false" in any case marks a server-side
								// failure, and the second element carries the message. That
								// failure is wrapped in an InvocationTargetException so the
								// progress dialog passes it back to the code below.
								final String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(f_outputFilePath));
								if (serverResponse[0].equalsIgnoreCase("false")) throw new InvocationTargetException(new RtoolsServerErrorException(
										serverResponse[1]));
							} catch (final IOException e) {
								// Network and file I/O failures are also wrapped, but not as
								// RtoolsServerErrorException, so they end up in the generic
								// warning branch.
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							monitor.done();
						}
					};
					try {
						// fork=true runs the runnable off the UI thread, and cancelable=true shows
						// a cancel button. The call returns only when the runnable ends, so the
						// success message appears only after a run without exceptions.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
						MessageDialog.openInformation(sectionClient.getShell(), "R-Tools", "Finished successfully");
					} catch (final InvocationTargetException e1) {
						// Server errors are shown through RtoolsUtils.showError with the server's
						// message; every other cause gets a fixed "Failed connecting server"
						// warning.
						if (e1.getTargetException() instanceof RtoolsServerErrorException) RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
						else MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
					} catch (final InterruptedException e1) {
						MessageDialog.openWarning(sectionClient.getShell(), "R-Tools", "Operation was interrupted");
					}
				}
			}
		});

		final Label labelExample1 = new Label(sectionClient, SWT.WRAP | SWT.LEFT);
		labelExample1
				.setText("Reference:\nYoung MD, Wakefield MJ, Smyth GK and Oshlack A (2010). \"Gene ontology analysis for RNA-seq: accounting for selection bias.\" Genome Biology, 11, pp. R14.");
		labelExample1.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));

		RtoolsUtils.setFontRecursive(sectionClient);

		// The section fills the scrolled area, and both expand flags make it stretch to the
		// viewport size as long as that is larger than the minimum size.
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);

		scrolledComposite.addControlListener(new ControlAdapter() {

			@Override
			public void controlResized(final ControlEvent e) {
				// The minimum size is recomputed for the current client width so wrapped labels
				// get their full height, and a vertical scrollbar appears only when the content is
				// taller than the viewport.
				final Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}

		});

		// Applies the enable state for the current mode, which is "auto" right after building.
		doModeSelectorChanger();
	}

	/**
	 * Creates a push button labelled with tag in parent. Clicking it opens a file-open dialog, and
	 * a chosen path is written into text while its folder is stored in defaultFolder for the next
	 * dialog.
	 */
	private static Button createFileButton(final Text text, final Composite parent, final String tag) {
		final Button button = new Button(parent, SWT.PUSH);
		button.setText(tag);
		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final FileDialog zipDialog = new FileDialog(parent.getShell(), SWT.OPEN);
				// Null on the first use, which leaves the starting folder to the dialog.
				zipDialog.setFilterPath(defaultFolder);
				final String selected = zipDialog.open();
				if (selected != null) {
					// Stores the folder with its trailing separator, for example "/data/in/" for
					// "/data/in/genes.txt".
					defaultFolder = FilenameUtils.getFullPath(selected);
					text.setText(selected);
					// Moves the caret to the end so the file name of a long path stays visible.
					text.setSelection(text.getText().length());
				}
			}
		});
		return button;
	}

	/**
	 * Enables genome and method only in auto mode, and the length, GO and diff inputs only in
	 * custom mode. The assayed-genes row is never changed here, so it stays usable in both modes.
	 */
	private static void doModeSelectorChanger() {
		// True only when the exact text is "custom"; any other text counts as auto.
		final boolean mode = comboMode.getText().equals("custom");
		// Genome and method apply to auto mode only
		labelGenome.setEnabled(!mode);
		comboGenome.setEnabled(!mode);
		labelMethod.setEnabled(!mode);
		comboMethod.setEnabled(!mode);

		textLength.setEnabled(mode);
		buttonLength.setEnabled(mode);
		labelLength.setEnabled(mode);

		textGo.setEnabled(mode);
		buttonGo.setEnabled(mode);
		labelGo.setEnabled(mode);

		textDiff.setEnabled(mode);
		buttonDiff.setEnabled(mode);
		labelDiff.setEnabled(mode);

		textGo.setEnabled(mode);
		buttonGo.setEnabled(mode);
		labelGo.setEnabled(mode);

	}
}
