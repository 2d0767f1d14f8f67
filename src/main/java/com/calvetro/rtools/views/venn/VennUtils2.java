/*
 * Builds the Venn diagram tab of the rtools view and runs the diagram job from it. fillSection
 * lays out a three-column form with a header choice and six CSV path fields, each with a browse
 * button from createFileButton, and all browse buttons share the static defaultFolder. The RUN
 * button collects the header index and the filled paths, makes a temporary folder and, in a
 * cancellable progress dialog, posts them to the server, reads the result file, downloads the
 * result zip, scripts, images and index page, then passes the venn_results folder to the view's
 * preview. getFolderId pulls the download link out of a saved result file.
 */
package com.calvetro.rtools.views.venn;

import com.calvetro.rtools.RtoolsServerErrorException;
import com.calvetro.rtools.RtoolsUtils;
import com.calvetro.rtools.views.RtoolsView;
import com.calvetro.utils.WorkspaceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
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
 * Class containing rtools related utilities for Venn Diagrams.
 * 
 */
public class VennUtils2
{

	/**
	 * Server endpoint that runAnalysis posts the Venn job to, built from the shared base URL.
	 */
	static final String action = RtoolsUtils.BASE_URL + "/do_venn";
	public final String urlExample = "http://downloads.example/nutritools/suplementos/example-1.csv";
	
