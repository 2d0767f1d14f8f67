/*
 * Builds an ANOVA input form inside the given scrolled composite and, on RUN, posts the chosen CSV
 * file and options to the remote analysis endpoint. The widgets are only read when RUN is pressed:
 * their text goes into two maps that fillSection owns and every RUN reuses, overwriting the same
 * keys. The request runs on a background thread under a modal progress dialog. The zip it returns
 * is unpacked into a fresh temporary directory, and that directory is passed to the view's
 * preview. The analysis-type combo chooses which options page shows, in a tab folder whose tab
 * strip is hidden.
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
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class AnovaUtils2 {

	/**
	 * Endpoint the RUN handler posts to; it is built from the shared base URL, so every tool view
	 * targets the same server.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_anova";

	public final String urlExample = "http://data.example/nutritools/suplementos/example-1.csv";

	/**
	 * Has to run on the UI thread because it creates SWT widgets. The scrolled composite gets the
	 * new section as its only content, so calling this twice on the same composite replaces the
	 * first form.
	 */
	public static void fillSection(RtoolsView v, CTabFolder tabFolder, ScrolledComposite scrolledComposite) {

		// Text arguments and uploaded files for the request; the same maps live as long as the
		// form and are refilled on every RUN click.
		Map<String, String> mapArgs = new HashMap<String, String>();
		HashMap<String, File> mapFiles = new HashMap<String, File>();

		// ---- Composite
		Composite cSection = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gl_cSection = new GridLayout(2, false);
		gl_cSection.verticalSpacing = 20;
		gl_cSection.horizontalSpacing = 10;
		gl_cSection.marginHeight = 10;
		gl_cSection.marginWidth = 20;
		cSection.setLayout(gl_cSection);

		// row #1
		// ---- Label
		Label lblDes = new Label(cSection, SWT.LEFT | SWT.WRAP);
		lblDes.setText("Analysis of Variance (ANOVA)");
		lblDes.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		// Bold copy of the label's font, reused for every caption on the form. It is disposed
		// together with cSection because a font built from a descriptor is a native resource that
		// is not freed on its own.
		Font des_font = FontDescriptor.createFrom(lblDes.getFont()).setStyle(SWT.BOLD)
				.createFont(tabFolder.getDisplay());
		cSection.addDisposeListener(e -> des_font.dispose());
		lblDes.setFont(des_font);

		// row #2
		// ---- Label
		Label lblDes2 = new Label(cSection, SWT.LEFT | SWT.WRAP);
		lblDes2.setText(
				"This script reads a plain file (.txt. or csv) and performs ANOVA tests to analyze the differences among group means.");
		lblDes2.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// row #3
		// ---- Link
		Link link = RtoolsUtils.createExampleLink(tabFolder, cSection,
				"<a href=\"http://data.example/nutritools/suplementos/example-cluster.txt\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
		link.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

		// row #4
		// ---- Label
		Label lblCsv = new Label(cSection, SWT.LEFT | SWT.WRAP);
		lblCsv.setText("CSV file: ");
		lblCsv.setFont(des_font);
		GridData gd_lbl_fasta = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd_lbl_fasta.widthHint = 120;
		lblCsv.setLayoutData(gd_lbl_fasta);
		// ---- Composite
		Composite composite = new Composite(cSection, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
		composite.setLayout(new GridLayout(2, false));
		// ---- CSV file text
		Text textCsv = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		gd_lbl_fasta = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textCsv.setLayoutData(gd_lbl_fasta);
		// ---- button select file
		Button button_fasta = new Button(composite, SWT.PUSH);
		button_fasta.setText("Browse");
		button_fasta.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog fd = new FileDialog(cSection.getShell(), SWT.OPEN);
				// FileDialog.open returns null when the dialog is cancelled, which leaves the
				// current path as it was.
				String selected = fd.open();
				if (selected != null) {
					textCsv.setText(selected);
					// Moves the caret to the end so a long path shows its file name rather than
					// its first folders.
					textCsv.setSelection(selected.length());
				}
			}
		});

		// row #5
		// ---- Label
		Label del = new Label(cSection, SWT.LEFT | SWT.WRAP);
		del.setText("Separator: ");
		del.setFont(des_font);
		GridData gd_del = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd_del.widthHint = 120;
		del.setLayoutData(gd_del);
		// ---- Combo separator
		CCombo c_del = RtoolsUtils.createSeparatorCombo(cSection);
		gd_del = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd_del.widthHint = 200;
		c_del.setLayoutData(gd_del);
		// Picks the first separator in the helper's list as the default; RUN reads whatever item
		// is selected through RtoolsUtils.getSelectedSeparator.
		c_del.select(0);

		// row #6
		// ---- Label
		Label lblSelectDataset = new Label(cSection, SWT.NONE);
		lblSelectDataset.setText("Analysis type:");
		GridData gd_lblSelectDataSet = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd_lblSelectDataSet.widthHint = 120;
		lblSelectDataset.setLayoutData(gd_lblSelectDataSet);
		lblSelectDataset.setFont(des_font);
		// ---- Combo analysis type
		CCombo c_dataset = RtoolsUtils.createAnovaAnalysisTypeCombo(cSection);
		// Replaces any items the helper added. This order has to match the order of the CTabItems
		// created below, because the selection index is also used as the tab index.
		c_dataset.setItems(new String[] { "Standard ANOVA", "1 way ANOVA", "2 way ANOVA" });
		gd_lblSelectDataSet = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gd_lblSelectDataSet.widthHint = 200;
		c_dataset.setLayoutData(gd_lblSelectDataSet);
		c_dataset.select(0);

		// row #7
		final CTabFolder tabFolderOptions = new CTabFolder(cSection, SWT.NONE);
		// A tab height of zero hides the tab strip and the negative margins trim the folder's
		// border, so only the page chosen through the combo shows.
		tabFolderOptions.marginHeight = -4;
		tabFolderOptions.marginWidth = -4;
		tabFolderOptions.setTabHeight(0);
		tabFolderOptions.layout();
		// The hidden tab shown follows the selected analysis type
		c_dataset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The index picks both the page and its height. Indexes 0 and 1 get 110 pixels and
				// anything else gets 140, because the two-way page has a third variable row. For
				// example, choosing "2 way ANOVA" gives index 2, a height of 140 and page
				// options2.
				int indice_combo = c_dataset.getSelectionIndex();
				// The cast relies on a GridData already being set on the folder, so the listener
				// must not fire before that layout data is assigned further down.
				if (indice_combo == 0)
					((GridData) tabFolderOptions.getLayoutData()).heightHint = 110;
				else if (indice_combo == 1)
					((GridData) tabFolderOptions.getLayoutData()).heightHint = 110;
				else
					((GridData) tabFolderOptions.getLayoutData()).heightHint = 140;

				tabFolderOptions.setSelection(indice_combo);
				// Laying out the parent again is what makes the new heightHint take effect;
				// setting the hint alone does not resize the folder.
				cSection.layout();
			}
		});
		// ---- Options 0
		CTabItem options0 = new CTabItem(tabFolderOptions, SWT.NONE);
		options0.setText("Opciones 0");
		Composite composite0 = new Composite(tabFolderOptions, SWT.NONE);
		composite0.setLayout(new GridLayout(2, false));
		Group grpOne = new Group(composite0, SWT.NONE);
		grpOne.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		grpOne.setText("Standard ANOVA");
		grpOne.setLayout(new GridLayout(1, false));
		((GridLayout) grpOne.getLayout()).marginWidth = 20;
		Label lblExp2 = new Label(grpOne, SWT.LEFT | SWT.WRAP);
		lblExp2.setText("Groups, example for 6 cols in 2 groups: 0,1,0,1,0,1:");
		lblExp2.setFont(des_font);
		GridData gdExp2 = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
		lblExp2.setLayoutData(gdExp2);
		// ----- Columns text
		Text textGroupColumns = new Text(grpOne, SWT.BORDER);
		gdExp2 = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		textGroupColumns.setLayoutData(gdExp2);
		// ---- Finish Options 0
		options0.setControl(composite0);

		// ---- Options 1
		CTabItem options1 = new CTabItem(tabFolderOptions, SWT.NONE);
		options1.setText("Opciones 1");
		Composite composite1 = new Composite(tabFolderOptions, SWT.NONE);
		composite1.setLayout(new GridLayout(2, false));
		Group grp1waysAnova = new Group(composite1, SWT.NONE);
		grp1waysAnova.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		grp1waysAnova.setText("The one-way analysis of variance (ANOVA) is used to determine"
				+ " whether there are any statistically significant differences between the means of two independent groups");
		grp1waysAnova.setLayout(new GridLayout(2, false));
		((GridLayout) grp1waysAnova.getLayout()).marginWidth = 20;
		Label lblAnovaByGroupsTerm1 = new Label(grp1waysAnova, SWT.LEFT | SWT.WRAP);
		lblAnovaByGroupsTerm1.setText("Independent variable 1 (Column name of your file):");
		lblAnovaByGroupsTerm1.setFont(des_font);
		GridData gdanovaterm1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gdanovaterm1.widthHint = 220;
		lblAnovaByGroupsTerm1.setLayoutData(gdanovaterm1);
		// ----- text variable 1
		Text textAnovaByGroupsTerm1 = new Text(grp1waysAnova, SWT.BORDER);
		gdanovaterm1 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gdanovaterm1.widthHint = 400;
		textAnovaByGroupsTerm1.setLayoutData(gdanovaterm1);

		Label lblAnovaByGroupsTerm2 = new Label(grp1waysAnova, SWT.LEFT | SWT.WRAP);
		lblAnovaByGroupsTerm2.setText("Independent variable 2 (Column name of your file):");
		lblAnovaByGroupsTerm2.setFont(des_font);
		GridData gdanovaterm2 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gdanovaterm2.widthHint = 220;
		lblAnovaByGroupsTerm2.setLayoutData(gdanovaterm2);
		// ----- text variable 2
		Text textAnovaByGroupsTerm2 = new Text(grp1waysAnova, SWT.BORDER);
		gdanovaterm2 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gdanovaterm2.widthHint = 400;
		textAnovaByGroupsTerm2.setLayoutData(gdanovaterm2);
		// Pages are bound to tabs in creation order: options0, options1, then options2, which
		// lines up with combo indexes 0, 1 and 2.
		options1.setControl(composite1);

		// ---- 2 ways Anova Options
		CTabItem options2 = new CTabItem(tabFolderOptions, SWT.NONE);
		options2.setText("Opciones 2");
		Composite composite2 = new Composite(tabFolderOptions, SWT.NONE);
		composite2.setLayout(new GridLayout(2, false));
		Group grp2waysAnova = new Group(composite2, SWT.NONE);
		grp2waysAnova.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		grp2waysAnova.setText("The two-way analysis of variance (ANOVA) examines the influence of two different"
				+ " categorical independent variables on one continuous dependent variable");
		grp2waysAnova.setLayout(new GridLayout(2, false));
		((GridLayout) grp2waysAnova.getLayout()).marginWidth = 20;
		Label l2WayAnovaTerm1 = new Label(grp2waysAnova, SWT.LEFT | SWT.WRAP);
		l2WayAnovaTerm1.setText("Independent variable 1 (Column name of your file):");
		l2WayAnovaTerm1.setFont(des_font);
		GridData gd2wayanovaterm1 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd2wayanovaterm1.widthHint = 220;
		l2WayAnovaTerm1.setLayoutData(gd2wayanovaterm1);
		// ----- text variable 1
		Text text2WayAnovaTerm1 = new Text(grp2waysAnova, SWT.BORDER);
		gd2wayanovaterm1 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd2wayanovaterm1.widthHint = 400;
		text2WayAnovaTerm1.setLayoutData(gd2wayanovaterm1);

		Label l2WayAnovaTerm2 = new Label(grp2waysAnova, SWT.LEFT | SWT.WRAP);
		l2WayAnovaTerm2.setText("Independent variable 2 (Column name of your file):");
		l2WayAnovaTerm2.setFont(des_font);
		GridData gd2wayanovaterm2 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd2wayanovaterm2.widthHint = 220;
		l2WayAnovaTerm2.setLayoutData(gd2wayanovaterm2);
		// ----- text variable 2
		Text text2WayAnovaTerm2 = new Text(grp2waysAnova, SWT.BORDER);
		gd2wayanovaterm2 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd2wayanovaterm2.widthHint = 400;
		text2WayAnovaTerm2.setLayoutData(gd2wayanovaterm2);

		Label l2WayAnovaTerm3 = new Label(grp2waysAnova, SWT.LEFT | SWT.WRAP);
		l2WayAnovaTerm3.setText("Independent variable 3 (Column name of your file):");
		l2WayAnovaTerm3.setFont(des_font);
		GridData gd2wayanovaterm3 = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gd2wayanovaterm3.widthHint = 220;
		l2WayAnovaTerm3.setLayoutData(gd2wayanovaterm3);
		// ----- text variable 3
		Text text2WayAnovaTerm3 = new Text(grp2waysAnova, SWT.BORDER);
		gd2wayanovaterm3 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
		gd2wayanovaterm3.widthHint = 400;
		text2WayAnovaTerm3.setLayoutData(gd2wayanovaterm3);

		options2.setControl(composite2);

		// ---- Configuraciones de Options TABS
		tabFolderOptions.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
		((GridData) tabFolderOptions.getLayoutData()).heightHint = 0;
		tabFolderOptions.setSelection(0);
		// The listener does not read the event, so an empty Event is enough to apply the initial
		// page and height.
		c_dataset.notifyListeners(SWT.Selection, new Event());

		// row #8
		// ---- Button RUN
		Button btnRun = new Button(cSection, SWT.PUSH);
		btnRun.setText("RUN");
		GridData gd_btnRun = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		btnRun.setLayoutData(gd_btnRun);
		// ---- Button RUN action (with multi threads)

		btnRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Read before the path checks, so the separator is stored even when the click then
				// stops on a warning.
				mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(c_del));
				
				// Two checks run before any network work: the path must not be empty, and it must
				// name something that exists on disk.
				if (textCsv.getText().equals("")) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
					return;
				}

				File f = new File(textCsv.getText());
				if (!f.exists()) {
					MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
					return;
				}

				mapFiles.put("csv", f);
				// All option fields are sent whatever the analysis type. Fields on hidden pages go
				// out with whatever text they hold, often empty strings, and the server has to use
				// "analysis" to decide which ones matter.
				mapArgs.put("groups", textGroupColumns.getText());
				// Anova
				mapArgs.put("analysis", RtoolsUtils.getAnovaAnalysisType(c_dataset));
				mapArgs.put("term1", textAnovaByGroupsTerm1.getText());
				mapArgs.put("term2", textAnovaByGroupsTerm2.getText());
				// 2 way Anova
				mapArgs.put("term1_2way", text2WayAnovaTerm1.getText());
				mapArgs.put("term2_2way", text2WayAnovaTerm2.getText());
				mapArgs.put("term3_2way", text2WayAnovaTerm3.getText());

				File fTemp = null;
				try {
					// The suffix is the current time in milliseconds, so the file name ends in
					// digits. The check below therefore appends ".zip", and the download goes to a
					// sibling path rather than to this file.
					fTemp = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
				} catch (IOException e2) {
					MessageDialog.openError(v.getSite().getShell(), "Preview",
							"Cannot create temporary file: " + e2.getMessage());
					e2.printStackTrace();
					return;
				}

				// Both the placeholder temp file and the ".zip" path are marked for deletion when
				// the JVM exits, so downloads do not pile up between sessions.
				fTemp.deleteOnExit();
				String outputFilePath = fTemp.getAbsolutePath();
				if (outputFilePath != null) {
					if (!RtoolsUtils.endsWith(outputFilePath, ".zip"))
						outputFilePath += ".zip";
					// Effectively final copy so the anonymous runnable can capture the output
					// path.
					String f_outputFilePath = outputFilePath;
					new File(f_outputFilePath).deleteOnExit();

					IRunnableWithProgress op = new IRunnableWithProgress() {

						@Override
						public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
							monitor.beginTask("Running", IProgressMonitor.UNKNOWN);

							try {
								// Index 0 of the response is a status flag. The case-insensitive
								// value "false" marks a server-side error, whose message is at
								// index 1 and is wrapped in RtoolsServerErrorException so the
								// caller can tell it apart from a connection failure.
								String[] serverResponse = RtoolsUtils.runAnalysis(action, ";", mapArgs,
										mapFiles, new File(f_outputFilePath));

								if (serverResponse[0].equalsIgnoreCase("false")) {
									throw new InvocationTargetException(
											new RtoolsServerErrorException(serverResponse[1]));
								}
							} catch (IOException e) {
								throw new InvocationTargetException(e, "Failed connecting server");
							}
							// Cancelling is checked only after runAnalysis returns, so pressing
							// Cancel does not stop a request that is still running; it only
							// discards the result afterwards.
							if (monitor.isCanceled()) {
								throw new InterruptedException();
							}
							monitor.done();
						}
					};

					try {
						// fork=true runs the operation in a worker thread, and cancelable=true
						// enables the Cancel button. run blocks until the operation ends, so the
						// success message appears only after the zip has been written.
						new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, op);
						MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
					} catch (InvocationTargetException e1) {
						// Server-reported errors go through RtoolsUtils.showError using the
						// exception's message; every other wrapped cause, such as an IOException,
						// gets the same generic connection warning.
						if (e1.getTargetException() instanceof RtoolsServerErrorException) {
							RtoolsUtils.showError(cSection.getShell(), e1.getTargetException());
						} else {
							MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
						}
						// Every failure path returns here, so the unzip step below is reached only
						// after a successful run.
						return;
					} catch (InterruptedException e1) {
						MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
						return;
					}
				}

				try {
					// A new directory for each run, so results from an earlier run are not
					// overwritten while the preview may still be showing them.
					Path pathTmp = Files.createTempDirectory("rtools_"+String.valueOf(System.currentTimeMillis()));
					RtoolsUtils.unzipFile(outputFilePath, pathTmp.toString());

					// The view receives the directory where the zip was unpacked, not the zip
					// itself.
					v.updatePreview(pathTmp.toString());
				} catch (IOException e1) {
					MessageDialog.openError(v.getSite().getShell(), "Preview",
							"Cannot create temporary directory: " + e1.getMessage());
					e1.printStackTrace();
				}

			} // end widgetSelected
		});
		// Runs after every widget exists, so the recursive font setting reaches the whole form,
		// including the pages of the hidden tab folder.
		RtoolsUtils.setFontRecursive(cSection);

		scrolledComposite.setContent(cSection);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				// Fixing the width to the client area and leaving the height free lets the
				// wrapping labels reflow. Content taller than the viewport then gets a vertical
				// scrollbar, and there is no horizontal one. For example, a 600-pixel-wide client
				// area gives a minimum size of 600 by the height the section needs at that width.
				scrolledComposite.setMinSize(cSection.computeSize(r.width, SWT.DEFAULT));
			}
		});

	}

}
