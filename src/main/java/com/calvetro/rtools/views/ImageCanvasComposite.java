package com.calvetro.rtools.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Shows one image at full size, with scrollbars when it is larger than the area.
 */
public class ImageCanvasComposite extends ScrolledComposite {
  private Label imageLabel;
  private Image image;

  public ImageCanvasComposite(Composite parent, int style) {
    super(parent, style | SWT.H_SCROLL | SWT.V_SCROLL);
    imageLabel = new Label(this, SWT.NONE);
    setContent(imageLabel);
    addDisposeListener(e -> {
      if (image != null) {
        image.dispose();
      }
    });
  }

  /**
   * Loads the image file and shows it; the previous image is disposed.
   */
  public void loadImage(String path) {
    Image old = image;
    image = new Image(getDisplay(), path);
    imageLabel.setImage(image);
    imageLabel.setSize(imageLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    if (old != null) {
      old.dispose();
    }
  }
}