	/**
	 * Standalone entry point that runs getFolderId on a fixed local path and prints the link it
	 * finds, or null if none matches.
	 */
	public static void main(String[] args)
	{
		try
		{
			String folderId = getFolderId("/home/jdoe/Escritorio/rtools/output/rtools_output/venn/index.html");
			System.out.println(folderId);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Last directory chosen in any CSV file dialog, shared by all six browse buttons and kept
	 * across tabs for the life of the class; it stays null until the first file is picked.
	 */
	private static String defaultFolder = null;
	
	/**
	 * Fill the Venn diagram section
	 * 
	 * @param rtoolsView
	 * @param tabFolder
	 * @param scrolledComposite
	 */
	public static void fillSection(final RtoolsView rtoolsView, final CTabFolder tabFolder, ScrolledComposite scrolledComposite)
	{
		// Created once per section and captured by the RUN listener, so the same map is reused on
		// every click and its header entry is overwritten each time.
		final Map<String,String> mapArgs = new HashMap<String, String>();
		
		final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
		// Three columns fit one row of label, path text and browse button; full-width rows span
		// all three.
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 20;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 10;
		gridLayout.marginWidth = 20;
		sectionClient.setLayout(gridLayout);
		
		/* Section title */
		Label label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("VENN DIAGRAM");
		
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		// The bold font is a new OS resource derived from the label's font, so it must be disposed
		// explicitly; the dispose listener ties its lifetime to the section.
		final Font boldFont = FontDescriptor.createFrom(label.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
		sectionClient.addDisposeListener(e -> boldFont.dispose());
		label.setFont(boldFont);

		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("This script creates venn diagrams of up to 6 samples using up to 6 csv files as arguments. This is, to create a 2-samples venn diagram you must to upload 2 csvs, to a create a 4-samples venn diagram upload 4 csvs and so on. Each csv must contain a list with the items to compare among samples.");
		label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		
		Link linkFastq = RtoolsUtils.createExampleLink(tabFolder,sectionClient, "<a href=\"http://downloads.example/nutritools/suplementos/venn_example.zip\">Here</a> you have an example of csv input accepted by the script.");
		linkFastq.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 3, 1));
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("Header (if the script will omit the first row of the files)");
		label.setFont(boldFont);
		// The header label takes one column and the combo below spans the other two, completing
		// the row.
		GridData gridData = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 170;
		label.setLayoutData(gridData);

		final CCombo headerCombo = new CCombo(sectionClient, SWT.BORDER | SWT.READ_ONLY | SWT.FLAT);
		// The item order matters: the selection index 0 for No or 1 for Yes is what gets sent as
		// the header argument.
		headerCombo.setItems(new String[] {"No", "Yes"});
		headerCombo.select(0);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 2, 1);
		gridData.widthHint = 200;
		headerCombo.setLayoutData(gridData);
		
		/*
		 * CSV files  
		 */
		
		
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #1:");
		label.setFont(boldFont);
		// Each of the six CSV rows repeats this pattern: a fixed-width label, a text that grows
		// with the window, then a browse button that fills the text.
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv1Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv1Text.setLayoutData(gridData);
		
		createFileButton(csv1Text, sectionClient, "Select file...");
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #2:");
		label.setFont(boldFont);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv2Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv2Text.setLayoutData(gridData);
		
		createFileButton(csv2Text, sectionClient, "Select file...");

		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #3:");
		label.setFont(boldFont);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv3Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv3Text.setLayoutData(gridData);
		
		createFileButton(csv3Text, sectionClient, "Select file...");
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #4:");
		label.setFont(boldFont);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv4Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv4Text.setLayoutData(gridData);
		
		createFileButton(csv4Text, sectionClient, "Select file...");
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #5:");
		label.setFont(boldFont);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv5Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv5Text.setLayoutData(gridData);
		
		createFileButton(csv5Text, sectionClient, "Select file...");
		
		label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
		label.setText("CSV file #6:");
		label.setFont(boldFont);
		gridData = new GridData(SWT.BEGINNING, GridData.CENTER, false, false, 1, 1);
		gridData.widthHint = 120;
		label.setLayoutData(gridData);
		
		final Text csv6Text = new Text(sectionClient, SWT.BORDER);
		gridData = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
		gridData.widthHint = 200;
		csv6Text.setLayoutData(gridData);
		
		createFileButton(csv6Text, sectionClient, "Select file...");
		
		Button run = new Button(sectionClient, SWT.PUSH);
		run.setText("RUN");
		// Spanning two of the three columns places the button centred across the first two cells
		// of a new row.
		gridData = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
		run.setLayoutData(gridData);
		
		run.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// Sends the combo index as a string, "0" or "1", under the header key.
				mapArgs.put("header", String.valueOf(headerCombo.getSelectionIndex()));
				
				// Only non-empty fields are added, keyed by their row number, so gaps are allowed:
				// filling rows 1 and 4 yields csv1 and csv4.
				final Map<String, File> mapFiles = new HashMap<String, File>();
				if (csv1Text.getText() != null && csv1Text.getText().length() > 0)
					mapFiles.put("csv1", new File(csv1Text.getText()));
				if (csv2Text.getText() != null && csv2Text.getText().length() > 0)
					mapFiles.put("csv2", new File(csv2Text.getText()));
				if (csv3Text.getText() != null && csv3Text.getText().length() > 0)
					mapFiles.put("csv3", new File(csv3Text.getText()));
				if (csv4Text.getText() != null && csv4Text.getText().length() > 0)
					mapFiles.put("csv4", new File(csv4Text.getText()));
				if (csv5Text.getText() != null && csv5Text.getText().length() > 0)
					mapFiles.put("csv5", new File(csv5Text.getText()));
				if (csv6Text.getText() != null && csv6Text.getText().length() > 0)
					mapFiles.put("csv6", new File(csv6Text.getText()));
				
				// At least two files are required; with fewer, only a warning is shown and no
				// folder is created or request made.
				if (mapFiles.size() < 2)
					MessageDialog.openWarning(sectionClient.getShell(), "Invalid args", "Please, provide two files at least");
				else
				{
					final String outputFilePath; 
					Path temp = null;
					try {
						// A fresh folder per run keeps results of separate runs apart; the
						// timestamp goes into the prefix handed to Files.createTempDirectory.
						temp = Files.createTempDirectory("rtools"+String.valueOf(System.currentTimeMillis()));
					} catch (IOException e2) {
						MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e2.getMessage());
						e2.printStackTrace();
						return;
					}
					outputFilePath = temp.toString();
					
		       		if (outputFilePath != null) 
		       		{
		       			// The runnable runs on a worker thread (fork is true below), so it reads
		       			// only the final maps and path captured here and no widgets.
		       			final IRunnableWithProgress runnable = new IRunnableWithProgress() 
						{
							public void run(IProgressMonitor monitor) 
									throws InvocationTargetException, InterruptedException 
							{
								// Eleven units match the steps that call worked: two folders, the
								// analysis, jquery, bootstrap, five images and the index file.
								monitor.beginTask("Running", 11);
								String vennPath = null;
								// Creating main output folder
								monitor.subTask("Creating main output folder");
								File dataFolder = new File(outputFilePath, "venn");
								// mkdir creates one level only, which is why venn is made before
								// venn/data.
								if (!dataFolder.exists() && !dataFolder.mkdir())
								{
									System.out.println("Esto es un problema");
									throw new InvocationTargetException(new Exception("Cannot creat data folder"));
								}
								monitor.worked(1);
								if (monitor.isCanceled())
					       	        throw new InterruptedException();

								// Creating data folder
								monitor.subTask("Creating data folder");
								dataFolder = new File(outputFilePath, "/venn/data");
								if (!dataFolder.exists() && !dataFolder.mkdir())
									throw new InvocationTargetException(new Exception("Cannot creat data folder"));
								monitor.worked(1);
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								// Running the analysis on the server and fetching its results
								monitor.subTask("Running analysis");
								try {
									// The server's reply is written to venn/.output.csv, which the
									// next two calls then read.
									RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(outputFilePath, "venn/.output.csv"));
									vennPath = RtoolsUtils.getVennHtmlPath(new File(outputFilePath, "venn/.output.csv"));
									// The download link found in the reply decides whether a
									// result zip exists; with no link the zip steps are skipped
									// but the run goes on.
									String id = getFolderId(outputFilePath+"/venn/.output.csv");
									if (id != null)
									{
										RtoolsUtils.downloadBinaryFile(id, outputFilePath+ "/venn_o.zip");
										// Unzipping into the run folder is expected to create
										// venn_results/csv, whose files are then moved one level
										// up into venn_results.
										RtoolsUtils.unzipFile(outputFilePath+"/venn_o.zip", outputFilePath);
										for (File f : new File(outputFilePath+"/venn_results/csv").listFiles())
											FileUtils.moveFile(f, new File(outputFilePath+"/venn_results/" + FilenameUtils.getName (f.getName())));
										
										// The emptied csv folder and the zip are removed quietly,
										// so a failure to delete does not fail the run.
										FileUtils.deleteQuietly(new File(outputFilePath+"/venn_results/csv"));
										FileUtils.deleteQuietly(new File(outputFilePath+"/venn_o.zip"));
									}
									monitor.worked(1);
								}
								catch (IOException e) {
									// Any I/O failure in the analysis block, including the
									// download, unzip and moves, is reported with the same
									// connection message.
									throw new InvocationTargetException(new Exception("Cannot connect with server", e));
								}
								
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								// Descargamos jquery
								monitor.subTask("Downloading jquery");
								try {
									// Scripts and images go into venn/data, which the downloaded
									// index page is expected to reference.
									RtoolsUtils.downloadTextFile(RtoolsUtils.BASE_URL+"/js/jquery.min.js", outputFilePath+"/venn/data/jquery.min.js");
									monitor.worked(1);
								} catch (MalformedURLException e) {
									throw new InvocationTargetException(new Exception("Cannot connect with server", e));
						        } catch (IOException e) {
						        	throw new InvocationTargetException(new Exception("Failed creating file: jquery.min.js", e));
						        }
								
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								// Descargamos bootstrap
								monitor.subTask("Downloading bootstrap");
								try {
									RtoolsUtils.downloadTextFile(RtoolsUtils.BASE_URL+"/js/bootstrap.min.js", outputFilePath+"/venn/data/bootstrap.min.js");
									monitor.worked(1);
								} catch (MalformedURLException e) {
									throw new InvocationTargetException(new Exception("Cannot connect with server", e));
						        } catch (IOException e) {
						        	throw new InvocationTargetException(new Exception("Failed creating file: bootstrap.min.js", e));
						        }
								
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								// Descargamos imagenes
								monitor.subTask("Downloading images");
								// For i from 1 to 5, num becomes i + 1, so this fetches venn2.png
								// up to venn6.png and saves them as 2.png to 6.png, one progress
								// unit each.
								for (int i=1;i<6;++i)
								{
									String num = "";
									if (i>0)
										num = String.valueOf(i+1);
									String downloadFile;
									try {
										downloadFile = RtoolsUtils.BASE_URL+"/images/venn" + num + ".png";
										RtoolsUtils.downloadBinaryFile(downloadFile, outputFilePath+"/venn/data/" + num + ".png");
									} catch (MalformedURLException e) {
										throw new InvocationTargetException(new Exception("Cannot connect with server", e));
							        } catch (IOException e) {
							        	throw new InvocationTargetException(new Exception("Failed creating image: venn" + num + ".png", e));
							        }
									monitor.worked(1);
									if (monitor.isCanceled())
						       	        throw new InterruptedException();
								}
								
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								// Descargamos index
								monitor.subTask("Downloading index file");
								try {
									// The page location comes from the vennPath read out of the
									// reply file during the analysis step.
									RtoolsUtils.downloadTextFile(RtoolsUtils.BASE_URL + "/" + vennPath + "/venn.html", outputFilePath+"/venn/index.html");
									monitor.worked(1);
								} catch (MalformedURLException e) {
									throw new InvocationTargetException(new Exception("Cannot connect with server", e));
						        } catch (IOException e) {
						        	throw new InvocationTargetException(new Exception("Failed creating index file", e));
						        }
								
								if (monitor.isCanceled())
					       	        throw new InterruptedException();
								
								monitor.done();
							}
						};
						
						try {
							// Runs the task forked and cancellable; run returns only after the
							// task ends, so the success message and preview follow a completed
							// run.
							new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, runnable);
							MessageDialog.openInformation(sectionClient.getShell(), "R-Tools", "Venn diagram finished");
						}
						catch (InvocationTargetException e1) {
							// Server errors get their own dialog through RtoolsUtils.showError;
							// any other failure shows a generic warning and prints the stack
							// trace.
							if (e1.getTargetException() instanceof RtoolsServerErrorException)
								RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
							else
							{
								MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
								e1.printStackTrace();
							}
							return;
						}
						catch (InterruptedException e1) {
							// Reached when the task throws InterruptedException, which it does
							// after any step finds the monitor cancelled.
							MessageDialog.openWarning(sectionClient.getShell(), "R-Tools", "Operation was interrupted");
							return;
						}
					}
					// Reached only after success: a failed or cancelled run returned above after its
					// dialog.
					rtoolsView.updatePreview(outputFilePath+"/venn_results");
				}
			}
		});
		
		// Applied after all children exist so it reaches every widget built above.
		RtoolsUtils.setFontRecursive(sectionClient);
		
		scrolledComposite.setContent(sectionClient);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.setExpandHorizontal(true);
		// The minimum size is recomputed at the current client width, so wrapped labels get the
		// height they need and the view scrolls vertically rather than horizontally.
		scrolledComposite.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle r = scrolledComposite.getClientArea();
				scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}

	/**
	 * Scans a file line by line for an anchor with id download and returns its href; when several
	 * lines match, the last one wins, and it returns null when none does. A missing or unreadable
	 * file raises IOException to the caller.
	 */
	static String getFolderId(String htmlFilePath) throws IOException
	{
		String folderId = null;
		// The greedy group runs to the last quote followed by id="download" on a line, e.g. <a
		// href="x/1.zip" id="download" gives x/1.zip.
		Pattern pattern = Pattern.compile("<a href=\"(.+)\" id=\"download\"");
		BufferedReader reader = new BufferedReader(new FileReader(htmlFilePath));
		try
		{
			String line;
			while ((line = reader.readLine())!=null)
			{
				Matcher matcher = pattern.matcher(line);
				if (matcher.find())
					folderId = matcher.group(1);
			}
		}
		finally
		{
			// Closing in finally releases the file even when reading fails.
			reader.close();
		}
		return folderId;
	}

	/**
	 * Adds a push button that opens a CSV file dialog and writes the chosen path into the given
	 * text; the button is also returned to the caller.
	 */
	private static Button createFileButton(Text text, Composite parent, String tag)
	{
		Button createFileButton = new Button(parent, SWT.PUSH);
		createFileButton.setText(tag);
		createFileButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog zipDialog = new FileDialog(parent.getShell(), SWT.OPEN);
				zipDialog.setFilterExtensions(new String [] {"*.csv"});
				// Starts the dialog in the folder last used by any browse button.
				zipDialog.setFilterPath(defaultFolder);
				String selected = zipDialog.open();
				if (selected != null)
				{
					// Only a confirmed choice updates the shared folder and the text; cancelling
					// the dialog returns null and leaves both unchanged.
					defaultFolder = FilenameUtils.getPath(selected);
					text.setText(selected);
					// Putting the caret at the end keeps the file name visible when the path is
					// longer than the field.
					text.setSelection(text.getText().length());
				}
			}
		});
		return createFileButton;
	}
}
