/*
 * Builds the cluster-analysis tab inside a scrolled composite and runs the analysis from it.
 * fillSection lays out a two-column form of labels and input widgets, then attaches a RUN listener
 * that holds the only logic. On each click it checks the chosen CSV file, copies every widget
 * value into argument and file maps shared across clicks, and posts them to the cluster endpoint
 * in a cancelable progress dialog. The server reply is saved as a zip in a temporary path,
 * unpacked into a new temporary directory and handed to the view's preview. A resize listener
 * keeps the scroller's minimum size matched to the form's wrapped height.
 */
package com.calvetro.rtools.views.cluster;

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
 * Cluster analysis utils
 *
 */
public class ClusterUtils {

    /**
     * Sample input location, embedded as the href of the "Here" link shown under the tab
     * description.
     */
    public final static String urlExample = "http://rtools.example/nutritools/suplementos/example-cluster-reduced.txt";

    /**
     * Endpoint that RtoolsUtils.runAnalysis posts to on each RUN; it is built from
     * RtoolsUtils.BASE_URL when the class is loaded.
     */
    final static String action =  RtoolsUtils.BASE_URL + "/do_cluster";
    
    /**
     * Fill all cluster sections
     * @param rtoolsView View instance
     * @param tabFolder TabFolder to fill
     * @param scrolledComposite Scroll instance
     */
    public static void fillSection(RtoolsView rtoolsView, CTabFolder tabFolder, ScrolledComposite scrolledComposite) {
        // Actions
        final Map<String, String> mapArgs = new HashMap<String, String>();
        // Both maps are created once per fillSection call and captured by the RUN listener, so
        // every click overwrites the same keys in the same map instances instead of starting from
        // empty ones.
        final HashMap<String, File> mapFiles = new HashMap<String, File>();

        // Cluster tab ---------------------------------------------------------
        // Main container
        final Composite sectionClient = new Composite(scrolledComposite, SWT.NONE);
        // Two columns: most rows put a bold label in the left cell and an input or panel in the
        // right one, while the title, description, example link and RUN button span both columns.
        GridLayout layoutMainSection = new GridLayout(2, false);
        layoutMainSection.verticalSpacing = 20;
        layoutMainSection.horizontalSpacing = 10;
        layoutMainSection.marginHeight = 10;
        layoutMainSection.marginWidth = 20;
        sectionClient.setLayout(layoutMainSection);

        // Tab title
        Label label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Cluster analysis");
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        // A new font resource is derived from the label's current font; the dispose listener on
        // the next line frees it with the section, and the same instance is reused for every bold
        // label below.
        Font fontBold = FontDescriptor.createFrom(label.getFont()).setStyle(SWT.BOLD).createFont(tabFolder.getDisplay());
        sectionClient.addDisposeListener(e -> fontBold.dispose());
        label.setFont(fontBold);

        // Tab description
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("This script reads a plain file (txt or csv) and groups the set of analyzed objects " +
            "(either in the colums or the rows) in such a way that objects in the same group (called a cluster) are more similar " +
            "(in some sense) to each other than to those in other groups (clusters) using different combinations of metrics, " +
            "methods and correlation algorithms.");
        label.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));

        // Link to file example
        Link exampleFile = RtoolsUtils.createExampleLink(tabFolder, sectionClient,
            "<a href=\"" + urlExample + "\">Here</a> you have an example of a plain file (csv or text) input accepted by the script.");
        // The link spans both columns so its text wraps across the full width, like the
        // description above it.
        exampleFile.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 2, 1));
        
        // CSV
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("CSV file: ");
        label.setFont(fontBold);
        GridData gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        Composite csvPanel = new Composite(sectionClient, SWT.NONE);
        csvPanel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1));
        csvPanel.setLayout(new GridLayout(2, false));
        // Read-only, so the path can only come from the Browse dialog; RUN still checks that it is
        // non-empty and exists.
        final Text textCsv = new Text(csvPanel, SWT.BORDER | SWT.READ_ONLY);
        GridData gridText = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        textCsv.setLayoutData(gridText);
        final Button buttonCsv = new Button(csvPanel, SWT.PUSH);
        buttonCsv.setText("Browse");
        buttonCsv.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog dialog = new FileDialog(sectionClient.getShell(), SWT.OPEN);
                // open returns null when the dialog is cancelled, which leaves any earlier path in
                // place.
                String result = dialog.open();
                if (result != null) {
                    textCsv.setText(result);
                    // Moves the caret to the end so the file name, not the start of a long
                    // directory path, is what shows in the narrow field.
                    textCsv.setSelection(result.length());
                }
            }
        });

        // Separator
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Separator: ");
        label.setFont(fontBold);
        gridLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        // Its selection is read through RtoolsUtils.getSelectedSeparator when RUN is pressed, not
        // when it changes.
        final CCombo comboSeparator = RtoolsUtils.createSeparatorCombo(sectionClient, SWT.NONE);
        gridLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 200;
        comboSeparator.setLayoutData(gridLabel);
        
        // Number of clusters
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Clusters:");
        label.setFont(fontBold);
        gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        // Two-column panel: the combo spans both cells of its first row, then the "or Fixed
        // clusters" label and text share the second row.
        Composite n_clusters = new Composite(sectionClient, SWT.NONE);
        n_clusters.setLayout(new GridLayout(2, false));
        n_clusters.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1));
        final CCombo comboClusterNumber = RtoolsUtils.createClusterNumberCombo(n_clusters);
        gridLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 2, 1);
        gridLabel.widthHint = 200;
        comboClusterNumber.setLayoutData(gridLabel);
        label = new Label(n_clusters, SWT.LEFT | SWT.WRAP);
        label.setText("or Fixed clusters: ");
        gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        label.setLayoutData(gridLabel);
        // Free text with no validation here; its content is sent as num_clusters next to the
        // combo's "clusters" value on every run.
        final Text textNumClusters = new Text(n_clusters, SWT.BORDER);
        gridText = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        textNumClusters.setLayoutData(gridText);

        // Hierarchical cluster
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Hierarchical cluster");
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        label.setFont(fontBold);
        Composite hier_cluster = new Composite(sectionClient, SWT.NONE);
        hier_cluster.setLayout(new GridLayout(2, false));
        hier_cluster.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1));
        Label clusterMetricLabel = new Label(hier_cluster, SWT.LEFT | SWT.WRAP);
        clusterMetricLabel.setText("Metric: ");
        GridData gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        clusterMetricLabel.setLayoutData(gridMetricLabel);
        final CCombo comboClusterMetric = RtoolsUtils.createClusterMetricCombo(hier_cluster);
        gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridMetricLabel.widthHint = 200;
        comboClusterMetric.setLayoutData(gridMetricLabel);
        Label clusterMethodLabel = new Label(hier_cluster, SWT.LEFT | SWT.WRAP);
        clusterMethodLabel.setText("Method: ");
        gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        clusterMethodLabel.setLayoutData(gridMetricLabel);
        final CCombo comboClusterMethod = RtoolsUtils.createClusterMethodCombo(hier_cluster);
        gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridMetricLabel.widthHint = 200;
        comboClusterMethod.setLayoutData(gridMetricLabel);
        Label clusterForLabel = new Label(hier_cluster, SWT.LEFT | SWT.WRAP);
        clusterForLabel.setText("Cluster for: ");
        gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        clusterForLabel.setLayoutData(gridMetricLabel);
        final CCombo comboClusterFor = RtoolsUtils.createClusterForCombo(hier_cluster);
        gridMetricLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridMetricLabel.widthHint = 200;
        comboClusterFor.setLayoutData(gridMetricLabel);

        // K-means cluster
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("K-means:");
        label.setFont(fontBold);
        label.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        // No layout data is set on this panel, so it sits in the right column with GridData
        // defaults.
        Composite km_cluster = new Composite(sectionClient, SWT.NONE);
        km_cluster.setLayout(new GridLayout(2, false));
        Label clusterCorrelationLabel = new Label(km_cluster, SWT.LEFT | SWT.WRAP);
        clusterCorrelationLabel.setText("Correlation: ");
        GridData gridCorrelationLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        clusterCorrelationLabel.setLayoutData(gridCorrelationLabel);
        final CCombo comboClusterCorrelation = RtoolsUtils.createClusterCorrelationCombo(km_cluster);
        gridCorrelationLabel = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridCorrelationLabel.widthHint = 200;
        comboClusterCorrelation.setLayoutData(gridCorrelationLabel);

        // Groups in columns
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Groups, example for 6 cols in 2 groups: 0,1,0,1,0,1: ");
        label.setFont(fontBold);
        gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        // Sent unchanged as "groups"; the label's example shows one group index per column,
        // comma-separated.
        final Text textGroupsColumns = new Text(sectionClient, SWT.BORDER);
        gridText = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        textGroupsColumns.setLayoutData(gridText);

        // Group names
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Group names, example for 2 groups: Control,Test: ");
        label.setFont(fontBold);
        gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        // Sent unchanged as "group_names", one comma-separated name per group.
        final Text textGroupNames = new Text(sectionClient, SWT.BORDER);
        gridText = new GridData(SWT.FILL, GridData.CENTER, true, false, 1, 1);
        textGroupNames.setLayoutData(gridText);

        // Image dimensions
        label = new Label(sectionClient, SWT.LEFT | SWT.WRAP);
        label.setText("Image dimensions:");
        label.setFont(fontBold);
        gridLabel = new GridData(GridData.END, GridData.CENTER, false, false, 1, 1);
        gridLabel.widthHint = 120;
        label.setLayoutData(gridLabel);
        Composite gridImageDimensions = new Composite(sectionClient, SWT.NONE);
        gridImageDimensions.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1));
        gridImageDimensions.setLayout(new GridLayout(4, false));
        Label labelImageWidth = new Label(gridImageDimensions, SWT.LEFT | SWT.WRAP);
        labelImageWidth.setText("Width (px):");
        labelImageWidth.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        final Text textImageWidth = new Text(gridImageDimensions, SWT.BORDER);
        // Defaults of 2500 by 2500 px at 300 ppi with 8 pt text; all four fields stay strings and
        // are passed to the server without parsing.
        textImageWidth.setText("2500");
        gridText = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridText.widthHint = 60;
        textImageWidth.setLayoutData(gridText);
        Label labelImageheight = new Label(gridImageDimensions, SWT.LEFT | SWT.WRAP);
        labelImageheight.setText("Height (px):");
        labelImageheight.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        final Text textImageHeight = new Text(gridImageDimensions, SWT.BORDER);
        textImageHeight.setText("2500");
        gridText = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridText.widthHint = 60;
        textImageHeight.setLayoutData(gridText);
        Label labelImageResolution = new Label(gridImageDimensions, SWT.LEFT | SWT.WRAP);
        labelImageResolution.setText("Resolution (ppi):");
        labelImageResolution.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        final Text textImageResolution = new Text(gridImageDimensions, SWT.BORDER);
        textImageResolution.setText("300");
        gridText = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridText.widthHint = 60;
        textImageResolution.setLayoutData(gridText);
        Label labelFontSize = new Label(gridImageDimensions, SWT.LEFT | SWT.WRAP);
        labelFontSize.setText("Pointsize (pt):");
        labelFontSize.setLayoutData(new GridData(GridData.END, GridData.CENTER, false, false, 1, 1));
        final Text textImageFontsize = new Text(gridImageDimensions, SWT.BORDER);
        textImageFontsize.setText("8");
        gridText = new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 1);
        gridText.widthHint = 60;
        textImageFontsize.setLayoutData(gridText);

        // Run button
        final Button buttonRun = new Button(sectionClient, SWT.PUSH);
        buttonRun.setText("RUN");
        GridData gridButtonRun = new GridData(GridData.CENTER, GridData.CENTER, false, false, 2, 1);
        buttonRun.setLayoutData(gridButtonRun);
        buttonRun.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The separator goes into the map before the file checks, so a click that then
                // fails validation still leaves the updated separator in mapArgs.
                mapArgs.put("separator", RtoolsUtils.getSelectedSeparator(comboSeparator));
                // Two checks, empty path and then missing file, each show a warning and return
                // before any temporary file or network request is made.
                if (textCsv.getText().equals("")) {
                    MessageDialog.openWarning(tabFolder.getShell(), "RTools", "CSV file is empty");
                    return;
                }
                if (! new File(textCsv.getText()).exists()) {
                    MessageDialog.openWarning(tabFolder.getShell(), "RTools", "Cannot open selected CSV file");
                    return;
                }
                // The File goes under the "csv" key and replaces the one from any earlier click.
                mapFiles.put("csv", new File(textCsv.getText()));
                
                // Each call below reads the widgets at click time, so changes made after an
                // earlier run are picked up; the text fields are copied as typed.
                mapArgs.put("clusters", RtoolsUtils.getSelectedClusterNumber(comboClusterNumber));
                mapArgs.put("num_clusters", textNumClusters.getText());
                mapArgs.put("metric", RtoolsUtils.getSelectedClusterMetric(comboClusterMetric));
                mapArgs.put("method", RtoolsUtils.getSelectedClusterMethod(comboClusterMethod));
                mapArgs.put("por_columnas", RtoolsUtils.getSelectedClusterMethod(comboClusterFor));
                mapArgs.put("correlation", RtoolsUtils.getSelectedClusterCorrelation(comboClusterCorrelation));
                mapArgs.put("groups", textGroupsColumns.getText());
                mapArgs.put("group_names", textGroupNames.getText());
                mapArgs.put("width", textImageWidth.getText());
                mapArgs.put("height", textImageHeight.getText());
                mapArgs.put("resolution", textImageResolution.getText());
                mapArgs.put("pointsize", textImageFontsize.getText());

                File f = null;
                try {
                    // The suffix is the current time in milliseconds, giving a name such as
                    // rtools4821...12345 in the system temp directory; only its path is used from
                    // here on.
                    f = File.createTempFile("rtools", String.valueOf(System.currentTimeMillis()));
                } catch (IOException e1) {
                    // If the temporary file cannot be created, an error dialog is shown and the
                    // run stops before any request.
                    MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary file: " + e1.getMessage());
                    e1.printStackTrace();
                    return;
                }
                // The placeholder file is removed when the JVM exits, not after the run.
                f.deleteOnExit();
                String output = f.getAbsolutePath();
                if (output != null) {
                    // The suffix is digits, so ".zip" is appended, e.g. /tmp/rtools4821...12345
                    // becomes /tmp/rtools4821...12345.zip, a second path next to the placeholder.
                    if (!RtoolsUtils.endsWith(output, ".zip")) {
                        output = output + ".zip";
                    }
                    final String runOutputPath = output;
                    // The zip path is marked for deletion at JVM exit as well; the download itself
                    // is written to it by runAnalysis.
                    new File(runOutputPath).deleteOnExit();
                    // Runs off the UI thread, so it only uses the maps and paths captured above
                    // and touches no widgets.
                    IRunnableWithProgress op = new IRunnableWithProgress() {

                        @Override
                        public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            // An unknown total makes the progress bar indeterminate, as the
                            // request reports no progress.
                            monitor.beginTask("Running", IProgressMonitor.UNKNOWN);
                            try {
                                // runAnalysis sends the maps and writes the result to the zip
                                // path; a first element equal to "false" in any case means the
                                // server rejected the job, with its message in the second element.
                                String[] response = RtoolsUtils.runAnalysis(action, ";", mapArgs, mapFiles, new File(runOutputPath));
                                if (response[0].equalsIgnoreCase("false")) {
                                    // Wrapping the server error lets ProgressMonitorDialog pass it
                                    // back to the UI thread, where its type selects the dialog to
                                    // show.
                                    throw new InvocationTargetException(new RtoolsServerErrorException(response[1]));
                                }
                            } catch (IOException e) {
                                // Any I/O failure during the request is wrapped with a fixed
                                // message and reported on the UI thread as a connection failure.
                                throw new InvocationTargetException(e, "Failed connecting server");
                            }
                            // Cancellation is checked only after runAnalysis returns, so pressing
                            // Cancel does not stop a request in progress; it only turns the
                            // finished run into an interrupted one.
                            if (monitor.isCanceled()) {
                                throw new InterruptedException();
                            }
                            monitor.done();
                        }
                    };
                    try {
                        // fork=true runs op in a separate thread and cancelable=true enables the
                        // Cancel button; run blocks this handler until op ends, so the success
                        // message shows only when no exception was thrown.
                        new ProgressMonitorDialog(WorkspaceUtils.getShell()).run(true, true, op);
                        MessageDialog.openInformation(tabFolder.getShell(), "R-Tools", "Finished successfully");
                    } catch (InvocationTargetException e1) {
                        // Server-reported errors are shown with RtoolsUtils.showError; any other
                        // cause, including the wrapped IOException, gets the generic connection
                        // warning.
                        if (e1.getTargetException() instanceof RtoolsServerErrorException) {
                            RtoolsUtils.showError(sectionClient.getShell(), e1.getTargetException());
                        } else {
                            MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Failed connecting server");
                        }
                        // Both failure paths return before the unzip step, so the preview is
                        // updated only after a successful run.
                        return;
                    } catch (InterruptedException e1) {
                        MessageDialog.openWarning(tabFolder.getShell(), "R-Tools", "Operation was interrupted");
                        return;
                    }
                }
                try {
                    // A fresh directory per run, so files from an earlier result are never mixed
                    // with the new ones.
                    Path pathTmp = Files.createTempDirectory("rtools_" + String.valueOf(System.currentTimeMillis()));
                    // The downloaded zip is unpacked into that directory, which is then passed to
                    // the view as the preview source.
                    RtoolsUtils.unzipFile(output, pathTmp.toString());
                    rtoolsView.updatePreview(pathTmp.toString());
                } catch (IOException e1) {
                    // The same dialog is used for an unzip or preview failure, since both surface
                    // here as an IOException.
                    MessageDialog.openError(rtoolsView.getSite().getShell(), "Preview", "Cannot create temporary directory: " + e1.getMessage());
                    e1.printStackTrace();
                }
            }
        });

        // Called only after all widgets exist so that the recursive walk reaches every child of
        // the section.
        RtoolsUtils.setFontRecursive(sectionClient);

        // Finish listeners and scroller
        scrolledComposite.setContent(sectionClient);
        // With both expand flags on, the content fills the viewport and scrollbars appear only
        // once it is smaller than the minimum size set below.
        scrolledComposite.setExpandVertical(true);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
                Rectangle r = scrolledComposite.getClientArea();
                // The height is computed for the current visible width, so wrapped labels report
                // their real height; a narrow window gives a taller minimum size and a vertical
                // scrollbar.
                scrolledComposite.setMinSize(sectionClient.computeSize(r.width, SWT.DEFAULT));
            }
        });
    }

}
