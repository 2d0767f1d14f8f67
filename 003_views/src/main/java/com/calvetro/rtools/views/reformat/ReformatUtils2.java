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

/**
 * Builds the "Reformat" page: a long table, one row per observation, turned into the row x
 * column table the heatmap and barplot forms read. RUN posts to the do_reformat action and shows
 * the answered zip in the preview.
 */
public class ReformatUtils2 {

	public static final String action = RtoolsUtils.BASE_URL + "/do_reformat";

	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder,
			final ScrolledComposite scrolledComposite) {

		// Created once per page and reused by every RUN click, which overwrites the same keys.
		final Map<String, String> mapArgs = new HashMap<String, String>();
		final HashMap<String, File> mapFiles = new HashMap<String, File>();

		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);

		// Title
		Label labelTitle = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelTitle.setText("REFORMAT");
		labelTitle.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		Font fontBold = FontDescriptor.createFrom(labelTitle.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		labelTitle.setFont(fontBold);

		// Description
		Label labelDescription = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelDescription.setText("This script reads a plain file (csv or text) in long format, one row per observation holding the variable name, the iteration and the value, and writes the row x column table that the Heatmap, Barplot and Time Series Plot scripts read: one row per variable and one column per iteration. Repeated observations of a variable in one iteration are summed or averaged; missing ones become 0.");
		labelDescription.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// Example file
		Link labelExampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient,
				"<a href=\"" + RtoolsUtils.BASE_URL + "/suplementos/example-reformat.csv\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
		labelExampleFile.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// CSV file
		Label labelCsv = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelCsv.setText("CSV file: ");
		labelCsv.setFont(fontBold);
		GridData gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 120;
		labelCsv.setLayoutData(gd);
		Composite composite = new Composite(sectionClient, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		final Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		textCsv.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
		Button buttonCsv = new Button(composite, SWT.PUSH);
		buttonCsv.setText("Browse");
		buttonCsv.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
				String selection = dialog.open();
				if (selection != null) {
					textCsv.setText(selection);
					// Keeps the file name, not the start of a long path, in view.
					textCsv.setSelection(selection.length());
				}
			}
		});

		// Separator
		Label labelSeparator = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		labelSeparator.setText("Separator: ");
		labelSeparator.setFont(fontBold);
		gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 120;
		labelSeparator.setLayoutData(gd);
		final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient);
		gd = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 200;
		comboSeparator.setLayoutData(gd);

		final Text textRowColumn = addText(sectionClient, fontBold, "Variable column (column name in your file):");
		final Text textIterationColumn = addText(sectionClient, fontBold, "Iteration column (column name in your file):");
		final Text textValueColumn = addText(sectionClient, fontBold, "Value column (column name in your file):");
		final CCombo comboFunction = addCombo(sectionClient, fontBold, "Repeated observations", "Sum", "Mean");

		// Run button
		Button buttonRun = new Button(sectionClient, SWT.PUSH);
		buttonRun.setText("RUN");
		buttonRun.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1));
		buttonRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
				// The empty check comes first so a blank field gets its own message.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}
				if (!new File(textCsv.getText()).exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}
				mapFiles.put("csv", new File(textCsv.getText()));
				mapArgs.put("row_column", textRowColumn.getText());
				mapArgs.put("iteration_column", textIterationColumn.getText());
				mapArgs.put("value_column", textValueColumn.getText());
				mapArgs.put("function", comboFunction.getText().toLowerCase());
				run(rtoolsView, tabFolder, sectionClient, mapArgs, mapFiles);
			}
		});

		// Defaults

		RtoolsUtils.setFontRecursive(sectionClient);
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// The minimum height is recomputed at the current width so wrapped labels reflow.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}

	/**
	 * A bold caption in the first column and a text field in the second.
	 */
	private static Text addText(Composite parent, Font fontBold, String caption) {
		Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
		label.setText(caption);
		label.setFont(fontBold);
		GridData gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 120;
		label.setLayoutData(gd);
		Text text = new Text(parent, SWT.BORDER);
		gd = new GridData(SWT.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd.widthHint = 300;
		text.setLayoutData(gd);
		return text;
	}

	/**
	 * A bold caption in the first column and, in the second, a read-only combo of the given
	 * items, or the decimals combo when no items are given.
	 */
	private static CCombo addCombo(Composite parent, Font fontBold, String caption, String... items) {
		Label label = new Label(parent, SWT.LEFT | SWT.WRAP);
		label.setText(caption);
		label.setFont(fontBold);
		GridData gd = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 120;
		label.setLayoutData(gd);
		CCombo combo = items.length == 0 ? RtoolsUtils.createDecimalsCombo(parent)
				: new CCombo(parent, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT);
		if (items.length > 0) {
			combo.setItems(items);
			combo.select(0);
		}
		gd = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd.widthHint = 200;
		combo.setLayoutData(gd);
		return combo;
	}

	/**
	 * Posts the form to the server under a progress dialog, saves the answered zip next to a new
	 * temporary file, unzips it into a fresh folder and shows that folder in the preview.
	 */
	private static void run(final RtoolsView rtoolsView, final CTabFolder tabFolder, final Composite sectionClient,
			final Map<String, String> mapArgs, final Map<String, File> mapFiles) {
		File tempFile = null;
		try {
			tempFile = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
		} catch (IOException e1) {
			MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e1.getMessage());
			e1.printStackTrace();
			return;
		}
		String outputFilePath = tempFile.getAbsolutePath();
		if (!RtoolsUtils.endsWith(outputFilePath, ".zip"))
			outputFilePath += ".zip";
		final String zipPath = outputFilePath;

		IRunnableWithProgress op = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
				try {
					// "false" first means the server reports a failure, with its message second.
					String[] result = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(zipPath));
					if (result[0].equalsIgnoreCase("false"))
						throw new InvocationTargetException(new RtoolsServerErrorException(result[1]));
				} catch (IOException e) {
					throw new InvocationTargetException(e, "Failed connecting server");
				}
				monitor.done();
			}
		};
		try {
			new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, op);
			MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
		} catch (InvocationTargetException e1) {
			if (e1.getTargetException() instanceof RtoolsServerErrorException)
				RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
			else
				MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
		} catch (InterruptedException e1) {
			MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
		}

		try {
			// Each run unzips into a new folder, so the preview never mixes runs.
			Path pathTmp = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
			RtoolsUtils.unzipFile(zipPath, pathTmp.toString());
			rtoolsView.updatePreview(pathTmp.toString());
		} catch (IOException e1) {
			MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + e1.getMessage());
			e1.printStackTrace();
		}
	}
}
